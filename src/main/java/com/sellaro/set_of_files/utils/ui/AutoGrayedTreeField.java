/*
 * Keeps a three-state check model (none, grayed, checked) for a lazily populated SWT tree field
 * and applies it to tree items as they are filled in. Checking an element stores its state in a
 * map, and each ancestor is recomputed as grayed while any child is checked or grayed, stopping at
 * a checked ancestor. Open and close requests walk the parent chain from the root down to the
 * element and match items level by level. When the widget or an item is not there yet, the element
 * and its ancestors wait in a pre-open set that the SetData listener consumes as items appear.
 * createWidgets swaps the most recent Selection, DefaultSelection and SetData listeners on the
 * widget for this class's own.
 */
package com.sellaro.set_of_files.utils.ui;

import com.sellaro.set_of_files.utils.Util;
import com.geensys.eclipse.dialogs.IFactory;
import com.geensys.eclipse.dialogs.TreeField;
import com.geensys.eclipse.dialogs.validators.IValueValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

public abstract class AutoGrayedTreeField<T> extends TreeField <T> {
	/**
	 * Only non-NONE states are stored, so the keys are exactly the checked or grayed elements; a
	 * missing key reads as NONE in getState.
	 */
	private Map<T, TreeState> states;
	/**
	 * When false, the SetData binding does not collapse an item rebound to a different element;
	 * setValue clears it while reading the current expansion.
	 */
	private boolean allowClosing;

	/**
	 * Elements to expand once their items are populated; the SetData listener sets it to null when
	 * it empties, after which open and close act on the widget directly.
	 */
	private Set<T> preopen;
	/**
	 * Selection last pushed to the widget, compared in selectionChanged to skip redundant widget
	 * updates.
	 */
	protected Set<T> lastSelection;
	/**
	 * Raised only around the collapse in the SetData binding, so selection calls made meanwhile do
	 * not overwrite the field's selection.
	 */
	protected boolean ignoreSelection = false;
	
	public AutoGrayedTreeField (String label, List<T> value, IValueValidator<List<T>> validator) {
		super(label, value, validator);
		states = new HashMap<T, TreeState>();
		lastSelection = new HashSet<T>();
		allowClosing = true;
		preopen = new HashSet<T>();
	}
	
	public AutoGrayedTreeField (String label, List<T> value) {
		this(label, value, null);
	}

	public AutoGrayedTreeField (String label) {
		this(label, null, null);
	}
	
	@Override
	public void setSelections(List<T> elements) {
		if ( !ignoreSelection ) {
			super.setSelections(elements);
		}
	}

	/**
	 * Child lookup used by state propagation and element collection; defaults to getChildren.
	 */
	protected Collection<T> getChildrenFast(T element) {
		return getChildren(element);
	}

	public boolean isCheckableElement(T element) {
		return true;
	}
	
	protected TreeState getState(T element) {
		TreeState state = states.get(element);
		return state == null ? TreeState.NONE : state;
	}
	
	protected Set<T> getElementsWithStates() {
		return states.keySet();
	}

	/**
	 * An unchanged state returns at once, which also ends the upward recursion; NONE deletes the
	 * entry. A real change recomputes the parent, which may change it and climb further.
	 */
	protected void setState(T element, TreeState state) {
		if ( state != getState(element) ) {
			if ( state == TreeState.NONE ) {
				states.remove(element);
			}
			else {
				states.put(element, state);
			}
			propagateStateUpward(getParent(element));
		}
	}

	/**
	 * A checked parent keeps its state. Otherwise, children [CHECKED, NONE] give the parent GRAYED
	 * and all NONE give NONE; this path never makes a parent CHECKED.
	 */
	protected void propagateStateUpward(T parent) {
		if ( parent != null ) {
			if ( getState(parent) == TreeState.CHECKED ) 
				return;
			
			boolean hasChecked = false;
			for ( T child : getChildrenFast(parent) ) {
				switch ( getState(child) ) {
				case CHECKED:
					hasChecked = true;
					break;
				case GRAYED:
					hasChecked = true;
					break;
				default:
				}
			}
			if ( !hasChecked ) {
				setState(parent, TreeState.NONE);
			}
			else {
				setState(parent, TreeState.GRAYED);
			}
		}
	}

	/**
	 * Only CHECKED becomes NONE; NONE and GRAYED both become CHECKED.
	 */
	protected TreeState toggle(TreeState oldState) {
		switch ( oldState ) {
		case CHECKED:
			return TreeState.NONE;
		default:
			return TreeState.CHECKED;
		}
	}

	@Override
	public void setCheckedElement(T element) {
		if ( this.isCheckableElement(element) ) {
			setState( element, TreeState.CHECKED );
			super.setCheckedElement(element);
		}
	}

	@Override
	public void setCheckedElements(List<T> elements) {
		List<T> real = new ArrayList<T>(elements.size());
		// Clearing drops every previous check and gray; each re-checked element then grays its
		// ancestors through setState, and only checkable elements reach the superclass.
		states.clear();
		for ( T element : elements ) {
			if ( this.isCheckableElement(element) ) {
				setState( element, TreeState.CHECKED );
				real.add(element);
			}
		}
		super.setCheckedElements(real);
	}
	
	/**
	 * Rebuilds checkedElements from the CHECKED entries of the state map and reports the change
	 * with a copy of the previous content.
	 */
	protected void updateCheckedElements() {
		Set<T> old = new HashSet<T>(checkedElements);
		checkedElements.clear();
		for ( Map.Entry<T, TreeState> entry : states.entrySet() ) {
			if ( entry.getValue() == TreeState.CHECKED && isCheckableElement(entry.getKey()) ) {
				checkedElements.add(entry.getKey());
			}
		}
		propertyChanged("checkedElements", old, checkedElements);
	}

	public void open(Collection<T> elts) {
		open((T[]) elts.toArray());
	}

	public void open(T... elts) {
		internalOpen(elts);		
	}
	
	/**
	 * Redraw is suspended during the walk. The cache maps (parent item, element) to an item, so
	 * ancestors shared by several requested elements are matched only once.
	 */
	protected void internalOpen(T... elts) {
		Map<Couple, TreeItem> cache = new HashMap<Couple, TreeItem>();
		if ( treeWidget != null ) {
			if ( treeWidget.isDisposed() ) {
				return;
			}

			treeWidget.setRedraw(false);
		}
		for ( T elt : elts ) {
			// preopen.add returns false for an element already queued, which stops the climb
			// because that element's ancestors were queued with it.
			if (treeWidget == null) {
				// No widget yet: remember the element and its ancestors for later expansion
				for (; elt != null && preopen.add(elt); elt = getParent(elt))
					;
			}
			else {
				// Path from the root down to the element
				List<T> path = new ArrayList<T>();
				for ( T e = elt; e != null; e = getParent(e) ) {
					path.add(0, e);
				}
				
				// The walk starts at the root items, with a null parent item marking the root
				// level in cache keys.
				TreeItem[] current = treeWidget.getItems();
				TreeItem item = null;

				for ( T e : path ) {
					Couple k = new Couple(item, e);
					TreeItem ti = cache.get(k);
					if ( ti == null ) {
						item = getItem(cache, item, current, e);
						// When no item matches at this level, elt and its ancestors are queued for
						// the SetData listener to expand later; once preopen is null the request
						// is dropped.
						if ( item == null ) {
							if ( preopen != null ) {
								for (e = elt; e != null && preopen.add(e); e = getParent(e))
									;
							}
							break;
						}
						
						cache.put(k, item);
					}
					else {
						item = ti;
					}
					// Every element on the path, including the requested one, is expanded.
					if ( !item.getExpanded() ) {
						item.setExpanded(true);
					}
					current = item.getItems();
				}
			}
		}
		
		if ( treeWidget != null ) {
			// clearAll(true) makes every item repopulate, so SetData reapplies text, checks and
			// pending expansion.
			treeWidget.clearAll(true);
			updateTreeSelection();
			treeWidget.setRedraw(true);
			treeWidget.showSelection();
			treeWidget.redraw();
		}
	}

	/**
	 * Collapses the root items and disposes their children; clearing preopen keeps repopulation
	 * from re-expanding anything.
	 */
	public void closeAll() {
		if ( preopen != null ) {
			preopen.clear();
		}
		if ( treeWidget == null || treeWidget.isDisposed() ) {
			return;
		}
		treeWidget.setRedraw(false);
		for ( TreeItem it : treeWidget.getItems() ) {
			it.setExpanded(false);
			for ( TreeItem tit : it.getItems() ) {
				tit.dispose();
			}
		}
		treeWidget.clearAll(true);
		updateTreeSelection();
		treeWidget.setRedraw(true);
	}

	protected void updateTreeSelection() {
		superUpdateTreeSelection();
	}

	/**
	 * Rebuilds the widget selection only when selectionChanged reports a difference, and selected
	 * elements with no matching item are left out. Because selectionChanged records the selection
	 * it reads, a second call with the same selection does nothing but showSelection.
	 */
	protected void superUpdateTreeSelection() {
		if ( selectionChanged() ) {
			if ( treeWidget.isDisposed() ) {
				return;
			}
		
			treeWidget.deselectAll();
			Map<Couple, TreeItem> cache = new HashMap<Couple, TreeItem>();
			List<TreeItem> liste = new ArrayList<TreeItem>();
			TreeItem[] items = treeWidget.getItems();
			if ( items.length > 0 ) {
				for ( T elt : getSelections() ) {
					// Path from the root down to the selected element
					List<T> path = new ArrayList<T>();
					for ( T e = elt; e != null; e = getParent(e) ) {
						path.add(0, e);
					}
					TreeItem[] current = items;
					TreeItem item = null;
					for ( T e : path ) {
						Couple k = new Couple(item, e);
						TreeItem ti = cache.get(k);
						if ( ti == null ) {
							item = getItem(cache, item, current, e);
							if ( item == null ) {
								break;
							}
							cache.put(k, item);
						}
						else {
							item = ti;
						}
						current = item.getItems();
					}
					if ( item != null ) {
						liste.add(item);
					}
				}
			}
			treeWidget.setSelection(liste.toArray(new TreeItem[liste.size()]));
		}
		treeWidget.showSelection();
	}	
	
	/**
	 * Compares as sets, so order and duplicates do not count: [a, b] after {b, a} is unchanged.
	 * Each call also stores the current selection as the new baseline.
	 */
	protected boolean selectionChanged() {
		List<T> sel = getSelections();
		boolean unchanged = sel.containsAll(lastSelection) && 
			          lastSelection.containsAll(sel); 
		lastSelection.clear();
		lastSelection.addAll(sel);
		return ! unchanged;
	}

	public void close(Collection<T> elts) {
		close((T[]) elts.toArray());
	}

	public void close(T... elts) {
		internalClose(elts);	
	}
	
	/**
	 * While preopen exists, an element is only removed from the pending set and its item stays as
	 * it is; the walk and collapse run only after preopen has become null.
	 */
	protected void internalClose(T... elts) {
		if ( treeWidget != null ) {
			if ( treeWidget.isDisposed() ) {
				return;
			}

			treeWidget.setRedraw(false);
		}
		for ( T elt : elts ) {
			if ( preopen == null ) {
				// Path from the root down to the element
				List<T> path = new ArrayList<T>();
				for ( T e = elt; e != null; e = getParent(e) ) {
					path.add(0, e);
				}
				TreeItem[] current = treeWidget.getItems();
				TreeItem item = null;
				for ( T e : path ) {
					// Uses the uncached superclass lookup at each level.
					item = getItem(current, e);
					if ( item == null ) {
						break;
					}
					current = item.getItems();
				}
				if ( item != null ) {
					item.setExpanded(false);
				}
			}
			else {
				preopen.remove(elt);
			}
		}
		if ( treeWidget != null ) {
			treeWidget.clearAll(true);
			updateTreeSelection();
			treeWidget.setRedraw(true);
			treeWidget.showSelection();
		}
	}

	@Override
	public void refreshLabel() {
		// Any exception from the superclass label refresh is discarded.
		try {
		super.refreshLabel();
		}
		catch (Exception ex) {
			
		}
	}
	

	/**
	 * Resets the root item count to the size of value (0 when null) and clears all items so
	 * SetData rebuilds them, then syncs the enabled flag.
	 */
	public void refresh(boolean refreshContentOnly) {
		refreshLabel();
		if ( treeWidget == null || treeWidget.isDisposed() ) {
			return;
		}
		treeWidget.setRedraw(false);
		treeWidget.setItemCount(value != null ? value.size() : 0);
		treeWidget.clearAll(true);
		updateTreeSelection();
		if (treeWidget.isEnabled() != enabled) {
			treeWidget.setEnabled(enabled);
		}
		treeWidget.setRedraw(true);
		treeWidget.redraw();
	}

	/**
	 * Checked and grayed elements plus the selection start expanded; grayed entries are ancestors
	 * of checked ones, so the paths down to checks open.
	 */
	protected Set<T> getInitialPreopen() {
		Set<T> set = new HashSet<T>();
		for ( Map.Entry<T, TreeState> state : states.entrySet() ) {
			if ( state.getValue() != TreeState.NONE ) {
				set.add(state.getKey());
			}
		}
		set.addAll(getSelections());
		return set;
	}

	@Override
	public void createWidgets(Composite parent, IFactory factory) {
		// The SetData listener registered by fixErraticExpanded comes before the one added below,
		// so item bindings (ELEMENT, CHILD_ELEMENTS) are set before pending expansion and check
		// states are applied.
		super.createWidgets(parent, factory);
		fixNullSelection();
		fixErraticExpanded();

		// Lazy population: expands pre-opened items and applies the check states
		treeWidget.addListener(SWT.SetData, new Listener() {
			{
				// Instance initializer: runs once when the listener is created, seeding the
				// pending set from the current states and selection.
				preopen.addAll(getInitialPreopen());
			}
			@Override
			public void handleEvent(Event event) {
				TreeItem item = (TreeItem) event.item;
				TreeItem parentItem = item.getParentItem();
				T element = null;
				if (parentItem == null) {
					element = value.get(event.index);
				} else {
					List<T> list = (List<T>) parentItem.getData("CHILD_ELEMENTS");
					element = list.get(event.index);
				}
				Set<T> preopenSet = preopen;
				// Once the last pending element is consumed, preopen becomes null, which switches
				// open and close to direct widget handling.
				if (preopenSet != null && preopenSet.remove(element)) {
					item.setExpanded(true);
					if ( preopenSet.size() == 0 ) {
						preopen = null;
					}
				}
				TreeState state = getState(element);
				switch (state) {
				case NONE:
					item.setChecked(false);
					break;
				case GRAYED:
					// Falls through, so a grayed item is also checked.
					item.setGrayed(true);
				case CHECKED:
					item.setChecked(true);
					break;
				}
				decorateItem(item, element);
			}
		});
		
		// The most recently registered Selection listener is removed and replaced by one that
		// reacts only to checkbox clicks and passes them to itemChecked.
		if ( checkable ) {
			Listener[] l = treeWidget.getListeners(SWT.Selection);
			if ( l.length > 0 ) {
				treeWidget.removeListener(SWT.Selection, l[l.length - 1]);
			}
			treeWidget.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					if ( event.detail == SWT.CHECK ) {
						itemChecked((TreeItem) event.item);
					}
				}
			});
		}

		// With an empty baseline, the first updateTreeSelection treats any selection as changed.
		lastSelection.clear();
		
	}

	/**
	 * Removes only the most recently registered listener of the type; does nothing when none is
	 * registered.
	 */
	protected void removeLastListener(int type) {
		Listener[] l = treeWidget.getListeners(type);
		if ( l.length > 0 ) {
			treeWidget.removeListener(type, l[l.length - 1]);
		}
	}

	/**
	 * Replaces the most recent Selection and DefaultSelection listeners: a default selection runs
	 * the default action, and a selection maps each selected item to its ELEMENT data.
	 */
	protected void fixNullSelection() {
		removeLastListener(SWT.Selection);
		removeLastListener(SWT.DefaultSelection);
		treeWidget.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				getActionManager().executeDefaultAction();
			}
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] sel = treeWidget.getSelection();
				List<T> list = new ArrayList<T>();
				for ( TreeItem it : sel ) {
					// Forces the virtual item to be populated
					it.getText();
					T elt = (T) it.getData("ELEMENT");
					list.add(elt);
				}
				setSelections(list);
			}
		});
	}

	/**
	 * Replaces the most recent SetData listener with one that binds each item to its element and
	 * child list, which the other listeners read back. Null children count as none; the check mark
	 * comes from checkedElements, and with no columns only column 0 is filled.
	 */
	protected void fixErraticExpanded() {
		removeLastListener(SWT.SetData);
		treeWidget.addListener(SWT.SetData, new Listener() {
			@Override
			public void handleEvent(Event event) {
				TreeItem item = (TreeItem) event.item;
				TreeItem parentItem = item.getParentItem();
				T element = null;
				if (parentItem == null) {
					// Root items index into value; deeper items index into the parent's cached
					// child list.
					element = value.get(event.index);
				} else {
					List<T> list = (List<T>) parentItem.getData("CHILD_ELEMENTS");
					element = list.get(event.index);
				}
				List<T> childElements = getChildren(element);
				if ( childElements == null ) {
					childElements = Collections.emptyList();
				}
				item.setItemCount(childElements.size());

				// An item reused for a different element is collapsed, so the previous element's
				// expansion does not carry over.
				if (!element.equals(item.getData("ELEMENT"))) {
					item.setData("ELEMENT", element);
					try {
						ignoreSelection = true;
						if (allowClosing) {
							item.setExpanded(false);
						}
					} finally {
						ignoreSelection = false;
					}
				}
				
				item.setData("CHILD_ELEMENTS", childElements);
				
				item.setChecked(checkedElements.contains(element));
				int cols = treeWidget.getColumnCount();
				if (cols == 0) {
					cols = 1;
				}
				for (int i = 0; i < cols; i++) {
					item.setText(i, (i == 0) ? getText(element)
								: getText(i, element));
					item.setImage(i, (i == 0) ? getImage(element)
								: getImage(i, element));
				}
			}
		});
	}
	
	protected void itemChecked(TreeItem ti) {
		T element = (T) ti.getData("ELEMENT");
		elementChecked(element);
		updateCheckedElements();
	}
	
	protected void decorateItem(TreeItem item, T element) {
	    if ( fadeElement(element) ) {
	    	item.setForeground(ColorConstants.lightGray);
	    }
	}
	
	protected boolean fadeElement(T element) {
		return ! isCheckableElement(element);
	}

	/**
	 * toggle yields only CHECKED or NONE. If the clicked element is in the selection, every
	 * checkable selected element gets the same new state. Unchecking sets NONE and then GRAYED
	 * when any child still has a state: unchecking a node with a checked child leaves it grayed.
	 */
	protected void elementChecked(T element) {
		if ( !isCheckableElement(element) ) {
			return;
		}
		TreeState oldState = getState(element);
		TreeState newState = toggle(oldState);
		
		if ( getSelections().contains(element) ) {
			if ( isCheckableElement(element) ) {
				setState(element, newState);
			}
			for ( T elt : getSelections() ) {
				if ( isCheckableElement(elt) ) {
					setState(elt, newState);
				}
			}
		}
		if ( newState == TreeState.NONE ) {
			setState(element, newState);
			boolean grayed = false;
			for ( T child : getChildrenFast(element) ) {
				if ( getState(child) != TreeState.NONE ) {
					grayed = true;
					break;
				}
			}
			setState(element, grayed ? TreeState.GRAYED : TreeState.NONE);
		}
		else if ( newState == TreeState.GRAYED ) {
			setState(element, newState);
		}
		else if ( newState == TreeState.CHECKED ) {
			if ( isCheckableElement(element) ) {
				setState(element, newState);
			}
		}
	}

	public static enum TreeState {
		NONE, GRAYED, CHECKED
	}

	/**
	 * Cache key pairing a parent item with an element; a null item stands for the root level.
	 */
	protected class Couple {
		private TreeItem item;
		private T element;

		Couple(TreeItem item, T element) {
			this.item = item;
			this.element = element;
		}

		@Override
		public boolean equals(Object obj) {
			Couple that = (Couple) obj;
			if ( Util.eq(this.item, that.item) && Util.eq(this.element, that.element) ) {
				return true;
			}
			else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return Util.hashCode(item, element);
		}
	}

	/**
	 * Collects depth-first, each element before its children, from every root in the value; a null
	 * value gives an empty list.
	 */
	public List<T> getAllCheckableElements() {
		List<T> ret = new ArrayList<T>();
		if ( getValue() != null ) {
			for ( T elt : getValue() ) {
				collectCheckableElement(elt, ret);
			}
			return ret;
		}
		else {
			return ret;
		}
	}

	private void collectCheckableElement(T element, Collection<T> collection) {
		if ( isCheckableElement(element) ) {
			collection.add(element);
		}
		for ( T child : getChildrenFast(element) ) {
			collectCheckableElement(child, collection);
		}
	}
	
	/**
	 * Records which elements are expanded, replaces the value, then reopens them; elements without
	 * an item are queued in preopen if it still exists. A disposed widget makes this return
	 * without setting the value.
	 */
	@Override
	public void setValue(List<T> value) {
		List<T> expanded = new ArrayList<T>();
		if ( treeWidget != null ) {
			if ( treeWidget.isDisposed() ) {
				return;
			}
			
			boolean old = allowClosing;
			allowClosing = false;
			try {
				for ( TreeItem it : treeWidget.getItems() ) {
					collectExpanded(it, expanded);
				}
			}
			finally {
				allowClosing = old;
			}
		}
		super.setValue(value);
		open((T[]) expanded.toArray());
	}

	/**
	 * Descends only into expanded items, so expanded descendants of a collapsed item are not
	 * recorded.
	 */
	protected void collectExpanded(TreeItem item, List<T> expanded) {
		if ( item.isDisposed() ) {
			return;
		}
		if ( item.getExpanded() ) {
			T element = (T) item.getData("ELEMENT");
			expanded.add(element);
			for ( TreeItem it : item.getItems() ) {
				collectExpanded(it, expanded);
			}
		}
	}

	
	// Clears the selection first, then selects and opens the parents
	public void setSelectionsAndMakeVisible(List<T> selection) {
		setSelections(Collections.<T>emptyList());
		Set<T> parents = new HashSet<T>();
		for ( T nd : selection ) {
			// Only direct parents are passed; open itself walks up and expands every ancestor.
			T parent = getParent(nd);
			if ( parent != null ) {
				parents.add(parent);
			}
		}
		setSelections(selection);
		open(parents);
	}

	public void setFocus() {
		if ( treeWidget != null && ! treeWidget.isDisposed() ) {
			treeWidget.setFocus();
		}
		
	}

	/**
	 * Replaces all checks with the given elements, then opens their parents and, through open,
	 * every ancestor above them.
	 */
	public void setCheckedElementsAndMakeVisible(List<T> selection) {
		Set<T> parents = new HashSet<T>();
		for ( T nd : selection ) {
			T parent = getParent(nd);
			if ( parent != null ) {
				parents.add(parent);
			}
		}
		setCheckedElements(selection);
		open(parents);
		
	}

	/**
	 * Lists under 10 items use the plain lookup. Larger lists populate every item and cache each
	 * (parent, element) pair, so a scan of 50 siblings fills 50 entries that later paths under the
	 * same parent reuse. When several items hold equal elements, the last match is returned.
	 */
	protected TreeItem getItem(Map<Couple, TreeItem> cache, TreeItem parent, TreeItem[] list, T elt) {
		if ( list.length < 10 ) {
			return getItem(list, elt);
		}
		TreeItem ret = null;
		for ( TreeItem it : list ) {
			// Forces the virtual item to be populated
			it.getText();
			T data = (T) it.getData("ELEMENT");
			cache.put(new Couple(parent, data), it);
			if ( elt.equals(data) ) {
				ret = it;
			}
		}
		return ret;
	}
}
