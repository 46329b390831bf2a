// Stand-in for the generic and the concrete AUTOSAR metamodels of the host's platform library (not served); see README.
package stubs.autosar;

import gautosar.ggenericstructure.ginfrastructure.GARPackage;
import gautosar.ggenericstructure.ginfrastructure.GAUTOSAR;
import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;
import gautosar.ggenericstructure.ginfrastructure.GPackageableElement;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EContentsEList;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Builds the generic package (nsURI with /gautosar/, abstract interface classes only) and the
 * release package (the same for every 3.x release). Classes and features carry their ARXML name
 * in an annotation {@link #XML} (detail "name", and "kind" = attribute or text when not an
 * element); the ARXML resource is driven by these.
 */
public final class AutosarMetamodel {
	public static final String XML = "arxml";
	public static final EPackage GENERIC = pkg("gautosar", "http://stubs/gautosar/ginfrastructure");
	public static final EPackage RELEASE = pkg("autosar", "http://stubs/autosar/3.x");

	static {
		EClass gId = cls(GENERIC, "GIdentifiable", GIdentifiable.class, null, true);
		EClass gPkg = cls(GENERIC, "GARPackage", GARPackage.class, null, true, gId);
		EClass gRoot = cls(GENERIC, "GAUTOSAR", GAUTOSAR.class, null, true);
		EClass gElem = cls(GENERIC, "GPackageableElement", GPackageableElement.class, null, true, gId);
		for (EClassifier c : GENERIC.getEClassifiers())
			((EClass)c).setInterface(true);

		EClass ext = cls(RELEASE, "Extension", Map.Entry.class, "EXTENSION", false);
		attr(ext, "key", "KEY", "attribute");
		attr(ext, "value", null, "text").setEType(EcorePackage.eINSTANCE.getEJavaObject());
		EClass admin = cls(RELEASE, "AdminData", EObject.class, null, false);
		attr(admin, "language", "LANGUAGE", null);
		EClass id = cls(RELEASE, "Identifiable", GIdentifiable.class, null, true, gId);
		attr(id, "shortName", "SHORT-NAME", null);
		attr(id, "category", "CATEGORY", null);
		attr(id, "uuid", "UUID", "attribute");
		ref(id, "adminData", admin, "ADMIN-DATA", true).setUpperBound(1);
		ref(id, "containedExtensions", ext, "EXTENSIONS", true);
		EClass elem = cls(RELEASE, "PackageableElement", GPackageableElement.class, null, true, id, gElem);
		EClass pkg = cls(RELEASE, "ARPackage", GARPackage.class, "AR-PACKAGE", false, id, gPkg);
		ref(pkg, "elements", elem, "ELEMENTS", true);
		ref(pkg, "subPackages", pkg, "SUB-PACKAGES", true);
		EClass root = cls(RELEASE, "AUTOSAR", GAUTOSAR.class, "AUTOSAR", false, gRoot);
		ref(root, "arPackages", pkg, "AR-PACKAGES", true);
		EClass type = cls(RELEASE, "ImplementationDataType", GPackageableElement.class, "IMPLEMENTATION-DATA-TYPE", false, elem);
		EClass data = cls(RELEASE, "VariableDataPrototype", GIdentifiable.class, "VARIABLE-DATA-PROTOTYPE", false, id);
		ref(data, "type", type, "TYPE-TREF", false);
		EClass itf = cls(RELEASE, "SenderReceiverInterface", GPackageableElement.class, "SENDER-RECEIVER-INTERFACE", false, elem);
		ref(itf, "dataElements", data, "DATA-ELEMENTS", true);
		EClass port = cls(RELEASE, "PPortPrototype", GIdentifiable.class, "P-PORT-PROTOTYPE", false, id);
		ref(port, "providedInterface", itf, "PROVIDED-INTERFACE-TREF", false);
		EClass swc = cls(RELEASE, "ApplicationSwComponentType", GPackageableElement.class, "APPLICATION-SW-COMPONENT-TYPE", false, elem);
		ref(swc, "ports", port, "PORTS", true);

		RELEASE.setEFactoryInstance(new Factory());
	}

	private AutosarMetamodel() {
	}

	/**
	 * ARXML name of a class or feature, or null.
	 */
	public static String xmlName(EModelElement classOrFeature) {
		return EcoreUtil.getAnnotation(classOrFeature, XML, "name");
	}

	/**
	 * "attribute", "text" or null (an element).
	 */
	public static String xmlKind(EStructuralFeature feature) {
		return EcoreUtil.getAnnotation(feature, XML, "kind");
	}

	/**
	 * Release class of that ARXML name, or null.
	 */
	public static EClass eClass(String xmlName) {
		for (EClassifier c : RELEASE.getEClassifiers())
			if (xmlName.equals(EcoreUtil.getAnnotation(c, XML, "name")))
				return (EClass)c;
		return null;
	}

	private static EPackage pkg(String name, String nsURI) {
		EPackage p = EcoreFactory.eINSTANCE.createEPackage();
		p.setName(name);
		p.setNsPrefix(name);
		p.setNsURI(nsURI);
		return p;
	}

	private static EClass cls(EPackage p, String name, Class<?> instanceClass, String xml, boolean isAbstract, EClass... supers) {
		EClass c = EcoreFactory.eINSTANCE.createEClass();
		c.setName(name);
		c.setInstanceClass(instanceClass);
		c.setAbstract(isAbstract);
		for (EClass s : supers)
			c.getESuperTypes().add(s);
		if (xml != null)
			EcoreUtil.setAnnotation(c, XML, "name", xml);
		p.getEClassifiers().add(c);
		return c;
	}

	private static EAttribute attr(EClass c, String name, String xml, String kind) {
		EAttribute a = EcoreFactory.eINSTANCE.createEAttribute();
		a.setName(name);
		a.setEType(EcorePackage.eINSTANCE.getEString());
		if (xml != null)
			EcoreUtil.setAnnotation(a, XML, "name", xml);
		if (kind != null)
			EcoreUtil.setAnnotation(a, XML, "kind", kind);
		c.getEStructuralFeatures().add(a);
		return a;
	}

	private static EReference ref(EClass c, String name, EClass type, String xml, boolean containment) {
		EReference r = EcoreFactory.eINSTANCE.createEReference();
		r.setName(name);
		r.setEType(type);
		r.setContainment(containment);
		r.setUpperBound(containment ? -1 : 1);
		EcoreUtil.setAnnotation(r, XML, "name", xml);
		c.getEStructuralFeatures().add(r);
		return r;
	}

	/**
	 * Creates the Java class that implements the class's generic interface.
	 */
	static class Factory extends EFactoryImpl {
		@Override
		public EObject create(EClass c) {
			Class<?> i = c.getInstanceClass();
			if (i == Map.Entry.class)
				return new DynamicEObjectImpl.BasicEMapEntry<String, Object>(c);
			if (i == GAUTOSAR.class)
				return new Root(c);
			if (i == GARPackage.class)
				return new Package(c);
			if (i == GPackageableElement.class)
				return new Element(c);
			if (i == GIdentifiable.class)
				return new Identifiable(c);
			return new DynamicEObjectImpl(c);
		}
	}

	static class Root extends DynamicEObjectImpl implements GAUTOSAR {
		Root(EClass c) {
			super(c);
		}

		@SuppressWarnings("unchecked")
		@Override
		public EList<GARPackage> gGetArPackages() {
			return (EList<GARPackage>)eGet(eClass().getEStructuralFeature("arPackages"));
		}
	}

	static class Identifiable extends DynamicEObjectImpl implements GIdentifiable {
		Identifiable(EClass c) {
			super(c);
		}

		@Override
		public String gGetShortName() {
			return (String)eGet(eClass().getEStructuralFeature("shortName"));
		}

		@Override
		public String gGetCategory() {
			return (String)eGet(eClass().getEStructuralFeature("category"));
		}

		@Override
		public void gSetCategory(String category) {
			eSet(eClass().getEStructuralFeature("category"), category);
		}

		/**
		 * A reference is an AUTOSAR path: it resolves among the files already in this object's
		 * resource set, never by loading the file the proxy's URI names; a path found in none
		 * stays a proxy.
		 */
		@Override
		public EObject eResolveProxy(InternalEObject proxy) {
			Resource r = eResource();
			EObject o = r != null ? r.getEObject(proxy.eProxyURI().fragment()) : null;
			return o != null ? o : proxy;
		}

		/**
		 * The contents without the extension entries: walking the contents never meets them, so an
		 * extension can be written while the model is walked.
		 */
		@Override
		public EList<EObject> eContents() {
			List<EReference> refs = new ArrayList<EReference>(eClass().getEAllContainments());
			refs.remove(eClass().getEStructuralFeature("containedExtensions"));
			return new EContentsEList<EObject>(this, refs.toArray(new EStructuralFeature[refs.size()]));
		}

		/**
		 * Writes go through the containedExtensions list only: a new key adds an entry, an
		 * existing one is replaced by a new entry (list.set), a removal removes the entry.
		 */
		@Override
		public Map<String, Object> gGetExtensions() {
			final EStructuralFeature f = eClass().getEStructuralFeature("containedExtensions");
			@SuppressWarnings("unchecked")
			final EMap<String, Object> map = (EMap<String, Object>)eGet(f);
			return new AbstractMap<String, Object>() {
				@Override
				public Set<Entry<String, Object>> entrySet() {
					return map.entrySet();
				}

				@Override
				public Object get(Object key) {
					return map.get(key);
				}

				@Override
				public boolean containsKey(Object key) {
					return map.containsKey(key);
				}

				@Override
				public Object put(String key, Object value) {
					int i = map.indexOfKey(key);
					if (i < 0)
						return map.put(key, value);
					@SuppressWarnings("unchecked")
					Entry<String, Object> e = (Entry<String, Object>)EcoreUtil.create((EClass)f.getEType());
					((EObject)e).eSet(((EClass)f.getEType()).getEStructuralFeature("key"), key);
					e.setValue(value);
					return map.set(i, e).getValue();
				}

				@Override
				public Object remove(Object key) {
					return map.removeKey(key);
				}
			};
		}
	}

	static class Element extends Identifiable implements GPackageableElement {
		Element(EClass c) {
			super(c);
		}
	}

	static class Package extends Identifiable implements GARPackage {
		Package(EClass c) {
			super(c);
		}
	}
}
