// Stand-in for the Geensys dialog field base class (not served); see README.
package com.geensys.eclipse.dialogs;

import com.geensys.eclipse.dialogs.validators.IValueValidator;
import com.geensys.eclipse.dialogs.validators.ValueValidator;
import com.geensys.swt.actions.Action;
import com.geensys.swt.validators.IMessageProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Base class of the dialog fields. A field fills one row of a 4-column grid: label | widget
 * (2 columns, 1 when there is a tool bar) | tool bar (style 4 actions) | push buttons (style 2).
 * Style 1 actions make the widget's pop-up menu, the style 8 one runs on double-click.
 */
public abstract class Field implements IField {
	protected String label;
	protected String labelSuffix = ":";
	protected boolean enabled = true;

	final List<Action> actions = new ArrayList<Action>();
	private final List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();
	private final ActionManager actionManager = new ActionManager(this);
	// Last label each action gave: a disabled menu item may show it without asking again
	private final Map<Action, String> labels = new HashMap<Action, String>();
	private Label labelWidget;
	private ToolBar toolBar;
	private Composite buttons;

	public Field(String label) {
		this.label = label;
	}

	@Override
	public abstract void createWidgets(Composite parent, IFactory factory);

	public abstract void refresh(boolean refreshContentOnly);

	/**
	 * The failing validator's message (its type tells whether it blocks), null when valid.
	 */
	public IMessageProvider validateValue() {
		return null;
	}

	static <V> IMessageProvider validate(IValueValidator<V> validator, V value) {
		if (validator == null || validator.isValid(value)) {
			return null;
		}
		return validator instanceof IMessageProvider ? (IMessageProvider) validator : new ValueValidator<V>("Invalid value", 3) {
			@Override
			public boolean isValid(V v) {
				return false;
			}
		};
	}

	String labelText() {
		return label == null || label.length() == 0 ? "" : label + (labelSuffix == null ? "" : labelSuffix);
	}

	/**
	 * Whether the selection the actions work on is empty (labels are not built then, see menus).
	 */
	boolean selectionEmpty() {
		return false;
	}

	public void refreshLabel() {
		if (labelWidget != null && !labelWidget.isDisposed()) {
			labelWidget.setText(labelText());
		}
	}

	protected void propertyChanged(String name, Object oldValue, Object newValue) {
		firePropertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
	}

	/**
	 * Always notifies (even equal values), then re-evaluates the tool bar and buttons.
	 */
	void firePropertyChange(PropertyChangeEvent event) {
		for (PropertyChangeListener listener : new ArrayList<PropertyChangeListener>(listeners)) {
			listener.propertyChange(event);
		}
		refreshToolBar();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	public void createLabel(Composite parent, IFactory factory, String text) {
		labelWidget = factory.createLabel(parent, text == null ? "" : text, SWT.NONE);
		labelWidget.setLayoutData(new GridData(SWT.LEFT, grabVerticalSpace() ? SWT.TOP : SWT.CENTER, false, false));
	}

	public boolean grabVerticalSpace() {
		return false;
	}

	public boolean hasToolBar() {
		return has(4);
	}

	/**
	 * Whether the tool bar may also take the last (push button) column.
	 */
	protected boolean overwriteButtonArea() {
		return false;
	}

	private boolean has(int bit) {
		for (Action a : actions) {
			if (a.hasStyle(bit) && !a.hasStyle(128)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Completes the row: the tool bar, the push buttons, an empty cell for the columns left.
	 */
	public void createToolBar(Composite parent, IFactory factory) {
		int cols = ((GridLayout) parent.getLayout()).numColumns;
		int used = 0;
		for (Control c : parent.getChildren()) {
			Object data = c.getLayoutData();
			used += data instanceof GridData ? ((GridData) data).horizontalSpan : 1;
		}
		used %= cols;
		boolean withButtons = has(2);
		if (hasToolBar()) {
			int span = Math.max(1, cols - used - (withButtons || !overwriteButtonArea() ? 1 : 0));
			toolBar = new ToolBar(parent, SWT.FLAT | SWT.WRAP | (grabVerticalSpace() ? SWT.VERTICAL : SWT.HORIZONTAL));
			toolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, span > 1, false, span, 1));
			for (Action a : actions) {
				// A separator without placement bit shows in tool bars
				if (a.hasStyle(4) || a.hasStyle(128) && (a.getStyle() & 7) == 0) {
					ToolItem item = new ToolItem(toolBar, a.hasStyle(128) ? SWT.SEPARATOR : a.hasStyle(32) ? SWT.CHECK : SWT.PUSH);
					item.setData(a);
					if (!a.hasStyle(128)) {
						if (a.getImage() != null) {
							item.setImage(a.getImage());
						} else {
							item.setText(label(a));
						}
						item.addListener(SWT.Selection, e -> execute(a));
						update(item, a, false);
					}
				}
			}
			used += span;
		}
		if (withButtons) {
			buttons = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginWidth = layout.marginHeight = 0;
			buttons.setLayout(layout);
			buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
			for (Action a : actions) {
				if (a.hasStyle(2) && !a.hasStyle(128)) {
					Button button = new Button(buttons, a.hasStyle(32) ? SWT.TOGGLE : SWT.PUSH);
					button.setData(a);
					button.setText(label(a));
					button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
					button.addListener(SWT.Selection, e -> execute(a));
					update(button, a, false);
				}
			}
			used++;
		}
		if (toolBar != null || buttons != null) {
			// Sized with the labels got at creation, then refreshed once shown
			parent.getDisplay().asyncExec(this::refreshToolBar);
		}
		used %= cols;
		if (used > 0) {
			new Label(parent, SWT.NONE).setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, cols - used, 1));
		}
	}

	/**
	 * Pop-up menu of the style 1 actions, built again each time it shows.
	 */
	public void createPopUpMenu(Control control) {
		if (!has(1)) {
			return;
		}
		Menu menu = new Menu(control);
		control.setMenu(menu);
		menu.addListener(SWT.Show, e -> {
			for (MenuItem item : menu.getItems()) {
				item.dispose();
			}
			boolean separator = false;
			for (Action a : actions) {
				if (!a.hasStyle(1)) {
					continue;
				}
				if (a.hasStyle(128)) {
					separator = menu.getItemCount() > 0;
					continue;
				}
				boolean on = a.getVisibility() == 1;
				String text = on || !selectionEmpty() ? label(a) : labels.get(a);
				if (text == null) {
					continue;
				}
				if (separator) {
					new MenuItem(menu, SWT.SEPARATOR);
					separator = false;
				}
				MenuItem item = new MenuItem(menu, a.hasStyle(32) ? SWT.CHECK : SWT.PUSH);
				item.setText(text);
				item.setImage(a.getImage());
				item.setEnabled(on);
				item.setSelection(a.hasStyle(32) && a.getBooleanState());
				item.addListener(SWT.Selection, ev -> execute(a));
			}
		});
	}

	private String label(Action a) {
		String text = a.getLabel();
		labels.put(a, text);
		return text == null ? "" : text;
	}

	private void update(Widget w, Action a, boolean text) {
		boolean on = a.getVisibility() == 1;
		if (w instanceof ToolItem) {
			ToolItem item = (ToolItem) w;
			if (text && item.getImage() == null) {
				item.setText(label(a));
			}
			item.setToolTipText(a.getToolTip());
			item.setEnabled(on);
			item.setSelection(a.hasStyle(32) && a.getBooleanState());
		} else {
			Button button = (Button) w;
			if (text) {
				button.setText(label(a));
			}
			button.setToolTipText(a.getToolTip());
			button.setEnabled(on);
			button.setSelection(a.hasStyle(32) && a.getBooleanState());
		}
	}

	/**
	 * Runs the action if it is available, then re-evaluates the tool bar.
	 */
	void execute(Action a) {
		if (a.getVisibility() == 1) {
			a.run();
		}
		refreshToolBar();
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	/**
	 * Re-evaluates label, tool tip, enabled and checked state of the tool items and buttons.
	 */
	public void refreshToolBar() {
		if (toolBar != null && !toolBar.isDisposed()) {
			for (ToolItem item : toolBar.getItems()) {
				if ((item.getStyle() & SWT.SEPARATOR) == 0) {
					update(item, (Action) item.getData(), true);
				}
			}
		}
		if (buttons != null && !buttons.isDisposed()) {
			for (Control c : buttons.getChildren()) {
				update(c, (Action) c.getData(), true);
			}
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		refresh(false);
	}

	public ActionManager getActionManager() {
		return actionManager;
	}
}
