/*
 * Stand-in for the Oracle database and its JDBC driver, for URLs jdbc:oracle:stub:[release]. It
 * keeps in-memory tables shared by all its connections and runs only the statements this project
 * sends, with their bound values. Connections, statements, result sets and blobs are proxies that
 * have just the members the code calls.
 */
package oracle.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubDriver implements Driver {

	private static final String									PREFIX		= "jdbc:oracle:stub:";
	private static final Pattern								VERSION		= Pattern.compile("select\\s+version_no\\s+from\\s+apex_release");
	private static final Pattern								SET_BLOB	= Pattern.compile("begin \\? := apex_util\\.set_blob\\((.*)\\); end;");
	private static final Pattern								INSERT		= Pattern.compile(
			"\\s*BEGIN INSERT INTO ([\\w$#]+(?:\\.[\\w$#]+)?) \\(([^)]*)\\)\\s+VALUES \\(([^)]*)\\)\\s+RETURNING (\\w+) into \\?; end;\\s*");
	private static final List<String>							NUMBERS		= List.of("application_id", "page_id", "session_id");
	private static final AtomicInteger							SEQUENCE	= new AtomicInteger();
	/** The stored rows by upper-case table name, for tests to read. */
	public static final Map<String, List<Map<String, Object>>>	TABLES		= new ConcurrentHashMap<String, List<Map<String, Object>>>();

	static {
		try {
			DriverManager.registerDriver(new StubDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) {
		if (!acceptsURL(url)) {
			return null;
		}
		String release = url.substring(PREFIX.length());
		return proxy(Connection.class, (p, m, a) -> switch (m.getName()) {
		case "prepareStatement", "prepareCall" -> statement((String) a[0], release);
		case "createBlob" -> blob();
		case "close" -> null;
		// Other Connection methods, such as commit or setAutoCommit, throw
		// SQLFeatureNotSupportedException here, where Oracle's driver runs them. close does
		// nothing, whereas calls on a closed JDBC connection throw SQLException.
		default -> throw new SQLFeatureNotSupportedException(m.getName());
		});
	}

	private static Blob blob() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		return proxy(Blob.class, (p, m, a) -> switch (m.getName()) {
		// The position argument is ignored and every call returns the same buffer, while
		// Blob.setBinaryStream writes from the given position.
		case "setBinaryStream" -> bytes;
		case "getBinaryStream" -> new ByteArrayInputStream(bytes.toByteArray());
		case "length" -> (long) bytes.size();
		// free does nothing here; after free on a real Blob, any method other than free throws
		// SQLException.
		case "free" -> null;
		default -> throw new SQLFeatureNotSupportedException(m.getName());
		});
	}

	/**
	 * A statement of either kind; bound blobs are copied when bound, since the caller frees them.
	 */
	private static OracleCallableStatement statement(String sql, String release) {
		Map<Object, Object> binds = new HashMap<Object, Object>();
		Map<Integer, Object> outs = new HashMap<Integer, Object>();
		return proxy(OracleCallableStatement.class, (p, m, a) -> switch (m.getName()) {
		case "setString", "setStringAtName", "setLongAtName" -> binds.put(a[0], a[1]);
		case "setBlob", "setBlobAtName" -> binds.put(a[0], ((Blob) a[1]).getBinaryStream().readAllBytes());
		case "clearParameters" -> {
			binds.clear();
			yield null;
		}
		case "registerOutParameter", "close" -> null;
		case "getString" -> outs.get(a[0]);
		case "executeQuery" -> query(sql, release);
		case "execute" -> execute(sql, binds, outs);
		default -> throw new SQLFeatureNotSupportedException(m.getName());
		});
	}

	private static ResultSet query(String sql, String release) throws SQLException {
		if (!VERSION.matcher(sql).matches()) {
			throw new SQLException("ORA-00900: invalid SQL statement");
		}
		if (release.isEmpty()) {
			throw new SQLException("ORA-00942: table or view does not exist", "42000", 942);
		}
		int[] row = { 0 };
		return proxy(ResultSet.class, (p, m, a) -> switch (m.getName()) {
		case "next" -> row[0]++ == 0;
		// Returns the release from the URL whatever column is asked for, where a real ResultSet
		// returns that column's value.
		case "getString" -> release;
		case "close" -> null;
		default -> throw new SQLFeatureNotSupportedException(m.getName());
		});
	}

	/**
	 * Stores a row from the bound values of the set_blob block or the document-table insert.
	 */
	private static boolean execute(String sql, Map<Object, Object> binds, Map<Integer, Object> outs) throws SQLException {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		Matcher statement = INSERT.matcher(sql);
		String table = "WWV_FLOW_FILE_OBJECTS$";
		if (statement.matches()) {
			table = statement.group(1).toUpperCase();
			String[] columns = statement.group(2).split(","), values = statement.group(3).split(",");
			for (int i = 0; i < columns.length; i++) {
				String value = values[i].trim();
				row.put(columns[i].trim().toLowerCase(), value.startsWith(":") ? binds.get(value.substring(1)) : new Date());
			}
			// RETURNING ? is the last bind placeholder
			outs.put(sql.replaceAll("[^:?]", "").length(), row.get(statement.group(4)));
		} else if ((statement = SET_BLOB.matcher(sql)).matches()) {
			Matcher argument = Pattern.compile("p_(\\w+)=>\\?").matcher(statement.group(1));
			for (int i = 2; argument.find(); i++) {
				Object value = binds.get(i);
				if (NUMBERS.contains(argument.group(1)) && value != null) {
					try {
						value = new BigDecimal((String) value);
					} catch (NumberFormatException e) {
						throw new SQLException("ORA-01722: invalid number", "42000", 1722);
					}
				}
				row.put(argument.group(1), value);
			}
			row.put("name", SEQUENCE.incrementAndGet() + "/" + row.get("file_name"));
			outs.put(1, row.get("name"));
		} else {
			throw new SQLException("ORA-06550: cannot parse " + sql);
		}
		TABLES.computeIfAbsent(table, key -> new ArrayList<Map<String, Object>>()).add(row);
		Object content = row.get("blob_content");
		System.out.println(table + " " + row.get("name") + " " + row.get("mime_type") + " " + (content == null ? 0 : ((byte[]) content).length));
		return false;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(StubDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() {
		return Logger.getGlobal();
	}

}
