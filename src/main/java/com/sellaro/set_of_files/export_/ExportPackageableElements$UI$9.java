package com.sellaro.set_of_files.export_;

import com.geensys.swt.actions.Action;

class ExportPackageableElements$UI$9 extends Action.Stub {
	final ExportPackageableElements.UI ui;
	ExportPackageableElements$UI$9(ExportPackageableElements.UI ui,String name) { super(name); this.ui=ui;  }

	public void run() {
		// Checks exactly the elements the tree reports as checkable.
		ui.f_tree.setCheckedElements(ui.f_tree.getAllCheckableElements());
	};
}
