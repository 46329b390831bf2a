/*
 * Provides a dialog for locking and unlocking the model elements in the current selection. doRun
 * keeps only the GIdentifiable objects of the selection and hands them to UI. UI copies the shared
 * LockedObjectManager into a LocalLockedObjectManager, toggles the initial selection in that copy,
 * and shows every model root in a four-column tree. All toolbar actions edit only that local copy
 * or change the tree's selection, and the tree's columns and icons read from the same copy. The
 * local state is copied back to the shared manager only when the dialog closes with Apply; Cancel
 * leaves the shared manager untouched.
 */
package com.sellaro.set_of_files.lock;

import com.sellaro.set_of_files.internal.Activator;
import com.sellaro.set_of_files.utils.AbstractScript;
import com.sellaro.set_of_files.utils.Util;
import com.sellaro.set_of_files.utils.nodes.ArNode;
import com.sellaro.set_of_files.utils.nodes.EObjectNode;
import com.sellaro.set_of_files.utils.ui.AbstractUI;
import com.sellaro.set_of_files.utils.ui.AutoGrayedTreeField;
import com.geensys.ab.common.ui.dialogs.ValidatingDialog;
import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.eclipse.dialogs.IField;
import com.geensys.swt.actions.Action;

import gautosar.ggenericstructure.ginfrastructure.GAUTOSAR;
import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Action script to manage the lock status of EObjects. It will start a UI
 * from which the user can select elements to lock or unlock. This UI has a
 * tree from which the user can select/deselect the elements.
 * The changed status are copied to the shared LockedObjectManager when the
 * dialog is applied.
 */
public class LockUnlockScript extends AbstractScript
{
  /**
   * Dialog controller for one run. Its fields (init_sel, localMgr, withChildren, force, f_tree,
   * dlg) are shared by every tree action defined in createTreeField.
   */
  class UI extends AbstractUI
  {
    protected Collection<GIdentifiable> init_sel;
    protected AutoGrayedTreeField<Node> f_tree;
    protected ValidatingDialog dlg;
    
    /**
     * Toggles the lock on every selected lockable node, using the current withChildren and force
     * flags. The direction comes only from the node returned by getSelection(), so if that node is
     * locked and another selected node is unlocked, both end up unlocked.
     */
    protected Action lock_unlock = new Action.Stub("Lock/Unlock", null, 13)
    {
      boolean first=true;
      @SuppressWarnings("unchecked")
      public void run()
      {
        Boolean lock = shallLock();
        // Nothing is selected, so there is nothing to toggle.
        if(lock==null) return;
        for(ArNode<EObject> nd : f_tree.getSelections())
        {
          // Nodes that are not GIdentifiable are skipped, which keeps the casts below valid.
          if(isLockable(nd.eObject()))
          {
            if(lock)
              localMgr.lock((GIdentifiable) nd.eObject(), withChildren, force);
            else
              localMgr.unlock((GIdentifiable) nd.eObject(), withChildren, force);
          }
        }
        // The toolbar is refreshed so that the label, the visibility and the Force and Include
        // children states are recomputed for the new lock state.
        f_tree.refreshToolBar();
        dlg.propertyChange(new PropertyChangeEvent(f_tree, "locked", null, null));
      }
      
      private Boolean shallLock()
      {
        if(f_tree.getSelection()==null) return null;
        // Returns true, meaning lock, when the selected object is currently unlocked in the local
        // copy.
        return !localMgr.isLocked(f_tree.getSelection().eObject());
      }
      @Override public String getLabel()
      {
        // The first label request returns the fixed constructor label without reading the tree.
        // Each later request shows "Lock" or "Unlock" for the current selection.
        if(first)
        {
          first = false;
          return super.getLabel();
        }
        Boolean v = shallLock();
        if(v==null) return super.getLabel();
        return v ? "Lock" : "Unlock";
      }
      @Override public int getVisibility()
      {
        return f_tree.getSelection()!=null && isLockable(f_tree.getSelection().eObject()) ? 1 : 3;
      }
      @Override public String getToolTip()
      {
        return "Locks or unlocks selected elements";
      }
    };
    /**
     * Local working copy of the lock states. The decorator reads this copy, so tree icons show
     * pending changes before Apply.
     */
    protected LocalLockedObjectManager localMgr = new LocalLockedObjectManager();
    protected LockedObjectDecorator decorator = new LockedObjectDecorator(localMgr);
    
    /**
     * Both flags default to true and are toggled by the Include children and Force actions. run()
     * uses true for both, hard-coded, when it toggles the initial selection.
     */
    protected boolean withChildren = true;
    protected boolean force        = true;
    
    /**
     * coll must not be empty, because its first element is passed to the base constructor and
     * iterator().next() would throw on an empty collection. doRun checks the size before
     * constructing.
     */
    public UI(Collection<GIdentifiable> coll)
    {
      super(coll.iterator().next());
      init_sel = coll;
      resetLockStatus();
      
    }
    /**
     * The decorator owns cached overlay images, so it has to be disposed along with the UI.
     */
    @Override public void dispose()
    {
      super.dispose();
      decorator.dispose();
    }
    /**
     * Drops all local edits by recopying the shared state. When this is called from the
     * constructor and at the start of run, dlg is still null, so no notification is sent.
     */
    protected void resetLockStatus()
    {
      localMgr.copyFrom(LockedObjectManager.getInstance(), context);
      if(dlg!=null) dlg.propertyChange(new PropertyChangeEvent(f_tree, "resetLockStatus", null, null));
    }
    public void run()
    {
      // The steps run in this order: reset, build the tree, toggle the initial selection, then
      // create and open the dialog. Apply then commits whatever is pending.
      resetLockStatus();
      createTreeField();
      if(init_sel.size()>0)
      {
        // The direction comes from the first initial element. If it is locked, every initial
        // element is unlocked, otherwise every initial element is locked, always with children and
        // force. The dialog therefore opens with these edits already pending.
        boolean locked = localMgr.isLocked(init_sel.iterator().next());
        for(GIdentifiable id : init_sel)
        {
          if(locked)
            localMgr.unlock(id, true, true);
          else
            localMgr.lock(id, true, true);
        }
      }
      dlg = new ValidatingDialog(null, "Lock/Unlock Objects...", "Select objects to lock/unlock", "", new IField[] {f_tree})
      {
        @Override protected int getShellStyle()
        {
           return super.getShellStyle()|SWT.SHELL_TRIM;
        }
        private void extraValid()
        {
          // Shows the pending count only when base validation has left no message. For example, 3
          // changes give "3 pending changes" and 1 change gives "1 pending change".
          int numChange = getChangedNodes().size();
          if(getMessage()==null || getMessage().length()==0)
            setMessage(numChange==0 ? "No pending change" : numChange>1 ? numChange+" pending changes" : "1 pending change", IMessageProvider.INFORMATION);
          // Button 0 is Apply, given the labels set below. It is disabled when nothing would
          // change, and nothing here enables it again.
          Control button = getButton(0);
          if(button.isEnabled() && numChange==0) button.setEnabled(false);
        }
        @Override protected void validateAll(IField activeField)
        {
          super.validateAll(activeField);
          extraValid();
        }
        @Override protected void validateAlll()
        {
          super.validateAlll();
          extraValid();
        }
      };
      dlg.setButtonLabels(new String[] {"Apply", "Cancel"});
      // open() returns 0 for the first button, Apply. That is the only path that writes local
      // state into the shared manager.
      if(dlg.open()==0)
        localMgr.copyTo(LockedObjectManager.getInstance());
    }
    
    protected void createTreeField()
    {
      f_tree = new AutoGrayedTreeField<Node>("")
      {
        protected int getDefaultStyle() { return SWT.BORDER; }
        @Override public Node getParent(Node element) { return (Node) element.getParent(); }
        @Override public List<Node> getChildren(Node element) { return element.getChildren(true); }
        @Override public List<Node> getChildrenFast(Node element) { return element.getChildren(false); }
        public String getText(int colIndex, Node element)
        {
          switch(colIndex)
          {
            case 0: return element.getName();
            // The Type column shows "File" for GAUTOSAR roots, blank for reference nodes, and the
            // EClass name for everything else.
            case 1: return element.isReferenceNode() ? "" : element.eObject() instanceof GAUTOSAR ? "File" : element.eObject().eClass().getName();
            case 2:
            {
              // inh is compared with the element itself. If they are the same, the element's own
              // recorded kind is shown. If they differ, the element's effective lock state is
              // shown as inherited. If inh has no kind, the cell stays empty.
              GIdentifiable inh = localMgr.getInheritedLockedObject(element.eObject());
              if(localMgr.getKind(inh)==null) return "";
              if(element.eObject()==inh)
              {
                switch(localMgr.getKind(inh))
                {
                  case LOCKED:             return "Locked";
                  case UNLOCKED:           return "Unlocked";
                  case LOCKED_WITH_CHILDREN:   return element.isReferenceNode() ? "Locked (inherited)" : "Locked (+children)";
                  case UNLOCKED_WITH_CHILDREN: return element.isReferenceNode() ? "Unlocked (inherited)" : "Unlocked (+children)";
                }
              }
              return localMgr.isLocked(element.eObject()) ? "Locked (inherited)" : "Unlocked (inherited)";
            }
            case 3:
            {
              // The Changed column marks non-reference nodes whose identifiable differs from the
              // initial state in the local copy.
              if(!element.isReferenceNode() && localMgr.getChangedIdentifiables().contains(element.eObject())) return "Yes";
              return "";
            }
          }
          return "";
        }
        public Image getImage(Node element)
        {
          return element.getImage();
        }
      };
      
      f_tree.addAction(lock_unlock);
      f_tree.addAction(new Action.Stub(129));
      // Replaces the selection with the identifiables that the selected objects reference, plus
      // the selected objects themselves, and opens the parents so the new selection is visible.
      f_tree.addAction(new Action.Stub("Select referenced", null, 1)
      {
        public void run()
        {
          Set<EObject> source = new HashSet<EObject>();
          for(Node nd : f_tree.getSelections())
            if(nd!=null) source.add(nd.eObject());
          // now that we have the list of selected eobjects, we can look for their references
          Set<GIdentifiable> refIdent = new HashSet<GIdentifiable>();
          for(EObject o : collectAllReferenced(source, true, new HashSet<EObject>()))
          {
            // climb up to the nearest identifiable container
            while(o!=null && !(o instanceof GIdentifiable)) o = o.eContainer();
            if(o!=null) refIdent.add((GIdentifiable) o);
          }
          // When force and withChildren are both on, locking a container covers its contents. So
          // any collected identifiable nested inside another collected or selected object is
          // dropped. For example, if a package P and an element E inside P are both collected,
          // only P stays.
          if(force && withChildren) // we may have selected referenced objects within a parent (so a parent before a child in the set)
          {
            // Iterating over a copy lets refIdent be modified inside the loop.
            List<EObject> list = new ArrayList<EObject>(refIdent); // so that we can modify refIdent
            list.addAll(source);
            for(EObject o : list)
            {
              TreeIterator<EObject> it = o.eAllContents();
              while(it.hasNext()) refIdent.remove(it.next());
            }
          }
          // now select the objects
          List<Node> list = new ArrayList<Node>();
          Set<Node> toOpen = new HashSet<Node>();
          for(GIdentifiable id : refIdent)
          {
            Node nd = new Node(id);
            list.add(nd);
            toOpen.add((Node)nd.getParent());
          }
          f_tree.open(toOpen.toArray(new Node[toOpen.size()]));
          source.removeAll(refIdent); // we don't add sources that are also added above to avoid duplicates
          for(EObject o : source)
          {
            list.add(new Node(o));
          }
          f_tree.setSelections(list);
        }
        public int getVisibility(){ return f_tree.getSelection()!=null ? 1 : 3; }
      });
      f_tree.addAction(new Action.Stub("Include children", null, 36)
      {
        public String getToolTip() { return "Extend lock/unlock status to all children"; }
        public boolean getBooleanState() { return withChildren; }
        public void run()
        {
          // The flag takes effect on the next Lock/Unlock.
          withChildren = !withChildren;
          f_tree.refreshToolBar();
        }
        public int getVisibility(){ return lock_unlock.getVisibility(); }
      });
      f_tree.addAction(new Action.Stub("Force", null, 36)
      {
        public String getToolTip() { return "Forces lock or unlock status to all children"; }
        public boolean getBooleanState() { return force; }
        public void run()
        {
          force = !force;
          f_tree.refreshToolBar();
        }
        // Force is offered only while Include children is on and Lock/Unlock is itself visible.
        public int getVisibility(){ return lock_unlock.getVisibility()==1&&withChildren ? 1 : 3; }
      });
      f_tree.addAction(new Action.Stub(132));
      f_tree.addAction(new Action.Stub(132));
      // Returns to the shared state with no pending changes. Unlike run(), it does not toggle the
      // initial selection again. It then reselects the initial elements and opens their parents.
      f_tree.addAction(new Action.Stub("Reset", null, 4)
      {
        public void run()
        {
          // Every root node in the tree value is closed before the states are reloaded.
          f_tree.close(f_tree.getValue().toArray(new Node[0]));
          resetLockStatus();
          
          List<Node> sel = new ArrayList<UI.Node>(init_sel.size());
          for(GIdentifiable id : init_sel)
          {
            Node nd = new Node(id);
            Node parent = (Node) nd.getParent();
            if(parent!=null) f_tree.open(new Node[] { parent });
            sel.add(nd);
          }
          f_tree.setSelections(sel);
        }
        @Override public String getToolTip() { return "Revert to initial state"; }
      });
      f_tree.addAction(new Action.Stub("Collapse All", null, 4)
      {
        public void run()
        {
          f_tree.closeAll();
          f_tree.setSelections(Collections.<Node>emptyList());
          f_tree.refresh(false);
          dlg.propertyChange(new PropertyChangeEvent(f_tree, "collapse", null, null));
        }
        @Override public String getToolTip() { return "Only show the first level of the tree"; }
      });
      f_tree.addAction(new Action.Stub("Show Changed", null, 4)
      {
        public void run()
        {
          // Selects a fresh Node for each changed identifiable and opens the parents of those
          // nodes so the selection is visible.
          List<Node> list = getChangedNodes();
          Set<Node> parents = new HashSet<UI.Node>(list.size());
          for(Node nd : list) parents.add((Node) nd.getParent());
          f_tree.open(parents.toArray(new Node[0]));
          f_tree.setSelections(list);
        }
        @Override public String getToolTip() { return "Selects elements whose status has\nchanged since the initial state"; }
        public int getVisibility(){ return localMgr.hasChangedIdentifiables() ? 1 : 3; }
      });
      f_tree.addAction(new Action.Stub(132));
      f_tree.addAction(new Action.Stub(132));
      f_tree.addAction(new Action.Stub("Select None", null, 4)
      {
        public void run()
        {
          f_tree.setSelections(Collections.<Node>emptyList());
        }
        public int getVisibility(){ return f_tree.getSelection()==null ? 3 : 1; }
      });
      f_tree.addAction(new Action.Stub("Select All Locks", null, 4)
      {
        public void run()
        {
          Set<Node> nodes = new HashSet<UI.Node>();
          // Each identifiable that has an explicit entry in the local status map is selected,
          // whether that entry was inherited or set directly.
          for(GIdentifiable id : localMgr.getStatusMap().keySet())
            nodes.add(new Node(id));
          Set<Node> parents = new HashSet<UI.Node>(nodes.size());
          for(Node nd : nodes) parents.add((Node) nd.getParent());
          f_tree.open(parents.toArray(new Node[0]));
          f_tree.setSelections(new ArrayList<Node>(nodes));
        }
        @Override public int getVisibility(){ return localMgr.getAllIdentifiables().isEmpty() ? 3 : 1; }
        public String getToolTip() { return "Selects all non-inherited locks"; }
      });
      f_tree.addAction(new Action.Stub("Select Root Locks", null, 4)
      {
        public void run()
        {
          Set<Node> nodes = new HashSet<UI.Node>();
          for(GIdentifiable id : localMgr.getStatusMap().keySet())
          {
            // Keeps entries whose container yields no inherited locked object, meaning nothing
            // above them sets a status.
            if(localMgr.getInheritedLockedObject(id.eContainer())==null)
              nodes.add(new Node(id));
          }
          Set<Node> parents = new HashSet<UI.Node>(nodes.size());
          for(Node nd : nodes) parents.add((Node) nd.getParent());
          f_tree.open(parents.toArray(new Node[0]));
          f_tree.setSelections(new ArrayList<Node>(nodes));
        }
        @Override public int getVisibility(){ return localMgr.getAllIdentifiables().isEmpty() ? 3 : 1; }
        public String getToolTip() { return "Selects all elements that locks\nor unlocks their children"; }
      });
      f_tree.addAction(new Action.Stub("Select Except. Locks", null, 4)
      {
        public void run()
        {
          Set<Node> nodes = new HashSet<UI.Node>();
          for(GIdentifiable id : localMgr.getStatusMap().keySet())
          {
            // This is the opposite filter: it keeps entries whose container already has an
            // inherited locked object, so their own status overrides the one from above.
            if(localMgr.getInheritedLockedObject(id.eContainer())!=null)
              nodes.add(new Node(id));
          }
          Set<Node> parents = new HashSet<UI.Node>(nodes.size());
          for(Node nd : nodes) parents.add((Node) nd.getParent());
          f_tree.open(parents.toArray(new Node[0]));
          f_tree.setSelections(new ArrayList<Node>(nodes));
        }
        @Override public int getVisibility(){ return localMgr.getAllIdentifiables().isEmpty() ? 3 : 1; }
        public String getToolTip() { return "Select all elements that have a\ndifferent lock-status than inherited\nfrom their parent."; }
      });
      // The four columns match the indexes 0 to 3 used in getText.
      f_tree.setNumLines(15);
      f_tree.addColumn("Object", 250);
      f_tree.addColumn("Type", 150);
      f_tree.addColumn("Status", 150);
      f_tree.addColumn("Changed", 70);
      f_tree.setHeaderVisible(true);
      List<Node> roots = new ArrayList<Node>();
      for(GAUTOSAR autosar : Util.getAllAutosar(context))
      {
        roots.add(new Node(autosar));
      }
      // Roots are sorted by display name with String.compareTo, which is case-sensitive, so
      // "B.arxml" sorts before "a.arxml".
      Collections.sort(roots, new Comparator<Node>() { public int compare(Node o1, Node o2) { return o1.getName().compareTo(o2.getName()); }});
      f_tree.setValue(roots);
      roots = null;
      List<Node> sel = new ArrayList<Node>(init_sel.size());
      // Each initial element is opened and then selected once multiple selection is enabled.
      for(GIdentifiable id : init_sel)
      {
        Node nd = new Node(id);
        f_tree.open(new Node[]{nd});
        sel.add(nd);
      }
      f_tree.setMultiple(true);
      f_tree.setSelections(sel);
      sel = null;
    }
    
    /**
     * Wraps each changed identifiable from the local copy in a new Node. This list feeds the
     * pending count and Show Changed.
     */
    protected List<Node> getChangedNodes()
    {
      Set<GIdentifiable> chg = localMgr.getChangedIdentifiables();
      List<Node> ret = new ArrayList<Node>(chg.size());
      for(GIdentifiable id : chg) ret.add(new Node(id));
      return ret;
    }

    /**
     * Tree node over an EObject. It caches its parent lookup and both child orderings so the tree
     * does not recompute them.
     */
    class Node extends ArNode<EObject>
    {
      protected Node parent;
      protected List<Node> childrenSorted;
      protected List<Node> childrenUnsorted;
      public EObjectNode<EObject> getParent()
      {
        // The parent is cached after the first lookup, and a cached parent equal to this node is
        // reported as null. If the base lookup returns null, nothing is cached and the lookup runs
        // again next time.
        if(parent!=null) return parent==this ? null : parent;
        return parent = (Node) super.getParent();
      }
      @SuppressWarnings("unchecked") public <E extends EObjectNode<EObject>> List<E> getChildren(boolean ordered)
      {
        // Sorted and unsorted children are cached separately, so getChildren and getChildrenFast
        // each compute once per node. The cached lists are not refreshed afterwards.
        if(ordered && childrenSorted!=null) return (List<E>) childrenSorted;
        if(!ordered && childrenUnsorted!=null) return (List<E>) childrenUnsorted;
        List<E> children = super.getChildren(ordered);
        if(ordered)
          childrenSorted = (List<Node>) children;
        else
          childrenUnsorted = (List<Node>) children;
        return children;
      }
      public Node(EObject obj) { eObject = obj; }

      private Node() {}
      @Override protected EObjectNode<EObject> newInstance() { return new Node(); }

      // redefined to shorten the name
      @Override protected String getResourceName(Resource r) { return r.getURI().lastSegment(); }
      
      /**
       * Rejects null and any object whose EClass name starts with "MlData", so those objects never
       * appear as children.
       */
      @Override protected boolean isAcceptableAsChildren(EObject obj)
      {
        if(obj==null) return false;
        if(obj.eClass().getName().startsWith("MlData")) return false;
        return true;
      }

      public Image getImage()
      {
        // Picks a folder icon for reference nodes, a file icon for GAUTOSAR roots, and otherwise
        // the label provider's icon. It then adds the lock overlay based on the local copy.
        Image img = isReferenceNode() ? folderImg : eObject() instanceof GAUTOSAR ? autosarFileImg : labelProvider.getImage(eObject());
        return decorator.getDecoratedImage(eObject(), img);
      }
    }
  }
  /**
   * Registers the script's menu category, label and icon.
   */
  @Override public void initialize(ActionScriptContext sc)
  {
    sc.setCategory("AB Tools");
    sc.setLabel("Lock//Unlock...");
    sc.setImageDescriptor(Activator.getImageDescriptor("/icons/locked16.ico"));
  }
  
  public void release(ActionScriptContext sc) {}
  /**
   * An object counts as interesting exactly when it is lockable, that is, a GIdentifiable.
   */
  @Override protected boolean isInteresting(Object o) { return isLockable(o); }
  protected boolean isLockable(Object o) { return o instanceof GIdentifiable; }
  public void doRun(ActionScriptContext sc)
  {
    // Keeps only the GIdentifiable objects from the selection. An empty result shows a warning
    // dialog instead of opening the UI.
    Collection<GIdentifiable> c = Util.filter(getInterestingObjects(sc, -1), GIdentifiable.class);
    if(c.size()>0)
      new UI(c).runAndDispose();
    else
      new MessageDialog(Display.getDefault().getActiveShell(), "Warning", null, "\nAction not executed: Selection is not valid", MessageDialog.WARNING, new String[] { "Ok" }, 0).open();
  }
  /**
   * The script is always activable; doRun checks whether the selection is valid.
   */
  @Override public boolean isActivable(ActionScriptContext sc) { return true; }
}
