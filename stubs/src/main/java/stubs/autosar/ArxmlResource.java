// Stand-in for the AUTOSAR XML resource of the host's platform library (not served); see README.
package stubs.autosar;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An ARXML file: plain XML named after the annotations of {@link AutosarMetamodel}. Cross
 * references are written as AUTOSAR paths and loaded as proxies whose fragment is the path;
 * the URI fragment of an identifiable is its AUTOSAR path.
 */
public class ArxmlResource extends ResourceImpl {
	/**
	 * Namespace written on save, unless the save option RESOURCE_VERSION_DESCRIPTOR names a release.
	 */
	protected String namespace;
	protected String encoding = "UTF-8";

	public ArxmlResource(URI uri) {
		super(uri);
	}

	public void setRelease(AutosarReleaseDescriptor release) {
		if (release != null)
			namespace = release.getNamespace();
	}

	/**
	 * The whole file is parsed into a DOM with the JDK parser, not read through EMF's SAX-based
	 * XML loader.
	 */
	@Override
	protected void doLoad(InputStream in, Map<?, ?> options) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			doc = f.newDocumentBuilder().parse(in);
		} catch (Exception ex) {
			throw new IOWrappedException(ex);
		}
		Element root = doc.getDocumentElement();
		if (!"AUTOSAR".equals(root.getLocalName()))
			throw new IOException("Not an AUTOSAR file: " + getURI());
		namespace = root.getNamespaceURI();
		if (doc.getXmlEncoding() != null)
			encoding = doc.getXmlEncoding();
		getContents().add(read(root, AutosarMetamodel.eClass("AUTOSAR")));
	}

	@SuppressWarnings("unchecked")
	protected EObject read(Element el, EClass c) {
		EObject o = EcoreUtil.create(c);
		for (EStructuralFeature f : c.getEAllStructuralFeatures()) {
			String kind = AutosarMetamodel.xmlKind(f);
			if ("attribute".equals(kind) && el.hasAttribute(AutosarMetamodel.xmlName(f)))
				o.eSet(f, el.getAttribute(AutosarMetamodel.xmlName(f)));
			else if ("text".equals(kind))
				o.eSet(f, el.getTextContent());
		}
		// Some child elements match no feature, and some list items have a tag that names no
		// release class. Both are skipped without a trace, whereas an EMF XML resource reports an
		// unknown element as a load error.
		for (Element ch : children(el)) {
			EStructuralFeature f = null;
			for (EStructuralFeature g : c.getEAllStructuralFeatures())
				if (ch.getLocalName().equals(AutosarMetamodel.xmlName(g)) && AutosarMetamodel.xmlKind(g) == null)
					f = g;
			if (f instanceof EAttribute) {
				o.eSet(f, ch.getTextContent());
			} else if (f != null && !((EReference)f).isContainment()) {
				EClass t = AutosarMetamodel.eClass(ch.getAttribute("DEST"));
				InternalEObject proxy = (InternalEObject)EcoreUtil.create(t != null ? t : (EClass)f.getEType());
				proxy.eSetProxyURI(getURI().appendFragment(ch.getTextContent().trim()));
				o.eSet(f, proxy);
			} else if (f != null && !f.isMany()) {
				o.eSet(f, read(ch, (EClass)f.getEType()));
			} else if (f != null) {
				for (Element item : children(ch)) {
					EClass t = AutosarMetamodel.eClass(item.getLocalName());
					if (t != null)
						((List<EObject>)o.eGet(f)).add(read(item, t));
				}
			}
		}
		return o;
	}

	private static List<Element> children(Element el) {
		List<Element> list = new java.util.ArrayList<Element>();
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element)n);
		return list;
	}

	/**
	 * Only the RESOURCE_VERSION_DESCRIPTOR and OPTION_ENCODING save options are read. The other
	 * save options of an EMF XML resource, such as formatting or schema location, have no effect
	 * here.
	 */
	@Override
	protected void doSave(OutputStream out, Map<?, ?> options) throws IOException {
		if (options == null)
			options = Collections.emptyMap();
		Object release = options.get("RESOURCE_VERSION_DESCRIPTOR");
		String ns = release instanceof AutosarReleaseDescriptor ? ((AutosarReleaseDescriptor)release).getNamespace() : namespace;
		if (ns == null) // created without a content type: the first release
			ns = AutosarReleaseDescriptor.getAll().get(0).getNamespace();
		Object enc = options.get(XMLResource.OPTION_ENCODING);
		String charset = enc != null ? enc.toString() : encoding;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"").append(charset).append("\"?>\n");
		for (EObject root : getContents())
			write(sb, root, AutosarMetamodel.xmlName(root.eClass()), " xmlns=\"" + esc(ns) + '"', "");
		out.write(sb.toString().getBytes(charset));
	}

	protected void write(StringBuilder sb, EObject o, String tag, String attrs, String indent) {
		sb.append(indent).append('<').append(tag).append(attrs);
		String text = null;
		StringBuilder body = new StringBuilder();
		String in = indent + "  ";
		for (EStructuralFeature f : o.eClass().getEAllStructuralFeatures()) {
			if (!o.eIsSet(f))
				continue;
			String name = AutosarMetamodel.xmlName(f);
			String kind = AutosarMetamodel.xmlKind(f);
			Object v = o.eGet(f, false);
			if ("attribute".equals(kind)) {
				sb.append(' ').append(name).append("=\"").append(esc(v)).append('"');
			} else if ("text".equals(kind)) {
				text = esc(v);
			} else if (f instanceof EAttribute) {
				body.append(in).append('<').append(name).append('>').append(esc(v)).append("</").append(name).append(">\n");
			} else if (!((EReference)f).isContainment()) {
				EObject t = (EObject)v;
				body.append(in).append('<').append(name).append(" DEST=\"").append(AutosarMetamodel.xmlName(t.eClass())).append("\">")
						.append(esc(path(t))).append("</").append(name).append(">\n");
			} else if (!f.isMany()) {
				write(body, (EObject)v, name, "", in);
			} else {
				body.append(in).append('<').append(name).append(">\n");
				for (Object item : (List<?>)v)
					write(body, (EObject)item, AutosarMetamodel.xmlName(((EObject)item).eClass()), "", in + "  ");
				body.append(in).append("</").append(name).append(">\n");
			}
		}
		if (text != null)
			sb.append('>').append(text).append("</").append(tag).append(">\n");
		else if (body.length() == 0)
			sb.append("/>\n");
		else
			sb.append(">\n").append(body).append(indent).append("</").append(tag).append(">\n");
	}

	private static String esc(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * AUTOSAR path of an identifiable (/Pkg/Sub/Elem), or the path a proxy stands for.
	 */
	public static String path(EObject o) {
		if (o.eIsProxy())
			return ((InternalEObject)o).eProxyURI().fragment();
		StringBuilder sb = new StringBuilder();
		for (; o != null; o = o.eContainer())
			if (o instanceof GIdentifiable)
				sb.insert(0, ((GIdentifiable)o).gGetShortName()).insert(0, '/');
		return sb.toString();
	}

	@Override
	public String getURIFragment(EObject o) {
		return o instanceof GIdentifiable ? path(o) : super.getURIFragment(o);
	}

	/**
	 * An AUTOSAR path is looked up in this resource, then in the others of the resource set.
	 */
	@Override
	public EObject getEObject(String fragment) {
		if (fragment.length() < 2 || fragment.charAt(0) != '/' || !Character.isLetter(fragment.charAt(1)))
			return super.getEObject(fragment);
		EObject o = find(fragment);
		if (o == null && getResourceSet() != null)
			for (Resource r : getResourceSet().getResources())
				if (r != this && r instanceof ArxmlResource && (o = ((ArxmlResource)r).find(fragment)) != null)
					break;
		return o;
	}

	protected EObject find(String path) {
		EObject found = null;
		List<EObject> level = getContents().isEmpty() ? Collections.<EObject>emptyList() : getContents().get(0).eContents();
		for (String name : path.substring(1).split("/")) {
			found = null;
			for (EObject o : level)
				if (o instanceof GIdentifiable && name.equals(((GIdentifiable)o).gGetShortName())) {
					found = o;
					break;
				}
			if (found == null)
				return null;
			level = found.eContents();
		}
		return found;
	}

	/**
	 * Registered for *.arxml and for the AUTOSAR content types (stubs/plugin.xml).
	 */
	public static class Factory extends ResourceFactoryImpl {
		@Override
		public Resource createResource(URI uri) {
			return new ArxmlResource(uri);
		}
	}
}
