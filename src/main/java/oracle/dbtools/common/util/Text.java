package oracle.dbtools.common.util;

public class Text {

	/**
	 * The charset name documents are stored with.
	 */
	public static String defaultEncoding() {
		return "UTF-8";
	}

}
