/*
 * Drives ModApex end to end: each upload starts a new server on a free port with a temporary
 * settings file and posts one multipart body. It returns the status code and reply text, and rows
 * reads what StubDriver stored. Hooks are passed by class name for ModApex to load.
 */
package oracle.dbtools.apex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.dbtools.listener.icap.StubICAPServer;
import oracle.jdbc.StubDriver;

import org.junit.Before;
import org.junit.Test;

public class ModApexTest {

	private static final String	LOADER	= "oracle.dbtools.apex.hooks.fileUpload.ApexFileLoader";
	private static final String	APEX	= "jdbc:oracle:stub:19.2";

	@Before
	public void clearTables() {
		// TABLES is static and shared by all connections, so rows from earlier tests would
		// otherwise shift the get(0) and size checks.
		StubDriver.TABLES.clear();
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts ModApex and posts the fields, then the file as field f, as curl -F does. */
	private static String upload(String url, String hook, String settings, String file, byte[] content, String... fields) throws Exception {
		int port = freePort();
		Path properties = Files.writeString(Files.createTempFile("upload", ".properties"), settings);
		// main returns once the server has started, so the request below goes out from this
		// thread.
		ModApex.main(new String[] { "" + port, url, hook, properties.toString() });
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		String body = "";
		// fields alternate name and value, and an odd count runs past the array at fields[i + 1].
		// They precede the file part because ModApex adds a field only when it reaches it.
		for (int i = 0; i < fields.length; i += 2) {
			body += "--B\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n";
		}
		try (OutputStream out = http.getOutputStream()) {
			out.write((body + "--B\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + file + "\"\r\n\r\n").getBytes());
			out.write(content);
			out.write("\r\n--B--\r\n".getBytes());
		}
		int code = http.getResponseCode();
		// On an error status getInputStream throws, so the error stream is read instead. The reply
		// starts with the code line.
		return code + "\n" + new String((code == 200 ? http.getInputStream() : http.getErrorStream()).readAllBytes());
	}

	private static List<Map<String, Object>> rows(String table) {
		return StubDriver.TABLES.getOrDefault(table, List.of());
	}

	@Test
	public void setBlobStoresUploadWithItsIds() throws Exception {
		String response = upload(APEX, LOADER, "", "C:\\docs\\a.txt", "hello".getBytes(), "p_flow_id", "100", "p_flow_step_id", "1", "p_instance", "42");
		Map<String, Object> row = rows("WWV_FLOW_FILE_OBJECTS$").get(0);
		// The stub turns the application, page and session ids into BigDecimal. The path
		// C:\docs\a.txt is expected stored as a.txt, with item_id f.
		assertEquals(asList("a.txt", "text/plain", "f", new BigDecimal(100), BigDecimal.ONE, new BigDecimal(42)),
				asList(row.get("file_name"), row.get("mime_type"), row.get("item_id"), row.get("application_id"), row.get("page_id"), row.get("session_id")));
		assertArrayEquals("hello".getBytes(), (byte[]) row.get("blob_content"));
		// The reply is expected to hold f HANDLED first, then f= followed by the stored name,
		// added by the hook.
		assertTrue(response, response.startsWith("200\nf HANDLED\n") && response.contains("\nf=" + row.get("name") + "\n"));
	}

	@Test
	public void unzipStoresEachEntry() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write("one".getBytes());
			out.putNextEntry(new ZipEntry("b.png"));
			out.write("two".getBytes());
		}
		// With p_request=unzip each entry is expected as its own row, typed by its own name: a.txt
		// as text/plain, b.png as image/png.
		String response = upload(APEX, LOADER, "", "files.zip", zip.toByteArray(), "p_request", "unzip");
		List<Map<String, Object>> rows = rows("WWV_FLOW_FILE_OBJECTS$");
		assertEquals(2, rows.size());
		assertEquals(asList("a.txt", "text/plain", "b.png", "image/png"),
				asList(rows.get(0).get("file_name"), rows.get(0).get("mime_type"), rows.get(1).get("file_name"), rows.get(1).get("mime_type")));
		assertArrayEquals("two".getBytes(), (byte[]) rows.get(1).get("blob_content"));
		assertTrue(response, response.contains("f=" + rows.get(0).get("name") + "\nf=" + rows.get(1).get("name") + "\n"));
	}

	@Test
	public void docTableIsChosenBySettings() throws Exception {
		// With nothing after the prefix the stub's version query throws ORA-00942. The upload is
		// expected in FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$ with a name such as F7/a.txt.
		String response = upload("jdbc:oracle:stub:", LOADER, "", "a.txt", "hello".getBytes());
		Map<String, Object> row = rows("FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$").get(0);
		assertTrue(row.get("name").toString().matches("F\\d+/a\\.txt"));
		assertEquals(asList(5L, "UTF-8"), asList(row.get("doc_size"), row.get("dad_charset")));
		assertTrue(response, response.contains("f HANDLED\nf=" + row.get("name") + "\n"));
		upload(APEX, LOADER, "owa.docTable=MY_DOCS\napex.docTable=OLD_DOCS", "a.txt", "x".getBytes());
		upload(APEX, LOADER, "apex.docTable=OLD_DOCS", "a.txt", "x".getBytes());
		// owa.docTable wins when both keys are set, and apex.docTable is used alone. The first
		// upload went under the FLOWS_FILES-qualified key, a separate TABLES entry, so the plain
		// key stays at 0.
		assertEquals(asList(1, 1, 0), asList(rows("MY_DOCS").size(), rows("OLD_DOCS").size(), rows("WWV_FLOW_FILE_OBJECTS$").size()));
	}

	@Test
	public void sqlErrorsDeclineAndStoreNothing() throws Exception {
		// A table name with spaces cannot match the stub's INSERT pattern, so execute throws
		// ORA-06550 and the hook declines.
		assertTrue(upload(APEX, LOADER, "owa.docTable=no such table", "a.txt", "x".getBytes()).contains("f DECLINED"));
		String response = upload(APEX, LOADER, "error.keepErrorMessages=true\ndebug.printDebugToScreen=true", "a.txt", "x".getBytes(), "p_flow_id", "abc");
		// abc fails the stub's BigDecimal conversion with ORA-01722. Both settings are true, so
		// the reply ends with the debug line and the error message.
		assertTrue(response, response.contains("f DECLINED") && response.contains("FILE: a.txt") && response.contains("ORA-01722: invalid number"));
		assertTrue(StubDriver.TABLES.isEmpty());
	}

	@Test
	public void sampleWritesOnlyCsvToTempFile() throws Exception {
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		List<String> before = asList(tmp.list());
		String hook = "oracle.dbtools.apex.hooks.samples.FileUploadSample";
		assertTrue(upload(APEX, hook, "", "a.txt", "x".getBytes()).contains("f DECLINED"));
		assertTrue(upload(APEX, hook, "", "a.csv", "1,2".getBytes()).contains("f HANDLED"));
		// Only names new since the listing and starting with upladed count, so one file means the
		// csv was written and the txt was not.
		File[] written = tmp.listFiles((dir, name) -> !before.contains(name) && name.startsWith("upladed"));
		assertEquals(1, written.length);
		assertArrayEquals("1,2".getBytes(), Files.readAllBytes(written[0].toPath()));
	}

	@Test
	public void icapScanRefusesSignature() throws Exception {
		int port = freePort();
		Thread icap = new Thread(() -> {
			try {
				StubICAPServer.main(new String[] { "" + port, "EICAR" });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		icap.setDaemon(true);
		icap.start();
		Thread.sleep(200);
		String settings = "icap.server=icap://127.0.0.1:" + port + "/avscan";
		assertTrue(upload(APEX, LOADER, settings, "a.txt", "clean".getBytes()).contains("f HANDLED"));
		String response = upload(APEX, LOADER, settings, "b.txt", "x EICAR x".getBytes());
		// The stub answers 403 to the body holding the signature, ICAPScan throws, and ModApex
		// replies 500 with that status line in its message. Only the clean upload is stored.
		assertTrue(response, response.startsWith("500\n") && response.contains("403"));
		assertEquals(1, rows("WWV_FLOW_FILE_OBJECTS$").size());
	}

}
