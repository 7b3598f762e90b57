package oracle.dbtools.common.util;

import java.sql.Blob;
import java.sql.SQLException;

public class Closeables {

	/**
	 * Frees the blob's resources; null is skipped.
	 */
	public static void close(Blob blob) throws SQLException {
		if (blob != null) {
			blob.free();
		}
	}

}
