/*
 * Copies each uploaded file whose name ends in .csv, in any letter case, into a new temporary file
 * and records that file's path in the context under the upload's parameter name; other files are
 * declined.
 */
package oracle.dbtools.apex.hooks.samples;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.hooks.IFileUploadProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.common.util.StreamCopy;

import org.apache.commons.fileupload.FileItemStream;

public class FileUploadSample implements IFileUploadProcessor {

	@Override
	public IProcessor.STATUS processFile(ModApexContext mctx, String paramName, String id, FileItemStream file) throws IOException {
		if (file.getName().toLowerCase().endsWith(".csv")){
			File tempFile = File.createTempFile("upladed", ".csv");
			 // The nested try blocks close both streams even when the copy throws an IOException.
			 try(FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
				try(InputStream stream = file.openStream()){
					StreamCopy.drain(stream, fileOutputStream);
				}
			}
			// Later steps get the file's path rather than its contents.
			mctx.addValue(paramName, tempFile.getPath());
			return IProcessor.STATUS.HANDLED;
		}
		// Other files stay unread and are left to the caller.
		return IProcessor.STATUS.DECLINED;
	}


}
