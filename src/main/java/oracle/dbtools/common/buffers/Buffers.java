package oracle.dbtools.common.buffers;

import java.io.IOException;
import java.io.InputStream;

public class Buffers {

	/**
	 * Reads the stream to its end (for a ZipInputStream, the current entry) into memory, without
	 * closing it.
	 */
	public static BufferHandle buffer(InputStream in) throws IOException {
		return new BufferHandle(in.readAllBytes());
	}

}
