/*
 * Reads and writes a DER-style subset of ASN.1: single-byte tags, definite lengths, and OCTET
 * STRING, INTEGER, BIT STRING, OBJECT IDENTIFIER, NULL and SEQUENCE values. Sequences map to
 * classes annotated ASN1Sequence, whose ASN1Field fields are visited in ascending order and
 * accessed through JavaBean getters and setters. An optional ASN1TypeSwitch method supplies a
 * designator that is written as the first sequence element; when reading, that element picks the
 * concrete subclass to instantiate. Decoding nests one ConfinedInputStream per sequence so each
 * element stays inside its declared length, and encoding buffers each sequence's content to learn
 * its length before writing the header.
 */
package org.evdevia.login.asn1.tools;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.BitSet;
import java.util.SortedMap;
import java.util.TreeMap;

import org.evdevia.login.asn1.annotations.ASN1Field;
import org.evdevia.login.asn1.annotations.ASN1Sequence;
import org.evdevia.login.asn1.annotations.ASN1Type;
import org.evdevia.login.asn1.annotations.ASN1TypeCase;
import org.evdevia.login.asn1.annotations.ASN1TypeSwitch;
import org.evdevia.login.asn1.streams.ConfinedInputStream;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ASN1Helper {
	private static final Logger log = LoggerFactory.getLogger(ASN1Helper.class);

	/**
	 * Writes a DER definite length: the short form for values below 128, otherwise 0x80 plus the
	 * count of significant big-endian bytes. Example: 300 gives 0x82 0x01 0x2C, and 128 gives 0x81
	 * 0x80.
	 */
	public static void writeLength(final OutputStream os, final int len) throws IOException {
		if (len < 0)
			throw new IllegalArgumentException("Negative length for ASN.1");
		if (len < 0x80) {
			os.write(len);
		} else {
			// long form: 0x80 | number of length bytes, followed by the big-endian length
			byte[] tmp = new byte[5];
			// Bytes 1 to 4 hold the length big-endian; each branch below puts the prefix byte just
			// before the first non-zero byte and writes from there.
			tmp[1] = (byte) (len >>> 24);
			tmp[2] = (byte) (len >>> 16);
			tmp[3] = (byte) (len >>> 8);
			tmp[4] = (byte) len;
			if (tmp[1] != 0) {
				tmp[0] = (byte) 0x84;
				os.write(tmp);
			} else if (tmp[2] != 0) {
				tmp[1] = (byte) 0x83;
				os.write(tmp, 1, 4);
			} else if (tmp[3] != 0) {
				tmp[2] = (byte) 0x82;
				os.write(tmp, 2, 3);
			} else {
				tmp[3] = (byte) 0x81;
				os.write(tmp, 3, 2);
			}
		}
	}

	/**
	 * Inverse of writeLength. The indefinite form 0x80 and forms with more than four length bytes
	 * are rejected. Example: 0x82 0x01 0x2C accumulates 0x01, then 0x012C, and returns 300.
	 */
	public static int readLength(final InputStream is) throws IOException {
		int b1 = is.read();
		if (b1 < 0)
			throw new EOFException("EOF in first ASN.1 length byte.");
		if (b1 < 0x80)
			return b1;
		else {
			int n = b1 & 0x7f;
			if (n < 1 || n > 4) {
				throw new ASN1Exception("Extendeg length byte [" + b1 + "] is not in the range [0x81,0x84].");
			}
			int ret = 0;
			while (--n >= 0) {
				int b = is.read();
				if (b < 0)
					throw new EOFException("EOF in followup ASN.1 length byte.");
				ret = ret << 8 | b;
			}
			// With four length bytes, a leading byte of 0x80 or more sets the sign bit, so lengths
			// above Integer.MAX_VALUE end up here.
			if (ret < 0)
				throw new ASN1Exception("ASN.1 length [" + Integer.toUnsignedString(ret) + "] exceeds the supported range.");
			return ret;
		}
	}

	/**
	 * Tags are read as a single byte, so only single-byte tag forms can be matched.
	 */
	protected static void readExpectedTag(final InputStream is, final ASN1Type type) throws IOException {
		int rtag = is.read();
		if (rtag != type.getTag())
			throw new ASN1Exception("Read tag [" + rtag + "] is not the expected tag [" + type + "].");
	}

	/**
	 * Collects exactly len bytes in chunks of at most 8192, so a large declared length does not
	 * allocate a huge buffer before the data arrives; len 0 yields an empty array.
	 */
	private static byte[] readContent(final InputStream is, final int len) throws IOException {
		int chunk = Math.min(len, 8192);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int rem = len;
		while (rem > 0) {
			int n = is.read(buf, 0, Math.min(rem, buf.length));
			if (n < 0)
				throw new EOFException("EOF after [" + (len - rem) + "/" + len + "] ASN.1 content bytes.");
			bos.write(buf, 0, n);
			rem -= n;
		}
		return bos.toByteArray();
	}

	protected static byte[] readBytes(final InputStream is, final ASN1Type type) throws IOException {
		readExpectedTag(is, type);
		int len = readLength(is);
		return readContent(is, len);
	}

	protected static void writeBytes(final OutputStream os, final ASN1Type type, final byte[] bytes)
			throws IOException {
		os.write(type.getTag());
		writeLength(os, bytes.length);
		os.write(bytes);
	}

	public static byte[] readOctetString(final InputStream is) throws IOException {
		return readBytes(is, ASN1Type.OCTET_STRING);
	}

	public static void writeOctetString(final OutputStream os, final byte[] bytes) throws IOException {
		writeBytes(os, ASN1Type.OCTET_STRING, bytes);
	}

	/**
	 * Returns the raw content bytes after the unused-bits count; a non-zero count is only logged,
	 * so its padding bits stay in the last byte.
	 */
	public static byte[] readBitStringBytes(final InputStream is) throws IOException {
		readExpectedTag(is, ASN1Type.BIT_STRING);
		int len = readLength(is);
		// The length includes the unused-bits byte, so it must be at least 1.
		if (len <= 0)
			throw new ASN1Exception("Zero length in BIT STRING.");
		int unused = is.read();
		if (unused < 0)
			throw new EOFException("EOF in BIT STRING unused bit count.");
		if (unused != 0)
			log.warn("Ignoring unused bit count [{}] in BIT STRING.", unused);
		return readContent(is, len - 1);
	}

	public static void writeBitStringBytes(final OutputStream os, final byte[] bytes) throws IOException {
		os.write(ASN1Type.BIT_STRING.getTag());
		writeLength(os, bytes.length + 1);
		os.write(0);
		os.write(bytes);
	}

	/**
	 * Decodes bits most significant first. Example: length 2, unused 3 and content 0xA0 give nbits
	 * 5, with bits 0 and 2 set.
	 */
	public static BitSet readBitString(final InputStream is) throws IOException {
		readExpectedTag(is, ASN1Type.BIT_STRING);
		int len = readLength(is);
		if (len <= 0)
			throw new ASN1Exception("Zero length in BIT STRING.");
		int unused = is.read();
		if (unused < 0 || unused > 7)
			throw new ASN1Exception("Invalid unused bits [" + unused + "] in BIT STRING.");
		byte[] bytes = readContent(is, len - 1);
		int nbits = (len - 1) * 8 - unused;
		// Reachable only when the content is empty and unused is non-zero; for example, length 1
		// with unused 3 gives -3.
		if (nbits < 0)
			throw new ASN1Exception("Invalid unused bits [" + unused + "] for empty BIT STRING.");
		BitSet ret = new BitSet(nbits);
		// BitSet keeps no trailing clear bits, so the decoded length() can be smaller than nbits.
		for (int i = 0; i < nbits; ++i) {
			ret.set(i, (bytes[i / 8] & (1 << (7 - (i & 0x7)))) != 0);
		}
		return ret;
	}

	/**
	 * The written bit length is bs.length(), the highest set bit plus one, so trailing clear bits
	 * are dropped. Example: bits {0, 2} give length 3, one byte 0xA0 and 5 unused bits; an empty
	 * set writes length 1 and unused 0.
	 */
	public static void writeBitString(final OutputStream os, final BitSet bs) throws IOException {
		os.write(ASN1Type.BIT_STRING.getTag());
		byte[] bytes = new byte[(bs.length() + 7) / 8];
		for (int i = 0; i < bs.length(); i++) {
			if (bs.get(i)) {
				bytes[i / 8] |= 1 << (7 - (i & 0x7));
			}
		}
		writeLength(os, bytes.length + 1);
		os.write(bytes.length * 8 - bs.length());
		os.write(bytes);
	}

	/**
	 * The content is read as big-endian two's complement.
	 */
	public static BigInteger readInteger(final InputStream is) throws IOException {
		return new BigInteger(readBytes(is, ASN1Type.INTEGER));
	}

	/**
	 * toByteArray gives the minimal two's-complement form; for example, 128 becomes 0x00 0x80 so
	 * it stays positive.
	 */
	public static void writeInteger(final OutputStream os, final BigInteger i) throws IOException {
		writeBytes(os, ASN1Type.INTEGER, i.toByteArray());
	}

	/**
	 * The JGSS Oid constructor parses the whole DER encoding, tag and length included, so no
	 * readExpectedTag call precedes it.
	 */
	public static Oid readOid(final InputStream is) throws IOException {
		try {
			return new Oid(is);
		} catch (GSSException e) {
			throw new ASN1Exception("Invalid OBJECT IDENTIFIER", e);
		}
	}

	/**
	 * getDER returns the complete encoding, including tag and length.
	 */
	public static void writeOid(final OutputStream os, final Oid oid) throws IOException {
		try {
			os.write(oid.getDER());
		} catch (GSSException e) {
			throw new ASN1Exception("Invalid Oid instance given for OBJECT IDENTIFIER", e);
		}
	}

	/**
	 * Checks that the single length byte is 0. Returns Void so readObject can return it as the
	 * value of any NULL field.
	 */
	public static Void readNull(final InputStream is) throws IOException {
		readExpectedTag(is, ASN1Type.NULL);
		int c = is.read();
		if (c != 0) {
			throw new ASN1Exception("Invalid content byte [" + c + "] for NULL");
		}
		return null;
	}

	public static void writeNull(final OutputStream os) throws IOException {
		os.write(ASN1Type.NULL.getTag());
		os.write(0);
	}

	/**
	 * Collects ASN1Field fields from cls and each of its superclasses, keyed by order. The
	 * ASN1Sequence marker must be on cls itself, because that annotation is not inherited. If two
	 * fields share an order, the one found last, highest in the hierarchy, is kept.
	 */
	protected static SortedMap<Integer, Field> getASN1Fields(Class<?> cls) throws ASN1Exception {
		if (cls.getAnnotation(ASN1Sequence.class) == null)
			throw new ASN1Exception("Object of type [" + cls + "] is no ASN.1 sequence.");
		SortedMap<Integer, Field> fields = new TreeMap<>();
		while (cls != null && cls != Object.class) {
			for (final Field f : cls.getDeclaredFields()) {
				ASN1Field asn1Field = f.getAnnotation(ASN1Field.class);
				if (asn1Field != null) {
					fields.put(asn1Field.order(), f);
				}
			}
			cls = cls.getSuperclass();
		}
		return fields;
	}

	/**
	 * Searches cls and then its superclasses for a method annotated ASN1TypeSwitch, returning the
	 * first one found or null if there is none; within one class the order of getDeclaredMethods
	 * is unspecified.
	 */
	protected static Method getASN1TypeSwitch(Class<?> cls) throws ASN1Exception {
		if (cls.getAnnotation(ASN1Sequence.class) == null)
			throw new ASN1Exception("Object of type [" + cls + "] is no ASN.1 sequence.");
		while (cls != null && cls != Object.class) {
			for (final Method m : cls.getDeclaredMethods()) {
				if (m.getAnnotation(ASN1TypeSwitch.class) != null) {
					return m;
				}
			}
			cls = cls.getSuperclass();
		}
		return null;
	}

	/**
	 * Maps an ASN.1 type plus a target Java class to the matching reader. int and long targets use
	 * exact conversion, so an INTEGER out of range throws ArithmeticException. NULL ignores cls,
	 * and SEQUENCE recurses into readComplex.
	 */
	public static Object readObject(final InputStream is, final ASN1Type type, final Class<?> cls) throws IOException {
		switch (type) {
		case OCTET_STRING:
			if (byte[].class == cls)
				return readOctetString(is);
			throw new IllegalArgumentException("Unsupported type [" + cls + "] for ASN.1 OCTET STRING.");
		case INTEGER:
			if (BigInteger.class == cls)
				return readInteger(is);
			if (int.class == cls || Integer.class == cls) {
				return readInteger(is).intValueExact();
			}
			if (long.class == cls || Long.class == cls) {
				return readInteger(is).longValueExact();
			}
			throw new IllegalArgumentException("Unsupported type [" + cls + "] for ASN.1 INTEGER.");
		case BIT_STRING:
			if (BitSet.class == cls)
				return readBitString(is);
			if (byte[].class == cls)
				return readBitStringBytes(is);
			throw new IllegalArgumentException("Unsupported type [" + cls + "] for ASN.1 BIT STRING.");
		case OBJECT_IDENTIFIER:
			if (Oid.class == cls)
				return readOid(is);
			throw new IllegalArgumentException("Unsupported type [" + cls + "] for ASN.1 OBJECT IDENTIFIER.");
		case NULL:
			return readNull(is);
		case SEQUENCE:
			return readComplex(is, cls);
		default:
			throw new ASN1Exception("Reading objects of type [" + type + "] is not supported.");
		}
	}

	/**
	 * Reads one value and stores it through the bean setter, so each annotated field needs a
	 * matching getter and setter; otherwise PropertyDescriptor throws IntrospectionException,
	 * which is reported as ASN1Exception.
	 */
	public static void readField(final InputStream is, final Object x, final Field f) throws IOException {
		ASN1Field asn1Field = f.getAnnotation(ASN1Field.class);
		if (log.isDebugEnabled())
			log.info("Reading field [{}]", f);
		try {
			PropertyDescriptor pd = new PropertyDescriptor(f.getName(), f.getDeclaringClass());
			Object value = readObject(is, asn1Field.type(), f.getType());
			pd.getWriteMethod().invoke(x, value);
		} catch (IntrospectionException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			throw new ASN1Exception("Reflection error writing field [" + f + "]", e);
		}
	}

	/**
	 * Decodes one SEQUENCE into a new instance of cls, or of the subclass its type switch chooses.
	 * Fields are read in ascending order from a stream confined to the sequence length; closing
	 * that stream throws EOFException if any content byte is left unread.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T readComplex(final InputStream is, final Class<T> cls) throws IOException {
		// Looked up before reading, so a class without the ASN1Sequence marker fails without
		// consuming input.
		Method typeSwitch = getASN1TypeSwitch(cls);
		readExpectedTag(is, ASN1Type.SEQUENCE);
		int len = readLength(is);
		try (ConfinedInputStream cis = new ConfinedInputStream(is, len)) {
			Class<? extends T> subCls;
			if (typeSwitch != null) {
				// the first element of the sequence selects the concrete subclass
				ASN1TypeSwitch ts = typeSwitch.getAnnotation(ASN1TypeSwitch.class);
				String designator;
				int intDesignator;
				// A type case matches only if both keys are equal. Example: an OID switch reads
				// its designator as a string and sets intDesignator to Integer.MIN_VALUE, matching
				// cases whose value keeps its default; an int switch leaves designator empty,
				// matching cases with the default oid.
				if (typeSwitch.getReturnType() == Oid.class) {
					designator = readOid(cis).toString();
					intDesignator = Integer.MIN_VALUE;
				} else {
					intDesignator = readInteger(cis).intValueExact();
					designator = "";
				}
				subCls = null;
				for (final ASN1TypeCase tc : ts.value()) {
					if (designator.equals(tc.oid()) && intDesignator == tc.value()) {
						subCls = (Class<? extends T>) tc.clazz();
						break;
					}
				}
				// The designator is consumed here and is not stored in any field.
				if (subCls == null) {
					throw new ASN1Exception(
							"No subclass for type switch value [" + designator + "] of class [" + cls + "]");
				}
			} else {
				subCls = cls;
			}
			T x;
			try {
				// The chosen class needs an accessible no-argument constructor.
				x = subCls.getDeclaredConstructor().newInstance();
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException | SecurityException e) {
				throw new ASN1Exception("Reflection error instantiating [" + subCls + "]", e);
			}
			// Fields come from the chosen subclass, which must carry ASN1Sequence itself.
			SortedMap<Integer, Field> fields = getASN1Fields(subCls);
			for (final Field f : fields.values()) {
				readField(cis, x, f);
			}
			return x;
		}
	}

	/**
	 * Closing the wrapper checks that every byte of encoded was consumed, so trailing data after
	 * the sequence raises EOFException.
	 */
	public static <T> T decodeComplex(final byte[] encoded, final Class<T> cls) throws IOException {
		try (InputStream is = ConfinedInputStream.wrap(encoded);) {
			return readComplex(is, cls);
		}
	}

	/**
	 * Inverse of readObject, choosing the writer by the runtime class of x. A null x is accepted
	 * only for NULL; for other types it fails with a null class in the message. Integer and Long
	 * values are widened to BigInteger.
	 */
	public static void writeObject(final OutputStream os, final ASN1Type type, final Object x) throws IOException {
		Class<?> cls = x == null ? null : x.getClass();
		switch (type) {
		case OCTET_STRING:
			if (byte[].class == cls) {
				writeOctetString(os, (byte[]) x);
				return;
			}
			throw new IllegalArgumentException("Unsupported type [" + cls + "] for ASN.1 OCTET STRING.");
		case INTEGER:
			if (BigInteger.class == cls) {
				writeInteger(os, (BigInteger) x);
				return;
			}
			if (int.class == cls || Integer.class == cls) {
				writeInteger(os, BigInteger.valueOf((Integer) x));
				return;
			}
			if (long.class == cls || Long.class == cls) {
				writeInteger(os, BigInteger.valueOf((Long) x));
				return;
			}
			throw new IllegalArgumentException("Unsupported type [" + cls + "] for ASN.1 INTEGER.");
		case BIT_STRING:
			if (BitSet.class == cls) {
				writeBitString(os, (BitSet) x);
				return;
			}
			if (byte[].class == cls) {
				writeBitStringBytes(os, (byte[]) x);
				return;
			}
			throw new IllegalArgumentException("Unsupported type [" + cls + "] for ASN.1 BIT STRING.");
		case OBJECT_IDENTIFIER:
			if (Oid.class == cls) {
				writeOid(os, (Oid) x);
				return;
			}
			throw new IllegalArgumentException("Unsupported type [" + cls + "] for ASN.1 OBJECT IDENTIFIER.");
		case NULL:
			if (x == null) {
				writeNull(os);
				return;
			}
			throw new IllegalArgumentException("Unsupported type [" + cls + "] for ASN.1 NULL.");
		case SEQUENCE:
			writeComplex(os, x);
			return;
		default:
			throw new ASN1Exception("Writing objects of type [" + type + "] is not supported.");
		}
	}

	/**
	 * Reads the value through the bean getter and writes it with the field's declared ASN.1 type.
	 */
	public static void writeField(final OutputStream os, final Object x, final Field f) throws IOException {
		if (log.isDebugEnabled())
			log.info("Writing field [{}]", f);
		ASN1Field asn1Field = f.getAnnotation(ASN1Field.class);
		try {
			PropertyDescriptor pd = new PropertyDescriptor(f.getName(), f.getDeclaringClass());
			Object v = pd.getReadMethod().invoke(x);
			writeObject(os, asn1Field.type(), v);
		} catch (IntrospectionException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			throw new ASN1Exception("Reflection error reading field [" + f + "]", e);
		}
	}

	/**
	 * The content is buffered first because the SEQUENCE header needs its length. The type switch
	 * designator, an Oid or an Integer depending on the method's return type, goes first, then the
	 * fields in ascending order, mirroring readComplex.
	 */
	public static void writeComplex(final OutputStream os, final Object x) throws IOException {
		SortedMap<Integer, Field> fields = getASN1Fields(x.getClass());
		Method typeSwitch = getASN1TypeSwitch(x.getClass());
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
			if (typeSwitch != null) {
				try {
					Object designator = typeSwitch.invoke(x);
					if (typeSwitch.getReturnType() == Oid.class) {
						writeOid(bos, (Oid) designator);
					} else {
						// A non-Oid designator must be an Integer; any other value fails the cast
						// with ClassCastException.
						writeInteger(bos, BigInteger.valueOf((Integer) designator));
					}
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					throw new ASN1Exception("Reflection error invoking type switch [" + typeSwitch + "]", e);
				}
			}
			for (final Field f : fields.values()) {
				writeField(bos, x, f);
			}
			writeBytes(os, ASN1Type.SEQUENCE, bos.toByteArray());
		}
	}

	/**
	 * Encodes x as one complete SEQUENCE into a fresh byte array; decodeComplex reverses this.
	 */
	public static byte[] encodeComplex(final Object x) throws IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);) {
			writeComplex(bos, x);
			return bos.toByteArray();
		}
	}
}
