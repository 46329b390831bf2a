package com.sellaro.set_of_files.export_;

import com.geensys.swt.actions.Action;

import java.util.Collections;

class ExportPackageableElements$UI$8 extends Action.Stub {
	final ExportPackageableElements.UI ui;
	ExportPackageableElements$UI$8(ExportPackageableElements.UI ui,String name) { super(name); this.ui=ui;  }

	public void run() {
		// Clears every check by passing the shared, immutable empty list.
		ui.f_tree.setCheckedElements(Collections.EMPTY_LIST);
	};
}
