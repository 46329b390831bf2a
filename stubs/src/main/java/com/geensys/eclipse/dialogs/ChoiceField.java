// Stand-in for the Geensys combo dialog field (not served); see README.
package com.geensys.eclipse.dialogs;

import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A field choosing one value out of a list, shown in a combo.
 */
public class ChoiceField<T> extends Field {
	protected Combo comboWidget;

	private T value;
	private List<T> choices;

	public ChoiceField(String label, T value, List<T> choices) {
		super(label);
		this.value = value;
		this.choices = choices;
	}

	/**
	 * Label of a choice.
	 */
	public String getText(T element) {
		return String.valueOf(element);
	}

	public T getValue() {
		return value;
	}

	@Override
	public void createWidgets(Composite parent, IFactory factory) {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	@Override
	public void refresh(boolean refreshContentOnly) {
	}
}
