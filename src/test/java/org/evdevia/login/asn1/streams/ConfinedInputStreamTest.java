/*
 * Checks how a byte-limited wrapper reads, ends and closes.
 */
package org.evdevia.login.asn1.streams;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class ConfinedInputStreamTest {

	@Test
	void readsStopAtDeclaredSizeAndCloseRefusesUnreadContent() throws IOException {
		ConfinedInputStream cis = new ConfinedInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 }), 3);
		assertEquals(1, cis.read());
		// With two of the three confined bytes unread, close throws EOFException. The close at the
		// end succeeds once all three are consumed.
		assertThrows(EOFException.class, cis::close);
		byte[] buf = new byte[4];
		// Requests four bytes but receives two, the rest of the limit of three.
		assertEquals(2, cis.read(buf, 0, 4));
		assertArrayEquals(new byte[] { 2, 3, 0, 0 }, buf);
		assertEquals(3, cis.getConsumed());
		assertEquals(-1, cis.read());
		assertEquals(-1, cis.read(buf, 0, 4));
		cis.close();
	}

	@Test
	void underlyingEndBeforeSizeThrows() throws IOException {
		ConfinedInputStream cis = new ConfinedInputStream(new ByteArrayInputStream(new byte[] { 1 }), 3);
		assertEquals(1, cis.read());
		// A source that ends before the declared size gives EOFException instead of the -1 that
		// marks a normal end.
		assertThrows(EOFException.class, cis::read);
		assertThrows(EOFException.class, () -> cis.read(new byte[2], 0, 2));
	}
}
