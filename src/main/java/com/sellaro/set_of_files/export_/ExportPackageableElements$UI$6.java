package com.sellaro.set_of_files.export_;

import com.geensys.eclipse.dialogs.validators.ValueValidator;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;

class ExportPackageableElements$UI$6 extends ValueValidator<List<GIdentifiable>> {
	final ExportPackageableElements.UI ui;
	ExportPackageableElements$UI$6(ExportPackageableElements.UI ui) {
		this.ui=ui;
	}
	@Override
	public boolean isValid(List<GIdentifiable> value) {
		// The count comes from the tree's checked elements, not from value: one gives "1 element
		// selected", three give "3 elements selected", none sets an error.
		int size = ui.f_tree.getCheckedElements().size();
		if (size>0) {
			setMessage(size + " element"+(size>1?"s":"")+" selected");
			setMessageType(IMessageProvider.INFORMATION);
		} else {
			setMessage("Choose at lease one element to export");
			setMessageType(IMessageProvider.ERROR);
		}
		return false;
	}
}
