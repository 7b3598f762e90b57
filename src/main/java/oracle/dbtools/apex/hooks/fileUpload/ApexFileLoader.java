/*
 * Stores one uploaded multipart file in the database and records the stored name as the value of
 * the form parameter. processFile first asks checkDocMethod for a route, which depends on the
 * configured document table and on the version read from apex_release. The APEX route calls
 * apex_util.set_blob, once for the file or once per entry of an uploaded zip archive. The DOC
 * route inserts a row straight into the document table. Both routes pass the upload through an
 * ICAPScan stream, copy it into a connection Blob and close that Blob after the statement runs.
 */
package oracle.dbtools.apex.hooks.fileUpload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.admin.AdminConstants;
import oracle.dbtools.apex.hooks.IFileUploadProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.common.buffers.Buffers;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.listener.icap.ICAPScan;
import oracle.jdbc.OracleCallableStatement;

import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.FileItemStream;

public class ApexFileLoader implements IFileUploadProcessor {

	/**
	 * APEX selects the apex_util.set_blob call, and DOC selects the direct insert into the
	 * document table.
	 */
	enum WHICH_DOC_METHOD {APEX,DOC};
	
	private static final String						BLOB_CONTENT_TYPE			= "BLOB";
	private static final String						APEX_UTIL_CHECK				= "select  version_no from apex_release";
	private static final String						APEX_UTIL_SET_BLOB			= "begin ? := apex_util.set_blob(p_file_name=>?,p_mime_type=>?,p_blob_content=>?,p_item_id=>?,p_application_id=>?, p_page_id=>?, p_session_id=>?, p_request=>? ); end;";
	/**
	 * The %s is replaced by the configured table name. The RETURNING target is the seventh bind
	 * marker, after six named ones, so it is read back by index 7.
	 */
	private static final String						DOC_INSERT					= " BEGIN INSERT INTO %s (name, mime_type, content_type, dad_charset, last_updated, blob_content,DOC_SIZE)  VALUES (:docname,:mimetype,:content_type,:charset,sysdate,:blob_content,:doc_size)  RETURNING name into ?; end; ";

	private static Log					LOG						= Log.get(ApexFileLoader.class);
	private static final String					DEFAULT_OWA_DOC_TABLE_NAME_AND_SCHEMA	= "FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$";
	private static final String					DEFAULT_OWA_DOC_TABLE_NAME			= "WWV_FLOW_FILE_OBJECTS$";
	/**
	 * This is the Oracle code for a missing table or view, which getApexVersion treats as "no APEX
	 * installed" and does not log.
	 */
	private static final int					DOES_NOT_EXIST_ERROR_CODE				= 942;

	/**
	 * Stores the uploaded file through APEX_UTIL when the default document table is configured
	 * and APEX 4 or later is installed, otherwise inserts it into the configured document table.
	 */
	@Override
	public IProcessor.STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException {
		// If either route throws SQLException, the error is logged and DECLINED is returned. An
		// IOException is not caught and reaches the caller.
		IProcessor.STATUS ret = IProcessor.STATUS.DECLINED;
		WHICH_DOC_METHOD chosenMethod=checkDocMethod(ctx);
		if (chosenMethod==WHICH_DOC_METHOD.APEX) {
			try {
				processApexFileUtil(ctx, paramName, id, file);
				ret = IProcessor.STATUS.HANDLED;

			} catch (SQLException sqlError) {
				LOG.severe(sqlError);
			}
		} else
		if (chosenMethod==WHICH_DOC_METHOD.DOC) {
			try {
				processDocTable(ctx, paramName, id, file);
				ret = IProcessor.STATUS.HANDLED;
			} catch (SQLException sqlError) {
				LOG.severe(sqlError);
			}
		}
		return ret;
	}
	
	/**
	 * Runs the version query on each call. APEX is chosen only when the table is the default one,
	 * with or without its schema and in any case, and the major version is 4 or more.
	 */
	private synchronized WHICH_DOC_METHOD checkDocMethod(ModApexContext ctx) {
		String owaTableDoc=getOWADocTable(ctx);
		// With the default document table, use APEX_UTIL if the APEX version is >= 4.
		if (owaTableDoc.equalsIgnoreCase(DEFAULT_OWA_DOC_TABLE_NAME_AND_SCHEMA) || owaTableDoc.equalsIgnoreCase(DEFAULT_OWA_DOC_TABLE_NAME)) {
			if(getApexVersion(ctx) >=4 ) {
				return WHICH_DOC_METHOD.APEX;
			} 
		} 
		// Any other table, or an older APEX version, is written to directly.
		return WHICH_DOC_METHOD.DOC;

	}

	private int getApexVersion(ModApexContext ctx) {
		int            verNum = 0;
		try (PreparedStatement ps = ctx.getConnection().prepareStatement(APEX_UTIL_CHECK); ResultSet rs = ps.executeQuery()) {
			// The first row of apex_release holds the version string.
			rs.next();
			String version = rs.getString(1);
			if (version != null && version.length() > 0) {
				//Really want to check for a 4 in the string in first position, so just grab the first number 
				//and assume that its the left part of the version number.
				verNum = Integer.parseInt(version.substring(0,version.indexOf(".")));
			}
		} catch (SQLException sqlError) {
			// On any SQL error verNum stays 0, so checkDocMethod falls back to the DOC route.
			if (sqlError.getErrorCode()!=DOES_NOT_EXIST_ERROR_CODE) {
				LOG.warning(sqlError);
			}
		}
		return verNum;
	}

	private void processDocTable(ModApexContext ctx, String paramName, String id, FileItemStream file) throws SQLException, IOException {
		String sql = String.format(DOC_INSERT, getOWADocTable(ctx));
		Blob blob = null;
		try (CallableStatement stmt = ctx.getConnection().prepareCall(sql);) {
			OracleCallableStatement cs = (OracleCallableStatement) stmt;
			// The name is "F", a random non-negative int, a slash and the base file name, for
			// example F12345/report.pdf, so repeated uploads of one file name normally get
			// distinct names.
			cs.setStringAtName("docname", "F" + Identifiers.rng().nextInt(Integer.MAX_VALUE) + "/" + getFileName(file));
			
			// The context's mapping from file name to type is preferred, and the browser-sent
			// content type is only a fallback.
			String type = ctx.getMimeType(getFileName(file));
			if (type == null) {
				type = file.getContentType();
			}	
			cs.setStringAtName("mimetype", type);
			cs.setStringAtName("content_type", BLOB_CONTENT_TYPE);
			cs.setStringAtName("charset", Text.defaultEncoding());
			blob = getBlob(ctx, file);

			cs.setBlobAtName("blob_content", blob);
			// The size is taken from the Blob after the scanned copy, so it counts the bytes
			// actually stored.
			cs.setLongAtName("doc_size", blob.length());
			cs.registerOutParameter(7, Types.VARCHAR);
			cs.execute();
			String newFileName = cs.getString(7);
			// The name produced by RETURNING becomes the parameter's value, so later processing
			// sees the stored name instead of the client's file name.
			ctx.addValue(paramName, newFileName);
		} finally {
			Closeables.close(blob);
		}
	}

	/**
	 * OWA_DOC_TABLE wins, then the deprecated APEX_DOC_TABLE, then the FLOWS_FILES default.
	 */
	private String getOWADocTable(ModApexContext ctx) {
		return ctx.getConfiguration().get(AdminConstants.OWA_DOC_TABLE,
				ctx.getConfiguration().get(AdminConstants.APEX_DOC_TABLE, DEFAULT_OWA_DOC_TABLE_NAME_AND_SCHEMA));
	}

	private void processApexFileUtil(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException, SQLException {
		String fName = getFileName(file);
		String cType = file.getContentType();
		// Unzip when p_request is "unzip" and the uploaded file is a .zip archive
		boolean unzip = "unzip".equals(ctx.getParameter("p_request")) && fName.endsWith(".zip");
		ctx.debug("FILE: " + fName);
		ctx.debug("TYPE: " + cType);
		ctx.debug("UNZIP:" + unzip);
		// The header loop only writes debug output and does not affect what is stored.
		FileItemHeaders headers = file.getHeaders();
		Iterator<String> names = headers == null ? null : headers.getHeaderNames();
		String name = null;
		while (names != null && names.hasNext()) {
			name = names.next();
			ctx.debug("--" + name + "=" + headers.getHeader(name));
		}
		// An empty file name matches neither branch, so nothing is stored, yet processFile still
		// reports HANDLED.
		if (fName != null && !fName.equals("") && !unzip) {
			Blob blob = null;
			try {
				blob = getBlob(ctx, file);

				String type = ctx.getMimeType(getFileName(file));
				if (type == null) {
					type = file.getContentType();
				}
				insertApexFileUtil(ctx, paramName, id, fName, blob, type);
			} finally {
				Closeables.close(blob);
			}
		} else if (fName != null && !fName.equals("") && unzip) {
			ZipEntry entry=null;
			// Each entry becomes its own set_blob call, and each call adds another value under the
			// same parameter name.
			try (ZipInputStream zin = new ZipInputStream(file.openStream())) {
				while ((entry = zin.getNextEntry()) != null) {
					Blob blob = null;
					try {
						blob = getBlobFromZip(ctx, zin, entry);
						String type = ctx.getMimeType(entry.getName());
						if (type == null) {
							// Entries without a known type get a generic binary type, because the
							// archive's own content type would not describe them.
							type = "application/octet-stream";
						}
						insertApexFileUtil(ctx, paramName, id, entry.getName(), blob, type);
					} finally {
						Closeables.close(blob);
					}

				}
			}

		}
	}

	/**
	 * Bind 1 receives the result, and binds 2 to 9 are name, type, content, item id, then
	 * application, page, session and request from the request parameters.
	 */
	private void insertApexFileUtil(ModApexContext ctx, String paramName, String id, String fName, Blob blob, String type) throws IOException, SQLException {
		try(CallableStatement stmt = ctx.getConnection().prepareCall(APEX_UTIL_SET_BLOB);) {
			stmt.registerOutParameter(1, Types.VARCHAR);
			stmt.setString(2, fName);
			stmt.setString(3, type);
			stmt.setBlob(4, blob);
			stmt.setString(5, id);
			stmt.setString(6, ctx.getParameter("p_flow_id"));
			stmt.setString(7, ctx.getParameter("p_flow_step_id"));
			stmt.setString(8, ctx.getParameter("p_instance"));
			stmt.setString(9, ctx.getParameter("p_request"));
			stmt.execute();
			ctx.addValue(paramName, stmt.getString(1));
			stmt.clearParameters();

		} catch (SQLException sqlError) {
			// The context is told of the error before it is rethrown, so processFile still logs it
			// and returns DECLINED.
			ctx.handleError(sqlError);
			throw sqlError;
		}
	}

	private Blob getBlobFromZip(ModApexContext ctx, ZipInputStream zin, ZipEntry entry) throws SQLException, IOException {
		// The buffer handle is closed when this method returns, but the filled Blob stays open and
		// the caller must close it.
		try (BufferHandle buffer = Buffers.buffer(zin)) {
			ICAPScan scanner = new ICAPScan(ctx.getLog(), ctx.getConfiguration());
			Blob blob = ctx.getConnection().createBlob();
			try (OutputStream out = blob.setBinaryStream(1L); InputStream in = scanner.scanStream(buffer.getStream())) {
				StreamCopy.drain(in, out);
				return blob;
			} catch (IOException | SQLException copyError) {
				// A Blob that fails partway is closed before the error is rethrown, so the caller
				// never receives a half-filled one.
				Closeables.close(blob);
				throw copyError;
			}
		}
	}

	private String getFileName(FileItemStream file) {
		String fName = file.getName();
		// strip part of file name
		// IE sends client side path!
		if (fName.indexOf("\\") > 0) {
			fName = fName.substring(fName.lastIndexOf("\\") + 1);
		} else if (fName.indexOf("/") > 0) {
			fName = fName.substring(fName.lastIndexOf("/") + 1);
		}
		return fName;
	}

	/**
	 * Copy the virus-scanned upload into a new blob.
	 * 
	 * @param ctx
	 *            context
	 * @param file
	 *            uploaded file
	 * @return blob blob
	 * @throws IOException
	 *             on IO error
	 */
	private Blob getBlob(ModApexContext ctx, FileItemStream file) throws IOException, SQLException {
		// Scanning happens on the stream as it is copied, so only the stream returned by the
		// scanner reaches the Blob.
		ICAPScan scanner = new ICAPScan(ctx.getLog(), ctx.getConfiguration());
		try (InputStream in = scanner.scanStream(file.openStream())) {
			Blob blob = ctx.getConnection().createBlob();
			try (OutputStream out = blob.setBinaryStream(1L)) {
				StreamCopy.drain(in, out);
				return blob;
			} catch (IOException | SQLException copyError) {
				Closeables.close(blob);
				throw copyError;
			}
		} 
		
	}

}
