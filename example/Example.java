/*
 * Defines a small message hierarchy mapped to ASN.1 through annotations and runs it once through
 * encoding and decoding. Message holds the shared version field and lists, on its abstract kind
 * method, which designator OID belongs to which subclass, and Login and Logout each return their
 * own OID from kind. main fills a Login that holds a nested Client and encodes it with
 * ASN1Helper.encodeComplex. It prints the DER bytes as hex, then decodes them back through Message
 * and prints the recovered values.
 */
import java.math.BigInteger;
import java.util.BitSet;
import java.util.HexFormat;

import org.evdevia.login.asn1.annotations.ASN1Field;
import org.evdevia.login.asn1.annotations.ASN1Sequence;
import org.evdevia.login.asn1.annotations.ASN1Type;
import org.evdevia.login.asn1.annotations.ASN1TypeCase;
import org.evdevia.login.asn1.tools.ASN1Helper;
import org.ietf.jgss.Oid;

/**
 * A caller's code: a type-switched base class with two subclasses, encoded to DER and decoded again.
 */
public class Example {

	@ASN1Sequence
	public static abstract class Message {
		/**
		 * Order 1 puts version at the front of each subclass's fields, and the subclasses number
		 * their own fields from 2 on.
		 */
		@ASN1Field(type = ASN1Type.INTEGER, order = 1)
		private int version;

		// The designator OID is written first and picks the subclass on decoding.
		@ASN1TypeCase(oid = "1.3.6.1.4.1.99999.1", clazz = Login.class)
		@ASN1TypeCase(oid = "1.3.6.1.4.1.99999.2", clazz = Logout.class)
		public abstract Oid kind() throws Exception;

		public int getVersion() {
			return version;
		}

		public void setVersion(final int version) {
			this.version = version;
		}
	}

	@ASN1Sequence
	public static class Login extends Message {
		@ASN1Field(type = ASN1Type.OCTET_STRING, order = 2)
		private byte[] user;
		@ASN1Field(type = ASN1Type.BIT_STRING, order = 3)
		private BitSet flags;
		/**
		 * Encoded as a nested SEQUENCE built from Client's own annotated fields.
		 */
		@ASN1Field(type = ASN1Type.SEQUENCE, order = 4)
		private Client client;

		@Override
		public Oid kind() throws Exception {
			// Returns the same OID that the case on Message pairs with Login, so the value written
			// here leads decoding back to this class.
			return new Oid("1.3.6.1.4.1.99999.1");
		}

		public byte[] getUser() {
			return user;
		}

		public void setUser(final byte[] user) {
			this.user = user;
		}

		public BitSet getFlags() {
			return flags;
		}

		public void setFlags(final BitSet flags) {
			this.flags = flags;
		}

		public Client getClient() {
			return client;
		}

		public void setClient(final Client client) {
			this.client = client;
		}
	}

	@ASN1Sequence
	public static class Logout extends Message {
		@ASN1Field(type = ASN1Type.INTEGER, order = 2)
		private BigInteger session;

		@Override
		public Oid kind() throws Exception {
			return new Oid("1.3.6.1.4.1.99999.2");
		}

		public BigInteger getSession() {
			return session;
		}

		public void setSession(final BigInteger session) {
			this.session = session;
		}
	}

	@ASN1Sequence
	public static class Client {
		@ASN1Field(type = ASN1Type.OBJECT_IDENTIFIER, order = 1)
		private Oid platform;
		@ASN1Field(type = ASN1Type.INTEGER, order = 2)
		private long build;

		public Oid getPlatform() {
			return platform;
		}

		public void setPlatform(final Oid platform) {
			this.platform = platform;
		}

		public long getBuild() {
			return build;
		}

		public void setBuild(final long build) {
			this.build = build;
		}
	}

	public static void main(final String[] args) throws Exception {
		Client client = new Client();
		client.setPlatform(new Oid("1.2.840.113549"));
		client.setBuild(300);
		Login login = new Login();
		login.setVersion(2);
		login.setUser("alice".getBytes());
		BitSet flags = new BitSet();
		// Sets bits 0 and 3, which the BIT_STRING field carries through encoding.
		flags.set(0);
		flags.set(3);
		login.setFlags(flags);
		login.setClient(client);

		byte[] der = ASN1Helper.encodeComplex(login);
		System.out.println("DER: " + HexFormat.of().formatHex(der));

		// Decodes against the abstract Message. The designator, read first, decides that a Login
		// is built, and the cast below depends on that.
		Message decoded = ASN1Helper.decodeComplex(der, Message.class);
		Login back = (Login) decoded;
		System.out.println("Decoded " + decoded.getClass().getSimpleName() + ": version=" + back.getVersion()
				+ " user=" + new String(back.getUser()) + " flags=" + back.getFlags() + " platform="
				+ back.getClient().getPlatform() + " build=" + back.getClient().getBuild());
	}
}
