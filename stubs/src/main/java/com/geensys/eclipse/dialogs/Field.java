// Stand-in for the Geensys dialog field base class (not served); see README.
package com.geensys.eclipse.dialogs;

import com.geensys.swt.actions.Action;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Base class of the dialog fields: a label, actions, property change listeners.
 */
public abstract class Field implements IField {
	protected String label;
	protected String labelSuffix = ":";
	protected boolean enabled = true;

	private final List<Action> actions = new ArrayList<Action>();
	private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
	private final ActionManager actionManager = new ActionManager();

	public Field(String label) {
		this.label = label;
	}

	@Override
	public abstract void createWidgets(Composite parent, IFactory factory);

	public abstract void refresh(boolean refreshContentOnly);

	public void refreshLabel() {
	}

	protected void propertyChanged(String name, Object oldValue, Object newValue) {
		listeners.firePropertyChange(name, oldValue, newValue);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	public void createLabel(Composite parent, IFactory factory, String text) {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	public boolean grabVerticalSpace() {
		return false;
	}

	public boolean hasToolBar() {
		return false;
	}

	public void createToolBar(Composite parent, IFactory factory) {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	public void createPopUpMenu(Control control) {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	public void refreshToolBar() {
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public ActionManager getActionManager() {
		return actionManager;
	}
}
