package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopy {

	/**
	 * Copies the input to its end into the output; neither stream is closed.
	 */
	public static void drain(InputStream in, OutputStream out) throws IOException {
		in.transferTo(out);
	}

}
