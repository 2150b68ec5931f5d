package org.evdevia.login.asn1.annotations;

/**
 * The supported ASN.1 types with their DER universal tag byte; SEQUENCE carries the constructed
 * bit.
 */
public enum ASN1Type {
	/**
	 * SEQUENCE is universal tag 16 (0x10) plus the constructed bit 0x20.
	 */
	INTEGER(0x02), BIT_STRING(0x03), OCTET_STRING(0x04), NULL(0x05), OBJECT_IDENTIFIER(0x06), SEQUENCE(0x30);

	private final int tag;

	private ASN1Type(final int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}
}
