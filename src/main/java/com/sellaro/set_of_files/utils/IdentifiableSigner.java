/*
 * Computes digests of GIdentifiable model elements and keeps them as text in each element's
 * extension map under AB_CHKSUM_KEY. hasChanged compares that stored value with a freshly computed
 * one. The digest comes from the superclass's digest(id), steered by the overridden hooks here:
 * checksum and lock entries are dropped, empty AdminData objects and extension maps holding only
 * those entries count as unset, and contained identifiables go through appendNonContainment. An
 * optional cache keeps computed digests per element. Callers must evict edited elements through
 * removeFromCache or clearCache.
 */
package com.sellaro.set_of_files.utils;

import com.sellaro.set_of_files.internal.Activator;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public class IdentifiableSigner extends EObjectSigner {
	public static final String AB_CHKSUM_KEY = "AB::CHECK_SUM";

	public IdentifiableSigner(MessageDigest md) {
		this(md, false);
	}

	/**
	 * When useCache is true, a digest stays cached until removeFromCache or clearCache; otherwise
	 * every getCurrentCRC call computes it again.
	 */
	public IdentifiableSigner(MessageDigest md, boolean useCache) {
		super(md);

		if (useCache)
			cache = new HashMap<GIdentifiable, byte[]>();
	}

	public boolean hasCache() {
		if (cache != null)
			return true;

		return false;
	}

	public void clearCache() {
		if (cache != null)
			cache.clear();
	}

	/**
	 * An element with no stored checksum, or one whose stored text does not parse, counts as
	 * unchanged, because getStoredCRC then yields null.
	 */
	public boolean hasChanged(GIdentifiable id) {
		byte[] storedCrc = getStoredCRC(id);
		if (storedCrc == null)
			return false;

		return !eq(storedCrc, getCurrentCRC(id));
	}

	public byte[] getStoredCRC(GIdentifiable id) {
		Object value = id.gGetExtensions().get(AB_CHKSUM_KEY);
		if (value instanceof String) {
			try {
				return fromString((String) value);
			} catch (InvalidHexDigit ex) {
				Activator.logAsWarning(ex);
			}
		}
		return null;
	}

	public byte[] getCurrentCRC(GIdentifiable id) {
		// A null cache disables lookup and storage; a hit returns the stored array itself without
		// recomputing.
		byte[] crc = cache == null ? null : cache.get(id);
		if (crc != null)
			return crc;

		crc = getCurrentCRCUncached(id);
		if (cache != null)
			cache.put(id, crc);

		return crc;
	}

	protected byte[] getCurrentCRCUncached(GIdentifiable id) {
		Map<GIdentifiable, Object> crcMap = new HashMap<GIdentifiable, Object>();
		try {
			// removeCRC does nothing here; an override can move values into crcMap, and the
			// descendants are visited only when the root added an entry.
			removeCRC(id, crcMap);

			if (crcMap.size() > 0)
				// Only do if we have something to remove
				for (TreeIterator it = id.eAllContents(); it.hasNext();) {
					EObject child = (EObject) it.next();
					if (child instanceof GIdentifiable)
						removeCRC((GIdentifiable) child, crcMap);
				}

			return digest(id);
		} finally {
			// Running in finally puts every removed value back into its extension map even when
			// digest throws.
			restoreCRC(crcMap);
		}
	}

	protected void removeCRC(GIdentifiable id, Map<GIdentifiable, Object> crcMap) {
	}

	protected void restoreCRC(Map<GIdentifiable, Object> crcMap) {
		for (Map.Entry<GIdentifiable, Object> entry : crcMap.entrySet())
			entry.getKey().gGetExtensions().put(AB_CHKSUM_KEY, entry.getValue());
	}

	public void sign(GIdentifiable id, byte[] crc) {
		// getStoredCRC parses this text back; sign(id) stores the current digest, taking it from
		// the cache when one is held.
		id.gGetExtensions().put(AB_CHKSUM_KEY, toString(crc));
	}

	public void sign(GIdentifiable id) {
		sign(id, getCurrentCRC(id));
	}

	public void removeFromCache(EObject obj) {
		if (cache != null) {
			// The cache is keyed only by identifiables, so an edit below a plain object evicts its
			// nearest identifiable ancestor; with no such ancestor nothing is removed.
			while (obj != null && !(obj instanceof GIdentifiable))
				obj = obj.eContainer();

			if (obj instanceof GIdentifiable)
				cache.remove(obj);
		}
	}

	protected int appendMap(Map<?, ?> map) {
		// Filtering a copy leaves the model's own map untouched, and dropping both keys keeps
		// signing and locking from changing the digest.
		Map<?, ?> filtered = new HashMap<Object, Object>(map);
		filtered.remove(AB_CHKSUM_KEY);
		filtered.remove("AB::LOCK");
		return super.appendMap(filtered);
	}

	protected boolean eIsSet(EObject eObject, EStructuralFeature feature) {
		if (!super.eIsSet(eObject, feature))
			return false;

		Object value = eGet(eObject, feature);

		// An AdminData with nothing set is treated as absent, so adding or removing an empty one
		// leaves the digest unchanged.
		if (value instanceof EObject && isAdminData((EObject) value) && isEmptyEObject((EObject) value))
			return false;

		/**
		 * Extension maps holding nothing but the check-sum and the lock count as not set.
		 */
		if (value instanceof Collection<?> && EMPTY_MAPS_NAMES.contains(feature.getName())) {
			if (value instanceof EMap<?, ?>) {
				EMap<?, ?> eMap = (EMap<?, ?>) value;
				// The map counts as set unless it holds only the checksum and the lock: {CHECK_SUM,
				// LOCK} counts as unset, {CHECK_SUM, X} as set.
				return eMap.size() > (eMap.containsKey(AB_CHKSUM_KEY) ? 1 : 0) + (eMap.containsKey("AB::LOCK") ? 1 : 0);
			} else if ("containedExtensions".equals(feature.getName())) {
				// A containedExtensions collection that is not an EMap never counts as set.
				return false;
			}
		}

		return true;
	}

	public void removeStoredCRC(GIdentifiable id) {
		id.gGetExtensions().remove(AB_CHKSUM_KEY);

		/**
		 * When removing check-sums, we also remove the adminData if it is left empty.
		 */
		for (Iterator<EObject> it = id.eContents().iterator(); it.hasNext();) {
			EObject child = it.next();
			if (isAdminData(child) && isEmptyEObject(child)) {
				// Unsetting the containing feature detaches the empty AdminData from its owner.
				child.eContainer().eUnset(child.eContainingFeature());
			}
		}
	}

	/**
	 * Test if given EObject is an AdminData
	 */
	public boolean isAdminData(EObject admin) {
		if (admin != null && "AdminData".equals(admin.eClass().getName()))
			return true;

		return false;
	}

	/**
	 * Test if all non-container features of an EObject are unset or hold their default value.
	 */
	public boolean isEmptyEObject(EObject eObject) {
		// A null object counts as empty. The check calls the overridden eIsSet, so nested empty
		// AdminData and bookkeeping-only extension maps do not make an object non-empty.
		if (eObject != null)
			for (EStructuralFeature feature : getFeatures(eObject.eClass()))
				if (!isContainer(feature) && eIsSet(eObject, feature) && !isNull(feature, eGet(eObject, feature)))
					return false;

		return true;
	}

	protected boolean isContainer(EStructuralFeature feature) {
		if (feature instanceof EReference && ((EReference) feature).isContainer())
			return true;

		return false;
	}

	protected boolean isNull(EStructuralFeature feature, Object value) {
		// Example: a String feature with a null default and the value "" counts as null, but "x"
		// does not. If the calendar factory fails, TIMESTAMP_EDEFAULT stays null and no timestamp
		// matches.
		if (Util.eq(feature.getDefaultValue(), value))
			return true;
		   else if (feature.getDefaultValue() == null && value instanceof String) {
			   if (((String) value).length() == 0)
				    return true;
			   return false;
		   } else if (feature.getDefaultValue() == null && value instanceof XMLGregorianCalendar) {
				// Timestamps equal to 0001-01-01T00:00:00 count as not set
				if (TIMESTAMP_EDEFAULT == null) {
					try {
						TIMESTAMP_EDEFAULT = DatatypeFactory.newInstance().newXMLGregorianCalendar("0001-01-01T00:00:00");
					} catch (DatatypeConfigurationException ex) {
					}
				}
				return value.equals(TIMESTAMP_EDEFAULT);
		   }
		return false;
	}

	/**
	 * Extension maps are digested as maps, so their check-sum and lock entries are not counted.
	 */
	protected int appendCollection(Collection<?> c) {
		if (c instanceof EMap<?, ?>)
			return appendMap(((EMap<?, ?>) c).map());

		return super.appendCollection(c);
	}

	protected int appendMapEntry(Map.Entry<?, ?> entry) {
		if (AB_CHKSUM_KEY.equals(entry.getKey()) || "AB::LOCK".equals(entry.getKey()))
			return 0;

		return super.appendMapEntry(entry);
	}

	protected int appendContainment(EReference ref, Object value) {
		// Contained identifiables are handed to appendNonContainment instead of the superclass
		// containment handling. All other containments keep the superclass behaviour.
		if (GIdentifiable.class.isAssignableFrom(ref.getEType().getInstanceClass()))
			return appendNonContainment(ref, value);

		return super.appendContainment(ref, value);
	}

	/**
	 * Null when caching is off. Entries leave it only through removeFromCache and clearCache.
	 */
	protected Map<GIdentifiable, byte[]> cache;
	protected Set<String> EMPTY_MAPS_NAMES = new HashSet<String>(Arrays.asList("allExtensions", "gAllExtensions", "containedExtensions"));
	/**
	 * Shared by all instances and built on first use in isNull.
	 */
	protected static XMLGregorianCalendar TIMESTAMP_EDEFAULT;
}
