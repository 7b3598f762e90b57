/*
 * Each request opens its own JDBC connection from the URL argument, builds a fresh ModApexContext
 * around it and the settings loaded once at startup, and lets serve parse the body. The connection
 * is closed before the reply is written. The hook is created once and shared by all requests. Any
 * exception from connecting or serving becomes a 500 reply carrying its message.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import oracle.dbtools.apex.admin.Configuration;
import oracle.dbtools.apex.hooks.IFileUploadProcessor;
import oracle.dbtools.common.util.Log;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves multipart/form-data uploads over HTTP and hands each file part to the configured hook.
 * Arguments: port, JDBC URL, hook class, and optionally a settings .properties file.
 */
public class ModApex {

	private static Log	LOG	= Log.get(ModApex.class);

	public static void main(String[] args) throws Exception {
		// The hook class needs an accessible no-argument constructor, or main throws before the
		// server starts.
		IFileUploadProcessor hook = (IFileUploadProcessor) Class.forName(args[2]).getDeclaredConstructor().newInstance();
		Configuration configuration = new Configuration();
		if (args.length > 3) {
			try (Reader in = Files.newBufferedReader(Paths.get(args[3]))) {
				configuration.load(in);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			int code = 200;
			String body;
			try (Connection connection = DriverManager.getConnection(args[1])) {
				body = serve(exchange, hook, new ModApexContext(connection, configuration, LOG));
			} catch (Exception e) {
				code = 500;
				// An exception without a message gives the body null followed by a newline.
				body = e.getMessage() + "\n";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			// The length counts UTF-8 bytes, not characters. An empty report has length 0, which
			// HttpExchange treats as chunked transfer of unknown length.
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		// No executor is set, so the JDK runs every exchange on the server's own thread, one at a
		// time, while main returns.
		server.start();
	}

	/**
	 * Form fields become parameters and file parts go to the hook. The answer lists each file part's
	 * status, then every parameter, then the kept messages.
	 */
	private static String serve(HttpExchange exchange, IFileUploadProcessor hook, ModApexContext ctx) throws Exception {
		StringBuilder out = new StringBuilder();
		FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {

			public String getCharacterEncoding() {
				return null;
			}

			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			public int getContentLength() {
				return -1;
			}

			public InputStream getInputStream() throws IOException {
				return exchange.getRequestBody();
			}
		});
		// Parts arrive in request order, and a part's stream can only be read until the next
		// hasNext call, so the hook has to read the file inside processFile.
		while (items.hasNext()) {
			FileItemStream item = items.next();
			String name = item.getFieldName();
			if (item.isFormField()) {
				// Fields are added as they arrive, so a hook sees only the fields sent before its
				// file part.
				ctx.addValue(name, new String(item.openStream().readAllBytes(), StandardCharsets.UTF_8));
			} else {
				out.append(name + " " + hook.processFile(ctx, name, name, item) + "\n");
			}
		}
		ctx.parameters.forEach((name, values) -> values.forEach(value -> out.append(name + "=" + value + "\n")));
		ctx.messages.forEach(message -> out.append(message + "\n"));
		return out.toString();
	}

}
