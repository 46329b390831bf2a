package com.sellaro.set_of_files.utils.ui;

import com.geensys.eclipse.dialogs.Field;
import com.geensys.eclipse.dialogs.IFactory;

import org.eclipse.swt.widgets.Composite;

/**
 * A dialog row holding only a tool bar, built from the field's actions (image tool items,
 * check-style items for toggles, separators).
 */
public class ToolbarField extends Field {

	public ToolbarField() {
		super(null);
	}

	/**
	 * Whether the tool bar takes the label column of the row.
	 */
	protected boolean overwriteLabelArea() {
		return false;
	}

	@Override
	public void createWidgets(Composite parent, IFactory factory) {
		if (!overwriteLabelArea()) {
			createLabel(parent, factory, "");
		}
		createToolBar(parent, factory);
	}

	/**
	 * Re-evaluates every tool item (enabled state, checked state, tool tip).
	 */
	@Override
	public void refresh(boolean refreshContentOnly) {
		refreshToolBar();
	}
}
