package com.sellaro.set_of_files.lock;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * This class provides services to manage the lock of EObject.
 * It doesn't check wether an element is locked inappropriately.
 * The interesting methods are => boolean lock(GIdentifiable, boolean, boolean): locking some element(s)<br>
 * and => boolean unlock(GIdentifiable, boolean, boolean): unlocking some element(s)<br>
 * @see LockedObjectListener
 */
public class LockedObjectManager {

	/**
	 * The key of the lock status in the map of extensions.
	 */
	public static final String LOCK_EXTENSION_KEY = "AB::LOCK";

	/**
	 * The instance of this manager
	 */
	protected static LockedObjectManager instance = new LockedObjectManager();

	/**
	 * The unique access point to this manager.
	 * @return this manager
	 */
	public static LockedObjectManager getInstance() {
		return instance;
	}

	/**
	 * This enumeration contains all possible states of locked elements.
	 */
	public static enum LockKind {
		/**
		 * LOCKED and UNLOCKED apply to the element and its non-identifiable contents; the
		 * WITH_CHILDREN kinds also apply to identifiable descendants that carry no kind of their
		 * own.
		 */
		LOCKED,
		UNLOCKED,
		LOCKED_WITH_CHILDREN,
		UNLOCKED_WITH_CHILDREN;
	}

	/**
	 * Locking object specified in parameter.
	 * @param object to lock
	 * @param withChildren declare if theses children will be locked or not
	 * @param force allow to override existing local value of lock on children
	 * @return the state of object before the locking
	 */
	public boolean lock(GIdentifiable object, boolean withChildren, boolean force) {
		// Read before the own kind is cleared, so the result reflects the previous state.
		final boolean wasLocked = isLocked(object);
		// Clearing first lets the check below see only the inherited state.
		setKind(object, null);
		// Without force, descendants keep their own kinds, and those override the kind set here.
		if (force && withChildren) {
			for(Iterator<EObject> iterator = object.eAllContents(); iterator.hasNext(); ) {
				EObject o = iterator.next();
				if (o instanceof GIdentifiable)
					setKind((GIdentifiable) o, null);
			}
		}
		// If an ancestor's LOCKED_WITH_CHILDREN already locks it, nothing is stored, so
		// withChildren then has no effect.
		if (isUnlocked(object))
			setKind(object, withChildren ? LockKind.LOCKED_WITH_CHILDREN : LockKind.LOCKED);
		return wasLocked;
	}

	/**
	 * Unlocking object specified in parameter.
	 * @param object to unlock
	 * @param withChildren declare if theses children will be unlocked or not
	 * @param force allow to override existing local value of lock on children
	 * @return the state of object before the unlocking
	 */
	public boolean unlock(GIdentifiable object, boolean withChildren, boolean force) {
		final boolean wasLocked = isLocked(object);
		setKind(object, null);
		if (force && withChildren) {
			for(Iterator<EObject> iterator = object.eAllContents(); iterator.hasNext(); ) {
				EObject o = iterator.next();
				if (o instanceof GIdentifiable)
					setKind((GIdentifiable) o, null);
			}
		}
		// Mirror of lock: nothing is stored when the element is already unlocked through
		// inheritance or by default.
		if (isLocked(object))
			setKind(object, withChildren ? LockKind.UNLOCKED_WITH_CHILDREN : LockKind.UNLOCKED);
		return wasLocked;
	}

	/**
	 * Returns the element whose kind decides the lock state: the nearest GIdentifiable if it has
	 * any kind, even an unlocking one, else the nearest ancestor with a WITH_CHILDREN kind; null
	 * if there is none. Callers check isLocked separately.
	 */
	public GIdentifiable getInheritedLockedObject(EObject object) {
		while(object != null && ! (object instanceof GIdentifiable)) object = object.eContainer();
		if (object == null) return null; // Not a parent of a GIdentifiable
		if (getKind((GIdentifiable) object) != null) return (GIdentifiable) object; // Directly locked
		// Iterating over parents
		while(object != null) {
			if (object instanceof GIdentifiable) {
				final LockKind k = getKind((GIdentifiable) object);
				if (k == LockKind.LOCKED_WITH_CHILDREN || k == LockKind.UNLOCKED_WITH_CHILDREN)
					return (GIdentifiable) object;
			}
			object = object.eContainer();
		}
		return null;
	}

	/**
	 * This method answers "false" to isLocked method.
	 * @param object the object to test
	 * @return true if the object is not locked
	 */
	public boolean isUnlocked(EObject object) {
		return ! isLocked(object);
	}

	/**
	 * It isn't must to pass a specifical EObject to this method. First available parent's status will be considered.
	 * If no element in hierarchy is specified, false is returned.
	 * @param object the EObject to modify
	 * @return true if the object is locked
	 */
	public boolean isLocked(EObject object) {
		while(object != null && ! (object instanceof GIdentifiable)) object = object.eContainer();
		if (object == null) return false; // Not a parent of a GIdentifiable
		LockKind k = getKind((GIdentifiable) object); // Status of current element
		if (k != null) {
			switch(k) {
				case LOCKED :
				case LOCKED_WITH_CHILDREN :
					return true; // LOCKED
				case UNLOCKED :
				case UNLOCKED_WITH_CHILDREN :
					return false; // UNLOCKED
			}
		}
		for(EObject p = object.eContainer(); p != null; p = p.eContainer()) {
			if (p instanceof GIdentifiable) { // Iterating over parents
				k = getKind((GIdentifiable) p);
				if (k != null) {
					switch(k) {
						case LOCKED_WITH_CHILDREN :
							return true;
						case UNLOCKED_WITH_CHILDREN :
							return false;
					}
				}
			}
		}
		return false; // UNLOCKED by default
	}

	protected void globalSetKind(GIdentifiable object, LockKind k) {
		final Map<String, Object> extensions = object.gGetExtensions();
		if (k != null) {
			final String value = k.toString();
			// Equal values are not written again, so setting the same kind twice leaves the model
			// untouched.
			if ( ! value.equals(extensions.get(LOCK_EXTENSION_KEY)))
				extensions.put(LOCK_EXTENSION_KEY, value);
		} else {
			extensions.remove(LOCK_EXTENSION_KEY);
		}
	}

	/**
	 * Method to redefine to manage lock status in other form. This implementation saves status in extension of elements.
	 * @param object the element of which the lock will be overrode
	 * @see {@link GIdentifiable#gGetExtensions()}
	 */
	protected void setKind(GIdentifiable object, LockKind k) {
		globalSetKind(object, k);
	}

	/**
	 * Only the element's own kind; the inherited state needs isLocked.
	 */
	public LockKind getStatus(GIdentifiable id) {
		return getKind(id);
	}

	/**
	 * Method to redefine to manage lock status in other form. This implementation consults in extension of elements.
	 * @param object the element of which the lock state is required
	 */
	protected LockKind getKind(GIdentifiable object) {
		if (object == null) return null;
		// A value that is not an enum name, or any failure while reading, counts as no own kind.
		try {
			final Object val = object.gGetExtensions().get(LOCK_EXTENSION_KEY);
			if (val == null) return null;
			return LockKind.valueOf(val.toString());
		} catch (Exception e) {
			return null;
		}
	}
}
