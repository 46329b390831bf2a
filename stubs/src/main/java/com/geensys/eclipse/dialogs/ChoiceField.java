// Stand-in for the Geensys combo dialog field (not served); see README.
package com.geensys.eclipse.dialogs;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A field choosing one value out of a list, shown in a read-only combo.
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
		createLabel(parent, factory, labelText());
		comboWidget = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		comboWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, hasToolBar() ? 1 : 2, 1));
		for (T choice : choices) {
			comboWidget.add(getText(choice));
		}
		comboWidget.select(choices.indexOf(value));
		comboWidget.setEnabled(enabled);
		comboWidget.addListener(SWT.Selection, e -> {
			T old = value;
			value = choices.get(comboWidget.getSelectionIndex());
			propertyChanged("value", old, value);
		});
		createToolBar(parent, factory);
		createPopUpMenu(comboWidget);
	}

	@Override
	public void refresh(boolean refreshContentOnly) {
		refreshLabel();
		if (comboWidget != null && !comboWidget.isDisposed()) {
			comboWidget.setEnabled(enabled);
		}
	}
}
