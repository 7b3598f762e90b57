package oracle.dbtools.listener.icap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.apex.admin.AdminConstants;
import oracle.dbtools.apex.admin.Configuration;
import oracle.dbtools.common.util.Log;

/**
 * The virus scan every upload passes before it is stored, by the ICAP server (RFC 3507) that
 * icap.server names. Without that setting no scanner is configured.
 */
public class ICAPScan {

	private static final String	HTTP_HEADER	= "HTTP/1.1 200 OK\r\n\r\n";
	private final Log			log;
	private final String		server;

	public ICAPScan(Log log, Configuration configuration) {
		this.log = log;
		this.server = configuration.get(AdminConstants.ICAP_SERVER, null);
	}

	/**
	 * Sends the stream's bytes in one RESPMOD request and returns a stream over them when the
	 * server answers 204; any other answer or a failed connection throws an IOException.
	 */
	public InputStream scanStream(InputStream in) throws IOException {
		if (server == null) {
			return in;
		}
		byte[] data = in.readAllBytes();
		URI uri = URI.create(server);
		String status;
		try (Socket socket = new Socket(uri.getHost(), uri.getPort() < 0 ? 1344 : uri.getPort())) {
			OutputStream out = socket.getOutputStream();
			String request = "RESPMOD " + server + " ICAP/1.0\r\nHost: " + uri.getHost() + "\r\nAllow: 204\r\nEncapsulated: res-hdr=0, res-body="
					+ HTTP_HEADER.length() + "\r\n\r\n" + HTTP_HEADER;
			if (data.length > 0) {
				request += Integer.toHexString(data.length) + "\r\n";
			}
			out.write(request.getBytes(StandardCharsets.ISO_8859_1));
			out.write(data);
			out.write(((data.length > 0 ? "\r\n" : "") + "0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
		} catch (IOException e) {
			status = e.toString();
		}
		if (status == null || !status.startsWith("ICAP/1.0 204")) {
			IOException refusal = new IOException("ICAP scan by " + server + " refused the upload: " + status);
			log.warning(refusal);
			throw refusal;
		}
		return new ByteArrayInputStream(data);
	}

}
