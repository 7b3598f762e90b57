package oracle.dbtools.apex.hooks;

import java.io.IOException;

import oracle.dbtools.apex.ModApexContext;

import org.apache.commons.fileupload.FileItemStream;

public interface IFileUploadProcessor extends IProcessor {

	/**
	 * Handles one uploaded file of a request. paramName is the form field the file came in, and id
	 * the item it belongs to.
	 */
	STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException;

}
