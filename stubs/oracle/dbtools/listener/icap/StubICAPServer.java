/*
 * Stand-in ICAP server (RFC 3507) for trying ICAPScan: serves one request at a time on loopback
 * and answers 204 when the body holds none of the signatures, 403 when it holds one.
 * Arguments: port, then the signatures.
 */
package oracle.dbtools.listener.icap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubICAPServer {

	private static final Pattern	BODY	= Pattern.compile("Encapsulated:.*-body=(\\d+)", Pattern.CASE_INSENSITIVE);

	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws IOException {
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			while (true) {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
					int offset = -1;
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						Matcher body = BODY.matcher(line);
						if (body.find()) {
							offset = Integer.parseInt(body.group(1));
						}
					}
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					if (offset >= 0) {
						in.skipNBytes(offset);
						for (int size; (size = Integer.parseInt(in.readLine().split(";")[0].trim(), 16)) > 0; in.readLine()) {
							content.write(in.readNBytes(size));
						}
						in.readLine();
					}
					String text = content.toString(StandardCharsets.ISO_8859_1);
					boolean infected = Arrays.stream(args, 1, args.length).anyMatch(text::contains);
					// Replies only 204 or 403 with a null body, whatever the request's Allow
					// header says; an RFC 3507 server can also return 200 with a modified message.
					socket.getOutputStream().write(((infected ? "ICAP/1.0 403 Forbidden" : "ICAP/1.0 204 No Content") + "\r\nEncapsulated: null-body=0\r\n\r\n")
							.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
		}
	}

}
