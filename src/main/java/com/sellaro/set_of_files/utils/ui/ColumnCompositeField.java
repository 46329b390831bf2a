/*
 * Lays out child fields side by side in a resizable sash form, each inside its own four-column
 * grid composite or group. createWidgets adds the tool bar after the superclass builds the fields,
 * and column weights may be set before or after that.
 */
package com.sellaro.set_of_files.utils.ui;

import com.geensys.eclipse.dialogs.CompositeField;
import com.geensys.eclipse.dialogs.IFactory;
import com.geensys.eclipse.dialogs.IField;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class ColumnCompositeField extends CompositeField {
	private SashForm sashForm;
	private int[] weights;
	
	public ColumnCompositeField(IField... fields) {
		super(null, fields);
	}

    protected void createFieldWidgets(Composite parent, IFactory factory) {
		sashForm = new SashForm(parent, SWT.SMOOTH);
		sashForm.setLayout(new FillLayout());
		// The sash spans 3 grid columns when a tool bar is present, otherwise 4.
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, grabVerticalSpace(), hasToolBar() ? 3 : 4, 1));
		for ( IField field : fields ) {
			Composite content;
			if ( isGroup( ) ) {
				content = new Group(sashForm, getColumnStyle());
			}
			else {
				content = new Composite(sashForm, getColumnStyle());
			}
			GridLayout localLayout= new GridLayout(4, false);
			localLayout.marginWidth = 0;
			localLayout.horizontalSpacing = 0;
			content.setLayout(localLayout);
			field.createWidgets(content, factory);
		}
		// Weights set before creation are applied here; SashForm needs one weight per child, i.e.
		// one per field.
		if ( weights != null ) {
			sashForm.setWeights(weights);
		}
	}

	protected boolean isGroup() {
		return false;
	}

	protected int getColumnStyle() {
		return SWT.NONE;
	}

	@Override
	public void createWidgets (Composite parent, IFactory factory) {
		super.createWidgets(parent, factory);
		
		// Now the tool bar
		createToolBar(parent, factory);
	}
	
	public int[] getWeights() {
		return weights;
	}

	/**
	 * Stores the weights and applies them at once if the sash form already exists.
	 */
	public void setWeights(int... weights) {
		this.weights = weights;
		if ( sashForm != null && weights != null ) {
			sashForm.setWeights(weights);
		}
	}
}
