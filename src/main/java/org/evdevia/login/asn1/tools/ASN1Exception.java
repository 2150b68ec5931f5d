package org.evdevia.login.asn1.tools;

import java.io.IOException;

/**
 * Thrown for malformed ASN.1 input and for annotated classes that cannot be mapped.
 */
public class ASN1Exception extends IOException {

	/**
	 * As an IOException, mapping and format errors reach callers that catch only IOException.
	 */
	private static final long serialVersionUID = 1L;

	public ASN1Exception(final String message) {
		super(message);
	}

	public ASN1Exception(final String message, final Throwable cause) {
		super(message, cause);
	}
}
