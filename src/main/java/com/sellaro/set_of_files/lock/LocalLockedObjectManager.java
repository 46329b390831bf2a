package com.sellaro.set_of_files.lock;

import com.sellaro.set_of_files.utils.Util;

import gautosar.ggenericstructure.ginfrastructure.GAUTOSAR;
import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;

/**
 * LocalLockedObjectManager keeps a local copy of the locked state for each GIdentifiable object
 * and tracks the changes made to it.
 */
public class LocalLockedObjectManager extends LockedObjectManager {

    // the status of the locked state for all locked objects
    protected Map<GIdentifiable, LockKind> initLockStatus = new HashMap<GIdentifiable, LockKind>();
    protected Map<GIdentifiable, LockKind> currLockStatus = new HashMap<GIdentifiable, LockKind>();

    // -----------------------------------------------------------------------------------

    public void copyFrom(final LockedObjectManager mgr, final EObject context) {
        // clear
        this.currLockStatus.clear();
        // Only GIdentifiables contained in the AUTOSAR roots reachable from context are copied.
        // Objects with no kind in mgr get no entry.
        for (final GAUTOSAR autosar : Util.getAllAutosar(context)) {
            for (final TreeIterator<EObject> it = autosar.eAllContents(); it.hasNext();) {
                final EObject obj = it.next();
                if (obj instanceof GIdentifiable) {
                    final LockKind k = mgr.getKind((GIdentifiable) obj);
                    if (k != null) {
                        this.setKind((GIdentifiable) obj, k);
                    }
                }
            }
        }

        // The snapshot is taken after the current map is filled, so hasChangedIdentifiables is
        // false right after copyFrom.
        this.initLockStatus.clear();
        this.initLockStatus.putAll(this.currLockStatus); // copy all
    }

    public void copyTo(final LockedObjectManager mgr) {
        // The loop runs over the union of the initial and current maps. An object removed locally
        // yields a null kind, so setKind(id, null) is pushed to mgr for it.
        for (final GIdentifiable id : this.getAllIdentifiables()) {
            mgr.setKind(id, this.getKind(id));
        }
    }

    /**
     * Returns true if the lock status has been changed since it was last copied in.
     *
     * @return true if the lock status has been changed since it was last copied in.
     */
    public boolean hasChangedIdentifiables() {
        return !this.initLockStatus.equals(this.currLockStatus);
    }

    /**
     * Returns the objects whose lock status has been changed, added or removed since it was last copied in.
     *
     * @return the objects whose lock status has been changed, added or removed.
     */
    public Set<GIdentifiable> getChangedIdentifiables() {
        final Set<GIdentifiable> changed = new HashSet<GIdentifiable>(this.currLockStatus.size());
        // elements that has been changed or added
        for (final Map.Entry<GIdentifiable, LockKind> me : this.currLockStatus.entrySet()) {
            final GIdentifiable id = me.getKey();
            // Current values are never null because setKind removes instead. For example, init
            // {a:X, c:X} and curr {a:Y, b:X} give {a, b} here, and the second loop adds c.
            if (!me.getValue().equals(this.initLockStatus.get(id))) {
                changed.add(id);
            }
        }
        // elements that has been removed
        for (final Map.Entry<GIdentifiable, LockKind> me : this.initLockStatus.entrySet()) {
            final GIdentifiable id = me.getKey();
            if (!me.getValue().equals(this.currLockStatus.get(id))) {
                changed.add(id);
            }
        }
        return changed;
    }

    /**
     * Returns all GIdentifiable objects of the initial and the current lock status.
     * <p>
     * Note, the set may contain elements which are removed from the underlying EMF model.
     * @return all GIdentifiable objects of the initial and the current lock status.
     */
    public Set<GIdentifiable> getAllIdentifiables() {
        // note, there may be elements in currLockStatus that are already removed from the underlying EMF model
        final Set<GIdentifiable> set = new HashSet<GIdentifiable>(this.currLockStatus.keySet());
        set.addAll(this.initLockStatus.keySet()); // add the elements that are already removed from the underlying model
        return set;
    }

    // -----------------------------------------------------------------------------------
    // internal
    // -----------------------------------------------------------------------------------

    /**
     * Returns the current lock status map.
     * @return the current lock status map.
     */
    public Map<GIdentifiable, LockKind> getStatusMap() {
        // This is the live map, not a copy. Edits to it change the current state directly.
        return this.currLockStatus;
    }

    @Override
    protected LockKind getKind(final GIdentifiable object) {
        return this.currLockStatus.get(object);
    }

    protected void defaultSetKind(final GIdentifiable object, final LockKind k) {
        // This bypasses the local map and delegates to the superclass implementation.
        super.setKind(object, k);
    }

    @Override
    protected void setKind(final GIdentifiable object, final LockKind k) {
        // A null kind removes the entry, which keeps null values out of the map.
        // getChangedIdentifiables relies on that.
        if (k != null) {
            this.currLockStatus.put(object, k);
        } else {
            this.currLockStatus.remove(object);
        }
    }

}
