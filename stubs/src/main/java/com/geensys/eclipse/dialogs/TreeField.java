// Stand-in for the Geensys tree dialog field (not served); see README.
package com.geensys.eclipse.dialogs;

import com.geensys.eclipse.dialogs.validators.IValueValidator;
import com.geensys.swt.validators.IMessageProvider;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A virtual tree of elements of type T, optionally checkable and multi-selection. Each item
 * holds its element under "ELEMENT" and the element's children under "CHILD_ELEMENTS"; the
 * top-level items show the value list. The SetData listener and the Selection/DefaultSelection
 * listener are the last ones createWidgets registers, so subclasses may replace them.
 */
public abstract class TreeField<T> extends Field {
	protected Tree treeWidget;
	protected List<T> value;
	protected boolean checkable;
	protected List<T> checkedElements = new ArrayList<T>();

	private IValueValidator<List<T>> validator;
	private List<T> selections = new ArrayList<T>();
	private boolean multiple;
	private int numLines;
	private boolean headerVisible;
	private final List<String> columnTitles = new ArrayList<String>();
	private final List<Integer> columnWidths = new ArrayList<Integer>();

	public TreeField(String label, List<T> value, IValueValidator<List<T>> validator) {
		super(label);
		this.value = value;
		this.validator = validator;
	}

	public abstract List<T> getChildren(T element);

	public abstract T getParent(T element);

	/**
	 * Text of the first column.
	 */
	public String getText(T element) {
		return getText(0, element);
	}

	public String getText(int column, T element) {
		return column == 0 ? String.valueOf(element) : "";
	}

	/**
	 * Image of the first column.
	 */
	public Image getImage(T element) {
		return getImage(0, element);
	}

	public Image getImage(int column, T element) {
		return null;
	}

	protected int getDefaultStyle() {
		return 0;
	}

	public List<T> getValue() {
		return value;
	}

	public void setValue(List<T> value) {
		List<T> old = this.value;
		this.value = value;
		refresh(true);
		propertyChanged("value", old, value);
	}

	public List<T> getSelections() {
		return selections;
	}

	/**
	 * Primary selection, null if none.
	 */
	public T getSelection() {
		return selections.isEmpty() ? null : selections.get(0);
	}

	public void setSelections(List<T> selections) {
		List<T> old = this.selections;
		this.selections = new ArrayList<T>(new LinkedHashSet<T>(selections));
		if (treeWidget != null && !treeWidget.isDisposed()) {
			updateTreeSelection();
		}
		propertyChanged("selections", old, this.selections);
	}

	@Override
	boolean selectionEmpty() {
		return selections.isEmpty();
	}

	public List<T> getCheckedElements() {
		return checkedElements;
	}

	public void setCheckedElement(T element) {
		List<T> old = new ArrayList<T>(checkedElements);
		if (!checkedElements.contains(element)) {
			checkedElements.add(element);
		}
		checksChanged(old);
	}

	public void setCheckedElements(List<T> elements) {
		List<T> old = new ArrayList<T>(checkedElements);
		// an element is checked (or selected) once, however often it is listed
		List<T> checked = new ArrayList<T>(new LinkedHashSet<T>(elements));
		checkedElements.clear();
		checkedElements.addAll(checked);
		checksChanged(old);
	}

	private void checksChanged(List<T> old) {
		if (treeWidget != null && !treeWidget.isDisposed()) {
			// SetData fills the items again with the new check states
			treeWidget.clearAll(true);
		}
		propertyChanged("checkedElements", old, checkedElements);
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public void setNumLines(int numLines) {
		this.numLines = numLines;
	}

	public void addColumn(String title, int width) {
		columnTitles.add(title);
		columnWidths.add(width);
	}

	public void setHeaderVisible(boolean headerVisible) {
		this.headerVisible = headerVisible;
	}

	public void setValidator(IValueValidator<List<T>> validator) {
		this.validator = validator;
	}

	@Override
	public IMessageProvider validateValue() {
		return validate(validator, value);
	}

	/**
	 * Item among items whose "ELEMENT" data equals element, or null. Virtual items are filled
	 * first.
	 */
	protected TreeItem getItem(TreeItem[] items, T element) {
		for (TreeItem item : items) {
			item.getText();
			if (element.equals(item.getData("ELEMENT"))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Selects the items (among the ones already shown) of the selected elements.
	 */
	protected void updateTreeSelection() {
		List<TreeItem> items = new ArrayList<TreeItem>();
		collectSelected(treeWidget.getItems(), items);
		treeWidget.setSelection(items.toArray(new TreeItem[items.size()]));
	}

	private void collectSelected(TreeItem[] items, List<TreeItem> selected) {
		for (TreeItem item : items) {
			if (selections.contains(item.getData("ELEMENT"))) {
				selected.add(item);
			}
			if (item.getExpanded()) {
				collectSelected(item.getItems(), selected);
			}
		}
	}

	@Override
	public boolean grabVerticalSpace() {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void createWidgets(Composite parent, IFactory factory) {
		createLabel(parent, factory, labelText());
		treeWidget = new Tree(parent, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | (checkable ? SWT.CHECK : 0)
				| (multiple ? SWT.MULTI : SWT.SINGLE) | getDefaultStyle());
		treeWidget.setHeaderVisible(headerVisible);
		for (int i = 0; i < columnTitles.size(); i++) {
			TreeColumn column = new TreeColumn(treeWidget, SWT.LEFT);
			column.setText(columnTitles.get(i));
			column.setWidth(columnWidths.get(i));
		}
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, hasToolBar() ? 1 : 2, 1);
		if (numLines > 0) {
			data.heightHint = numLines * treeWidget.getItemHeight() + (headerVisible ? treeWidget.getHeaderHeight() : 0);
		}
		treeWidget.setLayoutData(data);
		treeWidget.setEnabled(enabled);
		treeWidget.setItemCount(value == null ? 0 : value.size());
		// A cleared item starts ungrayed, as on Windows (GTK keeps the grayed state over clearAll)
		treeWidget.addListener(SWT.SetData, event -> ((TreeItem) event.item).setGrayed(false));
		treeWidget.addListener(SWT.SetData, (Event event) -> {
			TreeItem item = (TreeItem) event.item;
			TreeItem parentItem = item.getParentItem();
			T element = (parentItem == null ? value : (List<T>) parentItem.getData("CHILD_ELEMENTS")).get(event.index);
			List<T> children = getChildren(element);
			item.setData("ELEMENT", element);
			item.setData("CHILD_ELEMENTS", children);
			item.setItemCount(children == null ? 0 : children.size());
			item.setChecked(checkedElements.contains(element));
			for (int i = 0; i < Math.max(1, treeWidget.getColumnCount()); i++) {
				item.setText(i, i == 0 ? getText(element) : getText(i, element));
				item.setImage(i, i == 0 ? getImage(element) : getImage(i, element));
			}
		});
		if (checkable) {
			// Keeps the selection up to date when the last listener below is replaced by a check handler
			treeWidget.addListener(SWT.Selection, event -> {
				if (event.detail != SWT.CHECK) {
					selectionFromWidget();
				}
			});
		}
		treeWidget.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (e.detail != SWT.CHECK) {
					selectionFromWidget();
					return;
				}
				TreeItem item = (TreeItem) e.item;
				T element = (T) item.getData("ELEMENT");
				List<T> old = new ArrayList<T>(checkedElements);
				checkedElements.remove(element);
				if (item.getChecked()) {
					checkedElements.add(element);
				}
				propertyChanged("checkedElements", old, checkedElements);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				getActionManager().executeDefaultAction();
			}
		});
		createToolBar(parent, factory);
		createPopUpMenu(treeWidget);
	}

	@SuppressWarnings("unchecked")
	private void selectionFromWidget() {
		List<T> list = new ArrayList<T>();
		for (TreeItem item : treeWidget.getSelection()) {
			item.getText();
			list.add((T) item.getData("ELEMENT"));
		}
		setSelections(list);
	}

	@Override
	public void refresh(boolean refreshContentOnly) {
		refreshLabel();
		if (treeWidget == null || treeWidget.isDisposed()) {
			return;
		}
		treeWidget.setItemCount(value == null ? 0 : value.size());
		treeWidget.clearAll(true);
		updateTreeSelection();
		treeWidget.setEnabled(enabled);
	}
}
