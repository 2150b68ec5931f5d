package org.evdevia.login.asn1.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through to the wrapped stream without support for mark and reset.
 */
public class NoMarkInputStream extends FilterInputStream {

	public NoMarkInputStream(final InputStream in) {
		super(in);
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void reset() throws IOException {
		throw new IOException("Mark and reset are not supported.");
	}
}
