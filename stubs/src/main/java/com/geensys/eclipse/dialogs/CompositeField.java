// Stand-in for the Geensys composite dialog field (not served); see README.
package com.geensys.eclipse.dialogs;

import com.geensys.swt.validators.IMessageProvider;

import org.eclipse.swt.widgets.Composite;

/**
 * A field made of sub-fields; their property changes are passed on as this field's.
 */
public class CompositeField extends Field {
	protected IField[] fields;

	public CompositeField(String label, IField... fields) {
		super(label);
		this.fields = fields;
		for (IField field : fields) {
			if (field instanceof Field) {
				((Field) field).addPropertyChangeListener(this::firePropertyChange);
			}
		}
	}

	/**
	 * Creates the sub-fields' widgets (one row each); called by {@link #createWidgets(Composite, IFactory)}.
	 */
	protected void createFieldWidgets(Composite parent, IFactory factory) {
		for (IField field : fields) {
			field.createWidgets(parent, factory);
		}
	}

	/**
	 * Only the sub-fields: subclasses add the tool bar.
	 */
	@Override
	public void createWidgets(Composite parent, IFactory factory) {
		createFieldWidgets(parent, factory);
	}

	@Override
	public boolean grabVerticalSpace() {
		for (IField field : fields) {
			if (field instanceof Field && ((Field) field).grabVerticalSpace()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The most severe message of the sub-fields (the first one among equals).
	 */
	@Override
	public IMessageProvider validateValue() {
		IMessageProvider worst = null;
		for (IField field : fields) {
			IMessageProvider m = field instanceof Field ? ((Field) field).validateValue() : null;
			if (m != null && (worst == null || m.getMessageType() > worst.getMessageType())) {
				worst = m;
			}
		}
		return worst;
	}

	@Override
	public void refresh(boolean refreshContentOnly) {
		for (IField field : fields) {
			if (field instanceof Field) {
				((Field) field).refresh(refreshContentOnly);
			}
		}
	}
}
