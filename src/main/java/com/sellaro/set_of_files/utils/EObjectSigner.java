/*
 * Turns an EObject tree into a deterministic byte stream and hashes it with a caller-supplied
 * MessageDigest. digest resets the digest and feeds it the bytes from getBytes, which dispatches
 * through append into type-specific appenders that all write to the shared buffer os. Features are
 * visited in name order, cached per EClass in featuresMap, and map entries in key-byte order, so
 * the encoding does not depend on declaration or iteration order. Containments are encoded
 * recursively, while cross references and proxies contribute only their URI fragment. eq, compare,
 * toString and fromString work on the resulting byte arrays, and compare also orders map keys.
 */
package com.sellaro.set_of_files.utils;

import com.sellaro.set_of_files.internal.Activator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.FeatureMap;

/** This class implements a digester for {@link EObject EObjects}.
 * The signature is recursively computed by digesting <code>EStructural</code> values.
 * Containments are walked recursively down to the leaves of the tree to be digested, whereas
 * cross references are only recorded by their URI fragment and not walked down.
 * <p>
 *  A single {@link MessageDigest} is given to the constructor and used as the digesting engine for all subsequent
 *  calls to {@link #digest(EObject)}. Thus such an instance of this class must not be shared among
 *  several threads. Several instances can be created though and used simultaneously by different threads.
 *  </p>
 * */
@SuppressWarnings("unchecked")
public class EObjectSigner implements Comparator<byte[]> {

	/**
	 * Reset at the start of every digest call, so state from a previous signature never carries
	 * over.
	 */
	protected MessageDigest md;
	/**
	 * Receives every appended byte; getBytes saves and restores its content around each encoding,
	 * so a nested encoding can run while an outer one is in progress.
	 */
	protected ByteArrayOutputStream os;

	public EObjectSigner(MessageDigest md) {
		this.md = md;
		this.os = new ByteArrayOutputStream();
	}

	public MessageDigest getMessageDigest() {
		return md;
	}

	/**
	 * Returns the hash of getBytes(eObject), so objects with equal encodings get equal arrays.
	 */
	public byte[] digest(EObject eObject) {
		md.reset();
		md.update(getBytes(eObject));
		return md.digest();
	}

	public byte[] getBytes(Object value) {
		// Snapshot of whatever an enclosing call has written so far; the appendMap comparator
		// calls getBytes in the middle of an outer encoding.
		byte[] content = os.toByteArray();
		try {
			os.reset();
			append(value);
			return os.toByteArray();
		} finally {
			// Restores the snapshot even if append throws, so the outer encoding resumes with its
			// bytes intact.
			os.reset();
			try {
				os.write(content);
			} catch (IOException e) {
				Activator.logAsError(e);
			}
		}
	}

	/**
	 * Two nulls are equal, and a null and a non-null array never are; otherwise lengths must match
	 * and bytes are scanned from the last one down.
	 */
	public boolean eq(byte b1[], byte b2[]) {
		if (b1 == null) {
			if (b2 == null) {
				return true;
			} else {
				return false;
			}
		}
		if (b2 == null || b1.length != b2.length) {
			return false;
		}
		int i = b1.length;
		while (--i >= 0) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Orders null first, then by the first differing byte compared as a signed value, then the
	 * shorter prefix first; for example {0x7F} sorts after {0x80} because 0x80 is -128, and {1}
	 * sorts before {1, 0}.
	 */
	public int compare(byte b1[], byte b2[]) {
		if (b1 == null) {
			if (b2 == null) {
				return 0;
			} else {
				return -1;
			}
		}
		if (b2 == null) {
			return 1;
		}
		int i = 0;
		while ((i < b1.length) && (i < b2.length)) {
			if (b1[i] != b2[i]) {
				break;
			}
			i++;
		}
		if (i == b1.length) {
			if (i == b2.length) {
				return 0;
			} else {
				return -1;
			}
		} else {
			if (i == b2.length) {
				return 1;
			} else {
				return b1[i] - b2[i];
			}
		}
	}

	/**
	 * Writes two uppercase hex digits per byte, high nibble first: {0x0A, -1} becomes "0AFF".
	 */
	public String toString(byte b[]) {
		StringBuilder sb = new StringBuilder();
		for (byte n : b) {
			sb.append(hexChar((n >>> 4) & 15));
			sb.append(hexChar((n >>> 0) & 15));
		}
		return sb.toString();
	}

	protected char hexChar(int b) {
		if ((b >= 0) && (b <= 9))
			return (char) ('0' + b);
		else
			return (char) ('A' + b - 10);
	}

	/**
	 * Reads the string two characters at a time and accepts either case: "0aFF" gives {0x0A,
	 * 0xFF}. A character outside 0-9, a-f and A-F throws InvalidHexDigit.
	 */
	public byte[] fromString(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		int last = s.length() - 1;
		while (i < last) {
			int n = hexValue(s.charAt(i++));
			n <<= 4;
			n += hexValue(s.charAt(i++));
			out.write(n);
		}
		return out.toByteArray();
	}

	public class InvalidHexDigit extends RuntimeException {

		private static final long serialVersionUID = 2192916358946073438L;

		public InvalidHexDigit(String msg) {
			super(msg);
		}
	}

	protected int hexValue(char c) {
		if ((c >= '0') && (c <= '9'))
			return c - '0';
		if ((c >= 'a') && (c <= 'f'))
			return c - 'a' + 10;
		if ((c >= 'A') && (c <= 'F'))
			return c - 'A' + 10;
		throw new InvalidHexDigit("Invalid hex digit: " + c);
	}

	/**
	 * Dispatch order matters: Map.Entry is checked before Map, and EObject, String and the boxed
	 * numbers are checked before the Collection and Serializable fallbacks. Null becomes a single
	 * 0 byte.
	 */
	protected int append(Object value) {
		if (value == null) {
			return appendByte((byte) 0);
		} else if (value instanceof Map.Entry) {
			return appendMapEntry((Map.Entry<?, ?>) value);
		} else if (value instanceof Map) {
			return appendMap((Map<?, ?>) value);
		} else if (value instanceof FeatureMap.Entry) {
			return appendFeatureMapEntry((FeatureMap.Entry) value);
		} else if (value instanceof EObject) {
			return appendEObject((EObject) value);
		} else if (value instanceof String) {
			return appendString((String) value);
		} else if (value instanceof Boolean) {
			return appendBoolean((Boolean) value);
		} else if (value instanceof Byte) {
			return appendByte((Byte) value);
		} else if (value instanceof Character) {
			return appendChar((Character) value);
		} else if (value instanceof Short) {
			return appendShort((Short) value);
		} else if (value instanceof Integer) {
			return appendInteger((Integer) value);
		} else if (value instanceof Long) {
			return appendLong((Long) value);
		} else if (value instanceof Float) {
			return appendFloat((Float) value);
		} else if (value instanceof Double) {
			return appendDouble((Double) value);
		} else if (value instanceof BigDecimal) {
			// Uses the textual form, so 1.0 and 1.00 give different bytes.
			return appendString(((BigDecimal) value).toString());
		} else if (value instanceof BigInteger) {
			return appendBytes(((BigInteger) value).toByteArray());
		} else if (value instanceof Collection<?>) {
			return appendCollection((Collection<?>) value);
		} else if (value instanceof XMLGregorianCalendar) {
			return appendXMLGregorianCalendar((XMLGregorianCalendar) value);
		} else if (value instanceof Serializable) {
			// Other Serializable values are written as their Java serialization bytes; an
			// IOException here, or a type matched by no branch, ends in the RuntimeException
			// below.
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(out);
				oos.writeUnshared(value);
				oos.close();
				return appendBytes(out.toByteArray());
			} catch (IOException e) {
			}
		}
		throw new RuntimeException("Unsupported data type: " + value.getClass().getName());
	}

	protected int appendXMLGregorianCalendar(XMLGregorianCalendar value) {
		return append(value.toXMLFormat());
	}

	protected int appendFeatureMapEntry(FeatureMap.Entry entry) {
		append(entry.getEStructuralFeature().getName());
		return append(entry.getValue());
	}

	protected int appendCollection(Collection<?> c) {
		// The count is written bit-inverted before the elements: a size of 3 becomes the int -4,
		// which is the bytes FF FF FF FC.
		appendInteger(~c.size());
		for (Object data : c) {
			append(data);
		}
		return 0;
	}

	protected int appendMapEntry(Map.Entry<?, ?> me) {
		append(me.getKey());
		append(me.getValue());
		return 0;
	}

	protected int appendMap(Map<?, ?> c) {
		appendInteger(~c.size());
		List<Map.Entry<?, ?>> entries = new ArrayList<>(c.entrySet());
		// Entries are digested in the order of their keys' bytes, so equal maps give equal
		// signatures whatever their iteration order.
		Collections.sort(entries, new Comparator<Map.Entry<?, ?>>() {
			@Override
			public int compare(Map.Entry<?, ?> e1, Map.Entry<?, ?> e2) {
				// Each key is encoded through getBytes, which keeps the bytes already written for
				// the outer map.
				return EObjectSigner.this.compare(getBytes(e1.getKey()), getBytes(e2.getKey()));
			}
		});
		for (Map.Entry<?, ?> me : entries) {
			append(me);
		}
		return 0;
	}

	/**
	 * Writes the UTF-8 bytes with no length prefix; the platform default charset is used only if
	 * UTF-8 is reported unsupported.
	 */
	protected int appendString(String s) {
		try {
			return appendBytes(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return appendBytes(s.getBytes());
		}
	}

	protected int appendBoolean(boolean booleanValue) {
		// true becomes 0xFF and false becomes 0x00.
		return appendByte(booleanValue ? (byte) (0xFF) : (byte) 0x00);
	}

	/**
	 * A char is written as its two-byte UTF-16 code unit, high byte first.
	 */
	protected int appendChar(char c) {
		return (appendShort((short) c));
	}

	/**
	 * Raw IEEE bits are used, so 0.0 and -0.0, and distinct NaN bit patterns, encode differently.
	 */
	protected int appendFloat(float value) {
		return appendInteger(Float.floatToRawIntBits(value));
	}

	protected int appendDouble(double value) {
		return appendLong(Double.doubleToRawLongBits(value));
	}

	/**
	 * Numbers are big-endian throughout: the long 0x0102030405060708 is written as the bytes 01 02
	 * … 08, through two ints, four shorts and eight bytes.
	 */
	protected int appendLong(long value) {
		appendInteger((int) (0xFFFFFFFFL & (value >>> 32)));
		return appendInteger((int) (0xFFFFFFFF & value));
	}

	protected int appendInteger(int value) {
		appendShort((short) (0xFFFF & (value >>> 16)));
		return appendShort((short) (0xFFFF & value));
	}

	protected int appendShort(short shortValue) {
		appendByte((byte) (0xFF & (shortValue >>> 8)));
		return appendByte((byte) (0xFF & shortValue));
	}

	protected int appendByte(byte value) {
		os.write(value);
		return 0;
	}

	protected int appendBytes(byte[] bytes) {
		try {
			os.write(bytes);
		} catch (IOException e) {
			Activator.logAsError(e);
		}
		return 0;
	}

	/**
	 * A proxy is not resolved; only its URI fragment is written. For a resolved object, each set,
	 * non-derived feature writes its name and then its value, in name order; a set feature holding
	 * null writes a 0 byte after its name.
	 */
	protected int appendEObject(EObject eObject) {
		if (eObject.eIsProxy()) {
			appendString(EcoreUtil.getURI(eObject).fragment());
		} else {
			for (EStructuralFeature feature : getFeatures(eObject.eClass())) {
				if (eIsSet(eObject, feature)) {
					appendString(feature.getName());
					Object value = eGet(eObject, feature);
					if (value == null) {
						append(null);
						continue;
					}
					if (feature instanceof EAttribute) {
						appendAttribute((EAttribute) feature, value);
					} else if (feature instanceof EReference) {
						EReference ref = (EReference) feature;
						if (ref.isContainment()) {
							appendContainment(ref, value);
						} else {
							appendNonContainment(ref, value);
						}
					}
				}
			}
		}
		return 0;
	}

	protected int appendAttribute(EAttribute feature, Object value) {
		return append(value);
	}

	/**
	 * Containment values go through append, so contained EObjects are encoded recursively.
	 */
	protected int appendContainment(EReference ref, Object value) {
		return append(value);
	}

	/**
	 * Cross references write only the target's URI fragment and never the target's features; a
	 * list writes its inverted count, then one fragment per element.
	 */
	protected int appendNonContainment(EReference ref, Object value) {
		if (value instanceof EObject) {
			appendString(EcoreUtil.getURI((EObject) value).fragment());
		} else if (value instanceof Collection<?>) {
			Collection<?> c = (Collection<?>) value;
			appendInteger(~c.size());
			for (Object data : c) {
				if (data instanceof EObject) {
					appendString(EcoreUtil.getURI((EObject) data).fragment());
				} else {
					append(data);
				}
			}
		}
		return 0;
	}

	/**
	 * Derived features are never encoded, even when set.
	 */
	protected boolean eIsSet(EObject eObject, EStructuralFeature feature) {
		if (feature.isDerived()) {
			return false;
		}
		if (eObject.eIsSet(feature)) {
			return true;
		}
		return false;
	}

	protected Object eGet(EObject eObject, EStructuralFeature feature) {
		return eObject.eGet(feature);
	}

	/**
	 * Builds the sorted list once per EClass and reuses it from featuresMap; sorting by name makes
	 * the order independent of where a feature is declared in the class hierarchy.
	 */
	protected List<EStructuralFeature> getFeatures(EClass cls) {
		List<EStructuralFeature> r = featuresMap.get(cls);
		if (r == null) {
			featuresMap.put(cls, r = new ArrayList<EStructuralFeature>());
			r.addAll(getEAllStructuralFeatures(cls));
			Collections.sort(r, new Comparator<EStructuralFeature>() {
				@Override
				public int compare(EStructuralFeature f1, EStructuralFeature f2) {
					return f1.getName().compareTo(f2.getName());
				}
			});
			((ArrayList<EStructuralFeature>) r).trimToSize();
		}
		return r;
	}

	protected List<EStructuralFeature> getEAllStructuralFeatures(EClass cls) {
		return cls.getEAllStructuralFeatures();
	}

	/**
	 * Initialized when the instance is created, before the constructor body runs; like os, it is
	 * per-instance, unsynchronized state.
	 */
	protected Map<EClass, List<EStructuralFeature>> featuresMap = new HashMap<>();

}
