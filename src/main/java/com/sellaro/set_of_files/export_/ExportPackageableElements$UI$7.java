package com.sellaro.set_of_files.export_;

import com.geensys.swt.actions.Action;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.util.ArrayList;

class ExportPackageableElements$UI$7 extends Action.Stub {
	final ExportPackageableElements.UI ui;
	ExportPackageableElements$UI$7(ExportPackageableElements.UI ui,String name) { super(name); this.ui=ui;  }
	public void run() {
		// Hands the tree a fresh list built from ui.init_sel, so later edits to that list leave
		// init_sel unchanged.
		ui.f_tree.setCheckedElements(new ArrayList<GIdentifiable>(ui.init_sel));
		ui.f_tree.refresh(true);
	};
}
