package com.sellaro.set_of_files.utils;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.artop.ecl.emf.metamodel.IMetaModelDescriptor;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

public class IdentifiableChangeDetector {

	// Possible results when comparing an alien identifiable with the matching
	// local one:
	// - a matching local object exists:
	// - no stored signature: SAME if current and local CRCs match,
	// otherwise CONFLICT
	// - stored matches current: SAME if stored matches local, otherwise
	// LOCAL_CHG
	// - stored matches local: ALIEN_CHG
	// - otherwise SAME if current and local CRCs match, else CONFLICT
	// - no matching local object: LOCAL_REM if a stored signature exists,
	// otherwise ALIEN_ADD
	public static enum DiffStatus {

		UNKNOWN("???", "Unknown", MASK_NONE),
		//
		SAME("===", "No change", MASK_NONE),
		//
		CONFLICT(">#<", "Localy & Externaly changed", MASK_ALIEN + MASK_LOCAL),
		BOTH_ADD(">+<", "Localy & Externaly added", MASK_ALIEN + MASK_LOCAL),
		//
		ALIEN_CHG("<<<", "Externaly changed", MASK_ALIEN),
		LOCAL_CHG(">>>", "Localy changed", MASK_LOCAL),
		//
		ALIEN_ADD("<++", "Externaly added", MASK_ALIEN),
		LOCAL_REM(">--", "Localy removed", MASK_LOCAL);

		private String asciiArt;
		private String label;
		private boolean isIncoming, isOutgoing;

		DiffStatus(String asciiArt, String label, int mask) {
			this.asciiArt = asciiArt;
			this.label = label;
			// Incoming follows the alien bit and outgoing the local bit. CONFLICT and BOTH_ADD set
			// both, which makes them conflicting.
			isIncoming = (mask & MASK_ALIEN) != 0;
			isOutgoing = (mask & MASK_LOCAL) != 0;
		}

		public String getAsciiArt() {
			return asciiArt;
		}

		public String getLabel() {
			return label;
		}

		public boolean isIncoming() {
			return isIncoming;
		}

		public boolean isOutgoing() {
			return isOutgoing;
		}

		public boolean isConflicting() {
			if (isIncoming() && isOutgoing())
				return true;
			else
				return false;
		}

	}

	private final static int MASK_LOCAL = 1;
	private final static int MASK_ALIEN = 2;
	private final static int MASK_NONE = 0;

	protected IdentifiableSigner signer;
	protected Map<EObject, DiffStatus> cache;
	protected List<Resource> cachedResources;
	protected IProject prj;
	protected IMetaModelDescriptor desc;

	public IdentifiableChangeDetector(IProject prj, IMetaModelDescriptor desc,
			IdentifiableSigner signer, boolean useCache) {
		this.signer = signer;
		this.prj = prj;
		this.desc = desc;
		this.cache = useCache ? new HashMap<EObject, DiffStatus>() : null;
		// A snapshot of the project resources is taken here and refreshed only by removeFromCache
		// or clearCache.
		this.cachedResources = useCache ? new ArrayList<Resource>(EcorePlatformUtil.getFilteredResources(prj, desc)) : null;
	}

	public IdentifiableChangeDetector(IProject prj, IMetaModelDescriptor desc,IdentifiableSigner signer) {
		this(prj, desc,signer, signer.hasCache());
	}

	public boolean hasCache() {
		if (cache != null)
			return true;
		else
			return false;
	}

	public void removeFromCache(EObject obj) {
		if (cache != null) {
			cache.remove(obj);
		}
		// The signer's cache is cleared even when this detector keeps none.
		signer.removeFromCache(obj);
		if (cachedResources != null) {
			cachedResources.clear();
			cachedResources
					.addAll(EcorePlatformUtil.getFilteredResources(prj, desc));
		}
	}

	public void clearCache() {
		if (cache != null)
			cache.clear();
		signer.clearCache();
		if (cachedResources != null) {
			cachedResources.clear();
			cachedResources
					.addAll(EcorePlatformUtil.getFilteredResources(prj, desc));
		}
	}

	protected List<Resource> getProjectResources() {
		return cachedResources != null ? cachedResources : EcorePlatformUtil
				.getFilteredResources(prj, desc);

	}

	/**
	 * A status is kept until removeFromCache or clearCache. getStatusWithoutCache never returns
	 * null, so every first lookup is stored.
	 */
	public DiffStatus getStatus(EObject alien) {
		DiffStatus ret = cache == null ? null : cache.get(alien);
		if (ret == null) {
			ret = getStatusWithoutCache(alien);
			if (cache != null)
				cache.put(alien, ret);
		}
		return ret;
	}

	public DiffStatus getStatusWithoutCache(EObject alien) {
		// find the nearest identifiable container
		EObject orig = alien;
		while (alien != null) {
			if (alien instanceof GIdentifiable) {
				break;
			}
			alien = alien.eContainer();
		}
		if (alien == null) {
			// no "GIdentifiable" found: only check whether the resource
			// itself has a counterpart in the project
			Resource r = findMatchingResourceInProject(orig.eResource());
			// With no identifiable ancestor, only the existence of a matching resource decides.
			return r == null ? DiffStatus.ALIEN_ADD : DiffStatus.SAME;
		}
		GIdentifiable gAlien = (GIdentifiable) alien;
		// we got an gIdentifiable for the alien side, look, on local project
		// side, if there exists an object that matches
		byte[] storedCRC = signer.getStoredCRC(gAlien);
		byte[] currentCRC = signer.getCurrentCRC(gAlien);
		EObject local = findMatchingEObjectInProject(alien);
		// Three signatures decide the status. Stored is the last recorded one, current is the
		// alien's, and local is that of the matching project object.
		if (local instanceof GIdentifiable) {
			byte[] localCRC = signer.getCurrentCRC((GIdentifiable) local);
			// ok we've got three CRCs
			if (storedCRC == null) {
				return signer.eq(currentCRC, localCRC) ? DiffStatus.SAME
						: DiffStatus.CONFLICT;
			} else if (signer.eq(storedCRC, currentCRC)) {
				return signer.eq(storedCRC, localCRC) ? DiffStatus.SAME
						: DiffStatus.LOCAL_CHG;
			} else if (signer.eq(storedCRC, localCRC)) {
				return DiffStatus.ALIEN_CHG;
			} else
				return signer.eq(currentCRC, localCRC) ? DiffStatus.SAME
						: DiffStatus.CONFLICT;
		} else {
			return storedCRC != null ? DiffStatus.LOCAL_REM
					: DiffStatus.ALIEN_ADD;
		}
	}

	public EObject findMatchingEObjectInProject(EObject alien) {
		Resource localRes = findMatchingResourceInProject(alien.eResource());
		if (localRes == null) {
			return null;
		}
		// Collect the path from the alien object up to its root: short names
		// for identifiables, containing features (and indices) otherwise
		List<Object> path = new ArrayList<>();
		EObject node = alien;
		while (node != null) {
			if (node instanceof GIdentifiable) {
				path.add(((GIdentifiable) node).gGetShortName());
			} else if (node.eContainer() != null) {
				EStructuralFeature f = node.eContainingFeature();
				path.add(f);
				if (f.isMany()) {
					List<?> l = (List<?>) node.eContainer().eGet(f);
					int idx = l.indexOf(node);
					path.add(idx);
				}
			}
			node = node.eContainer();
		}
		// we can now query the local resource, going down along the path
		EObject local = localRes.getContents().get(0);
		int i = path.size();
		while (--i >= 0) {
			if (local == null)
				break;
			Object step = path.get(i);
			if (step instanceof String) {
				// step is a short name, so pick the first contained
				// identifiable that matches
				String name = (String) step;
				EList<EObject> eContents = local.eContents();
				local = null;
				for (EObject v : eContents) {
					if (v instanceof GIdentifiable) {
						// The first contained identifiable with that short name wins; later ones
						// with the same name are not reached.
						if (nameMatches(name, (GIdentifiable) v)) {
							local = v;
							break;
						}
					}
				}
			} else {
				Integer idx = null;
				// An index step belongs to the feature just below it in the list, and both are
				// consumed here. An index outside the list yields null.
				if (step instanceof Integer && i > 0) {
					idx = (Integer) step;
					i--;
					step = path.get(i);
				}
				// step is a feature
				if (step instanceof EStructuralFeature) {
					EStructuralFeature f = (EStructuralFeature) step;
					if (local.eClass().getEAllStructuralFeatures().contains(f)) {
						Object value = local.eGet(f);
						if (value instanceof List) {
							List<EObject> list = (List<EObject>) value;
							local = idx != null && idx.intValue() >= 0
									&& idx.intValue() < list.size() ? list
									.get(idx.intValue()) : null;
						} else if (value instanceof EObject) {
							local = (EObject) value;
						} else {
							local = null;
						}
					} else {
						local = null;
					}
				} else {
					local = null;
				}
			}
		}
		return local;
	}

	protected boolean nameMatches(String name, GIdentifiable id) {
		return name.equals(id.gGetShortName());
	}

	public Resource findMatchingResourceInProject(Resource alien) {
		if (alien == null)
			return null;
		// pick the project resource whose path best matches the end of the
		// alien resource's path
		IFile file = WorkspaceSynchronizer.getFile(alien);
		String[] alienPath;
		if (file != null) {
			// The workspace file gives absolute filesystem segments; otherwise the resource URI
			// segments are used.
			alienPath = file.getLocation().segments();
		} else {
			alienPath = alien.getURI().segments();
		}
		Resource bestMatch = null;
		int bestScore = 0;
		for (Resource r : getProjectResources()) {
			IFile f = WorkspaceSynchronizer.getFile(r);
			if (f == null)
				continue;
			String[] segments = f.getProjectRelativePath().segments();
			int score = suffixMatchScore(segments, alienPath);
			// A score must be at least 1 and not below the best so far, so a tie goes to the later
			// resource. The loop stops when every segment of the project path matched exactly.
			if (score < bestScore || score < 1)
				continue;
			bestScore = score;
			bestMatch = r;
			if (score == segments.length * EXACT_MATCH_WEIGHT)
				break;
		}
		return bestMatch;
	}

	final int EXACT_MATCH_WEIGHT = 2;
	final int ICASE_MATCH_WEIGHT = 1;

	/**
	 * Matches suffix of <code>array</code> with <code>suffix</code>.
	 * 
	 * @param suffix
	 *            - array of String instances
	 * @param array
	 *            - array of String instances
	 * @return a score (0: no match, +: positive match)
	 */
	protected int suffixMatchScore(String[] suffix, String[] array) {
		int i1 = suffix.length;
		int i2 = array.length;
		int score = 0;
		// Compares from the last segments backward and stops at the first mismatch or when either
		// array runs out. Example: ["m","A.arxml"] against ["x","m","a.arxml"] gives 1 + 2 = 3.
		while (--i1 >= 0 && --i2 >= 0) {
			String value1 = suffix[i1];
			String value2 = array[i2];
			if (value1.equals(value2)) {
				score += EXACT_MATCH_WEIGHT;
			} else if (value1.equalsIgnoreCase(value2)) {
				score += ICASE_MATCH_WEIGHT;
			} else {
				break;
			}
		}
		return score;
	}

}
