/*
 * Holds bytes read by Buffers.buffer; each getStream call starts a new reader at the first byte,
 * and close releases nothing.
 */
package oracle.dbtools.common.buffers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class BufferHandle implements AutoCloseable {

	private final byte[]	bytes;

	BufferHandle(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Reads the buffered bytes back.
	 */
	public InputStream getStream() {
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public void close() {
	}

}
