package com.sellaro.set_of_files.utils.ui;

import com.geensys.eclipse.dialogs.Field;
import com.geensys.eclipse.dialogs.IFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Static text field whose label widget fills its cell, used for text blocks
 * 
 */
public class AlignedStaticText extends Field {

	/**
	 * Holds the text value
	 */
	protected String value;
	
	/**
	 * Label widget to display the text
	 */
	protected Label widget;

	/**
	 * Set the text field label and value
	 * 
	 * @param label - label to be displayed for the field
	 * @param text - text value
	 */
	public AlignedStaticText(String label, String text) {
		super(label);
		this.value = text;
	}

	/**
	 * Create an empty static text field
	 * 
	 * @param label
	 */
	public AlignedStaticText(String label) {
		// An empty string rather than null is used for the initial text.
		this(label, "");
	}

	/**
	 * @return current text value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value - text value to be set
	 */
	public void setValue(String value) {
		String oldText = this.value;
		this.value = value;
		propertyChanged("value", oldText, value);
	}

	/* (non-Javadoc)
	 * @see com.geensys.eclipse.dialogs.Field#createWidgets(org.eclipse.swt.widgets.Composite, com.geensys.eclipse.dialogs.IFactory)
	 */
	@Override
	public void createWidgets(Composite composite, IFactory factory) {
		// 1st column: label
		createLabel(composite, factory, this.label + this.labelSuffix);

		// 2nd column: widget
		this.widget = factory.createLabel(composite, this.value, getWidgetStyle());
		// The label spans two columns when there is no tool bar. Otherwise it spans one, leaving
		// the third column for the tool bar.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, this.grabVerticalSpace(), this.hasToolBar() ? 1 : 2, 1);
		this.widget.setLayoutData(gridData);

		// 3rd column: optional tool bar
		createToolBar(composite, factory);

		// contextual menu
		createPopUpMenu(this.widget);
	}

	/**
	 * @return style of the field, for label widget returns the default style
	 */
	public int getWidgetStyle() {
		return SWT.NONE;
	}

	/**
	 * Refreshes the label and updates the widget text and enablement
	 */
	public void refresh(boolean refreshContentOnly) {
		refreshLabel();
		// The widget exists only after createWidgets, so before that only the label is refreshed.
		if (this.widget == null) {
			return;
		}
		// A null value is shown as empty text.
		String editedText = this.value == null ? "" : this.value;
		// The text is reassigned only when it differs from what the widget shows.
		if (!this.widget.getText().equals(editedText)) {
			this.widget.setText(editedText);
		}
		if (this.widget.isEnabled() != this.enabled) {
			this.widget.setEnabled(this.enabled);
		}
	}
}
