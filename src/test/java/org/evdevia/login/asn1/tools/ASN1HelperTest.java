/*
 * Tests ASN1Helper against fixed DER byte strings, both for annotated classes encoded and decoded
 * whole and for single elements, lengths, bit strings and NULL. The nested classes model inherited
 * and nested sequences, designator switches on an OID and on an Integer, and a class without the
 * sequence annotation. Failures are told apart by exception type.
 */
package org.evdevia.login.asn1.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.BitSet;
import java.util.HexFormat;

import org.evdevia.login.asn1.annotations.ASN1Field;
import org.evdevia.login.asn1.annotations.ASN1Sequence;
import org.evdevia.login.asn1.annotations.ASN1Type;
import org.evdevia.login.asn1.annotations.ASN1TypeCase;
import org.evdevia.login.asn1.annotations.ASN1TypeSwitch;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

class ASN1HelperTest {

	@ASN1Sequence
	public static class Base {
		@ASN1Field(type = ASN1Type.INTEGER, order = 1)
		private int id;

		public int getId() {
			return id;
		}

		public void setId(final int id) {
			this.id = id;
		}
	}

	@ASN1Sequence
	public static class Sub extends Base {
		/**
		 * This field is order 3 although it is declared first. The expected bytes in SUB place
		 * data after inner, so encoding follows the order values and not the declaration order.
		 */
		@ASN1Field(type = ASN1Type.OCTET_STRING, order = 3)
		private byte[] data;
		@ASN1Field(type = ASN1Type.SEQUENCE, order = 2)
		private Base inner;

		public byte[] getData() {
			return data;
		}

		public void setData(final byte[] data) {
			this.data = data;
		}

		public Base getInner() {
			return inner;
		}

		public void setInner(final Base inner) {
			this.inner = inner;
		}
	}

	@ASN1Sequence
	public static class OidSwitched {
		@ASN1TypeSwitch({ @ASN1TypeCase(oid = "1.2.3", clazz = OidCase.class) })
		public Oid kind() throws GSSException {
			return new Oid("1.2.3");
		}
	}

	@ASN1Sequence
	public static class OidCase extends OidSwitched {
	}

	@ASN1Sequence
	public static class IntSwitched extends Base {
		@ASN1TypeSwitch({ @ASN1TypeCase(value = 7, clazz = IntCase.class) })
		public Integer kind() {
			return 7;
		}
	}

	@ASN1Sequence
	public static class IntCase extends IntSwitched {
	}

	public static class NoSequence {
	}

	private static byte[] hex(final String s) {
		return HexFormat.of().parseHex(s);
	}

	/**
	 * A SEQUENCE of 12 bytes: INTEGER 5 from Base, then a nested SEQUENCE holding INTEGER 2, then
	 * an OCTET STRING with the two bytes of "hi".
	 */
	private static final byte[] SUB = hex("300c020105300302010204026869");

	private static Sub sub() {
		Base inner = new Base();
		inner.setId(2);
		Sub x = new Sub();
		x.setId(5);
		x.setInner(inner);
		x.setData("hi".getBytes());
		return x;
	}

	@Test
	void encodeComplexWritesFieldsInOrderWithSuperclassAndNestedSequence() throws IOException {
		assertArrayEquals(SUB, ASN1Helper.encodeComplex(sub()));
	}

	@Test
	void decodeComplexSetsValuesThroughSetters() throws IOException {
		Sub x = ASN1Helper.decodeComplex(SUB, Sub.class);
		assertEquals(5, x.getId());
		assertEquals(2, x.getInner().getId());
		assertArrayEquals("hi".getBytes(), x.getData());
	}

	@Test
	void typeSwitchWritesDesignatorFirstAndPicksSubclass() throws IOException {
		byte[] oid = ASN1Helper.encodeComplex(new OidCase());
		// Only the designator OID 1.2.3 appears, since OidCase adds no fields; the byte 2a encodes
		// the first two arcs as 40 times 1 plus 2.
		assertArrayEquals(hex("300406022a03"), oid);
		assertInstanceOf(OidCase.class, ASN1Helper.decodeComplex(oid, OidSwitched.class));

		IntCase x = new IntCase();
		x.setId(9);
		byte[] integer = ASN1Helper.encodeComplex(x);
		// INTEGER 7, the designator, comes before INTEGER 9, the inherited id of order 1.
		assertArrayEquals(hex("3006020107020109"), integer);
		IntSwitched back = ASN1Helper.decodeComplex(integer, IntSwitched.class);
		assertInstanceOf(IntCase.class, back);
		assertEquals(9, back.getId());
	}

	@Test
	void lengthsUseShortAndLongForms() throws IOException {
		// Worked case: 300 is 0x012c, so it takes the long form 82 followed by two length bytes.
		// 127 is the largest value that fits the short form.
		int[] lens = { 127, 128, 300, 0x10000, 0x1000000 };
		String[] ders = { "7f", "8180", "82012c", "83010000", "8401000000" };
		for (int i = 0; i < lens.length; i++) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ASN1Helper.writeLength(os, lens[i]);
			assertArrayEquals(hex(ders[i]), os.toByteArray());
			assertEquals(lens[i], ASN1Helper.readLength(new ByteArrayInputStream(hex(ders[i]))));
		}
	}

	@Test
	void singleElementsRoundTripThroughDispatch() throws IOException, GSSException {
		BitSet bits = new BitSet();
		bits.set(0);
		bits.set(9);
		// 128 needs a leading zero byte so its top bit is not read as a sign, and -129 is two's
		// complement ff7f. Bits 0 and 9 span two bytes, leaving 6 of 16 bits unused, with bit 0 as
		// the high bit of the first byte. 840 splits into base-128 digits 6 and 72, giving 86 48.
		Object[][] cases = { { ASN1Type.OCTET_STRING, "ab".getBytes(), "04026162" },
				{ ASN1Type.INTEGER, BigInteger.valueOf(128), "02020080" },
				{ ASN1Type.INTEGER, -129L, "0202ff7f" },
				{ ASN1Type.BIT_STRING, bits, "0303068040" },
				{ ASN1Type.BIT_STRING, new byte[] { (byte) 0xa5 }, "030200a5" },
				{ ASN1Type.OBJECT_IDENTIFIER, new Oid("1.2.840"), "06032a8648" },
				{ ASN1Type.NULL, null, "0500" } };
		for (Object[] c : cases) {
			ASN1Type type = (ASN1Type) c[0];
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ASN1Helper.writeObject(os, type, c[1]);
			assertArrayEquals(hex((String) c[2]), os.toByteArray(), type.toString());
			// The value's own class picks the decoded Java type, and the null NULL value is read
			// back with Void.class.
			Class<?> cls = c[1] == null ? Void.class : c[1].getClass();
			Object back = ASN1Helper.readObject(new ByteArrayInputStream(os.toByteArray()), type, cls);
			if (c[1] instanceof byte[])
				assertArrayEquals((byte[]) c[1], (byte[]) back);
			else
				assertEquals(c[1], back);
		}
		// The unused-bit count trims the last byte: 4 unused bits of 0xff leave bits 0 to 3.
		BitSet read = ASN1Helper.readBitString(new ByteArrayInputStream(hex("030204ff")));
		assertEquals(BitSet.valueOf(new long[] { 0xf }), read);
	}

	@Test
	void decodeRejectsTrailingAndTruncatedInput() {
		// A complete SEQUENCE followed by two stray bytes fails, and so does one that declares
		// three content bytes but holds only two.
		assertThrows(EOFException.class, () -> ASN1Helper.decodeComplex(hex("30030201050000"), Base.class));
		assertThrows(EOFException.class, () -> ASN1Helper.decodeComplex(hex("30030201"), Base.class));
	}

	@Test
	void malformedInputAndClassesThrowASN1Exception() {
		// Designator INTEGER 8 matches no case, since only 7 maps to IntCase.
		assertThrows(ASN1Exception.class, () -> ASN1Helper.decodeComplex(hex("3006020108020109"), IntSwitched.class));
		// OID 1.2.4 instead of the 1.2.3 that OidCase declares.
		assertThrows(ASN1Exception.class, () -> ASN1Helper.decodeComplex(hex("300406022a04"), OidSwitched.class));
		assertThrows(ASN1Exception.class, () -> ASN1Helper.encodeComplex(new NoSequence()));
		assertThrows(ASN1Exception.class, () -> ASN1Helper.decodeComplex(hex("3100"), NoSequence.class));
		// Base is mappable, so this refusal comes from tag 0x31 where the SEQUENCE tag 0x30 is
		// expected.
		assertThrows(ASN1Exception.class, () -> ASN1Helper.decodeComplex(hex("3100"), Base.class));
		// 80 is the indefinite form and 85 asks for five length bytes. 84 80 00 00 00 is 2^31, one
		// above the int range.
		for (String len : new String[] { "80", "85", "8480000000" })
			assertThrows(ASN1Exception.class, () -> ASN1Helper.readLength(new ByteArrayInputStream(hex(len))));
		// NULL must have zero length, but here it declares one.
		assertThrows(ASN1Exception.class, () -> ASN1Helper.readNull(new ByteArrayInputStream(hex("050100"))));
		// An empty BIT STRING has no unused-bit count, and a count of 8 is outside the 0 to 7 that
		// one byte allows.
		for (String bits : new String[] { "0300", "03020800" }) {
			assertThrows(ASN1Exception.class, () -> ASN1Helper.readBitString(new ByteArrayInputStream(hex(bits))));
		}
		assertThrows(ASN1Exception.class, () -> ASN1Helper.readBitStringBytes(new ByteArrayInputStream(hex("0300"))));
	}

	@Test
	void unsupportedJavaTypesAreRejected() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Unsupported Java types raise IllegalArgumentException rather than ASN1Exception, on
		// writing and on reading alike.
		assertThrows(IllegalArgumentException.class, () -> ASN1Helper.writeObject(os, ASN1Type.INTEGER, "1"));
		assertThrows(IllegalArgumentException.class,
				() -> ASN1Helper.readObject(new ByteArrayInputStream(hex("0500")), ASN1Type.OBJECT_IDENTIFIER, String.class));
	}
}
