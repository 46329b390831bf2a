// Stand-in for the Geensys composite dialog field (not served); see README.
package com.geensys.eclipse.dialogs;

import org.eclipse.swt.widgets.Composite;

/**
 * A field made of sub-fields.
 */
public class CompositeField extends Field {
	protected IField[] fields;

	public CompositeField(String label, IField... fields) {
		super(label);
		this.fields = fields;
	}

	/**
	 * Creates the sub-fields' widgets; called by {@link #createWidgets(Composite, IFactory)}.
	 */
	protected void createFieldWidgets(Composite parent, IFactory factory) {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	protected boolean isGroup() {
		return false;
	}

	@Override
	public void createWidgets(Composite parent, IFactory factory) {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	@Override
	public void refresh(boolean refreshContentOnly) {
	}
}
