// Stand-in for the Geensys tree dialog field (not served); see README.
package com.geensys.eclipse.dialogs;

import com.geensys.eclipse.dialogs.validators.IValueValidator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A (virtual) tree of elements of type T, optionally checkable and multi-selection.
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

	public String getText(T element) {
		return String.valueOf(element);
	}

	public String getText(int column, T element) {
		return "";
	}

	public Image getImage(T element) {
		return null;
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
		this.selections = new ArrayList<T>(selections);
		propertyChanged("selections", old, this.selections);
	}

	public List<T> getCheckedElements() {
		return checkedElements;
	}

	public void setCheckedElement(T element) {
		List<T> old = new ArrayList<T>(checkedElements);
		if (!checkedElements.contains(element)) {
			checkedElements.add(element);
		}
		propertyChanged("checkedElements", old, checkedElements);
	}

	public void setCheckedElements(List<T> elements) {
		List<T> old = new ArrayList<T>(checkedElements);
		checkedElements.clear();
		checkedElements.addAll(elements);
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

	/**
	 * Item among items whose "ELEMENT" data equals element, or null.
	 */
	protected TreeItem getItem(TreeItem[] items, T element) {
		for (TreeItem item : items) {
			if (element.equals(item.getData("ELEMENT"))) {
				return item;
			}
		}
		return null;
	}

	protected void updateTreeSelection() {
	}

	@Override
	public void createWidgets(Composite parent, IFactory factory) {
		throw new UnsupportedOperationException("TODO stand-in");
	}

	@Override
	public void refresh(boolean refreshContentOnly) {
	}

	public void dispose() {
	}
}
