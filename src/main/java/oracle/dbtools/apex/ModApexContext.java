/*
 * ModApex fills parameters from form fields and prints parameters and messages into the reply.
 * Hooks add values through addValue and report through debug and handleError.
 */
package oracle.dbtools.apex;

import java.net.URLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.apex.admin.AdminConstants;
import oracle.dbtools.apex.admin.Configuration;
import oracle.dbtools.common.util.Log;

/**
 * One request's context: its connection, settings, parameters and the messages kept for the
 * response.
 */
public class ModApexContext {

	/**
	 * Package-private so ModApex can print them. Insertion order makes the reply list names in the
	 * order their first value arrived.
	 */
	final Map<String, List<String>>	parameters	= new LinkedHashMap<String, List<String>>();
	final List<String>				messages	= new ArrayList<String>();
	private final Connection		connection;
	private final Configuration		configuration;
	private final Log				log;

	public ModApexContext(Connection connection, Configuration configuration, Log log) {
		this.connection = connection;
		this.configuration = configuration;
		this.log = log;
	}

	public Connection getConnection() {
		return connection;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public Log getLog() {
		return log;
	}

	/**
	 * The parameter's first value, null when absent.
	 */
	public String getParameter(String name) {
		List<String> values = parameters.get(name);
		// addValue creates each list together with the value it adds, so a list found here holds
		// at least one value.
		return values == null ? null : values.get(0);
	}

	public void addValue(String name, String value) {
		parameters.computeIfAbsent(name, key -> new ArrayList<String>()).add(value);
	}

	/**
	 * The type mapped to the name's extension, null when unknown.
	 */
	public String getMimeType(String fileName) {
		return URLConnection.guessContentTypeFromName(fileName);
	}

	public void debug(String message) {
		keep(AdminConstants.DEBUG_PRINTDEBUGTOSCREEN, message);
	}

	public void handleError(SQLException error) {
		keep(AdminConstants.ERROR_KEEPERRORMESSAGES, error.getMessage());
	}

	private void keep(String key, String message) {
		// Only true, in any case, keeps the message. An unset key falls back to the configured
		// defaults, then to false.
		if (Boolean.parseBoolean(configuration.get(key, "false"))) {
			messages.add(message);
		}
	}

}
