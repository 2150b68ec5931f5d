/*
 * Limits reads from a wrapped stream to a fixed byte count, so a decoder can read one
 * length-delimited element without running into the bytes after it. A negative size means no
 * limit. A read inside the limit that hits the end of the wrapped stream throws EOFException
 * instead of returning -1, while a read past the limit returns -1. close() only verifies that the
 * whole limit was consumed and does not close the wrapped stream, so nested instances can share
 * one underlying stream.
 */
package org.evdevia.login.asn1.streams;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ConfinedInputStream extends NoMarkInputStream {

	private final long size;
	private long consumed;

	public ConfinedInputStream(final InputStream in, final long size) {
		super(in);
		this.size = size;
		this.consumed = 0;
	}

	public static ConfinedInputStream wrap(final byte[] bytes) {
		return new ConfinedInputStream(new ByteArrayInputStream(bytes), bytes.length);
	}

	/**
	 * Capped at Integer.MAX_VALUE so the result fits the int length passed to read.
	 */
	protected int getRemaining() {
		if (size < 0)
			return Integer.MAX_VALUE;
		long ret = size - consumed;
		if (ret > Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		return (int) ret;
	}

	@Override
	public int read() throws IOException {
		if (size < 0 || consumed < size) {
			int ret = super.read();
			if (ret >= 0)
				consumed++;
			else
				throw new EOFException("Premature EOF in after [" + consumed + "] bytes consumed.");
			return ret;
		}
		return -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int rem = getRemaining();
		if (rem == 0)
			return -1;
		int ret = super.read(b, off, Math.min(len, rem));
		if (len > 0 && ret <= 0)
			throw new EOFException("Premature EOF after [" + consumed + "/" + size + "] bytes consumed.");
		if (ret > 0)
			consumed += ret;
		return ret;
	}

	@Override
	public int available() throws IOException {
		return Math.min(super.available(), getRemaining());
	}

	@Override
	public void close() throws IOException {
		if (size >= 0 && consumed < size) {
			throw new EOFException("Partial read with only [" + consumed + "/" + size + "] bytes consumed.");
		}
	}

	/**
	 * Returns the total number of bytes consumed from the stream up to now.
	 * 
	 * @return Total number of bytes consumed.
	 */
	public long getConsumed() {
		return consumed;
	}

}
