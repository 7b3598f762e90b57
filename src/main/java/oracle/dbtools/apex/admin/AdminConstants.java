package oracle.dbtools.apex.admin;

import java.util.HashMap;

public class AdminConstants {
	
	/**
	 * These strings are the configuration key names that get looked up, so renaming one changes
	 * which setting is read.
	 */
	public final static String	CACHE_MAX_OWA_JDBC_URL					= "cache.maxOWAJDBCURL";					// root.cache.maxOWAJDBCURL, Maximum simultaneous JDBCURL connections
	public final static String  CACHE_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL  = "cache.expireAfterAccessOWAJDBCURL";
	public final static String	CACHE_MAX_OWA_PROCEDURE					= "cache.maxOWAProcedures";					// root.cache.maxOWAProcedures, maximum cached procedure mappings
	@Deprecated
	public final static String	DEBUG_DEBUGGER							= "debug.debugger";							// No longer used
	public final static String	DEBUG_PRINTDEBUGTOSCREEN				= "debug.printDebugToScreen";
	public final static String	ERROR_KEEPERRORMESSAGES					= "error.keepErrorMessages";				// When true, include error messages in responses
	public final static String	ERROR_EXTERNAL_PATH						= "error.externalPath";
	public final static String	ERROR_EXTERNAL_PATTERN					= "error.externalPattern";
	public final static String	LOG_LOGGING								= "log.logging";							// Logging message output levels
	public final static String	MISC_DEFAULTPAGE						= "misc.defaultPage";						// The default page for root requests
	public final static String	PROCEDURE_PREPROCESSING					= "procedure.preProcess";					// Procedure to call before each database request
	public final static String	PROCEDURE_POSTPROCESSING				= "procedure.postProcess";					// Procedure to call after each database request
	public final static String	SECURITY_DISABLEDEFAULTEXCLUSIONLIST	= "security.disableDefaultExclusionList";	// Flag to disable default exclusionlist
	public final static String	SECURITY_EXCLUSIONLIST					= "security.exclusionList";
	public final static String	SECURITY_INCLUSIONLIST					= "security.inclusionList";
	public final static String	SECURITY_MAXENTRIES						= "security.maxEntries";					// Maximum number of post params for a single request
	public final static String  SECURITY_VALIDATIONFUNCTION				= "security.requestValidationFunction";
	public final static String  SECURITY_VALIDATIONFUNCTION_TYPE		= "security.validationFunctionType";
	public final static String	SECURITY_VERIFY_SSL						= "security.verifySSL";						// Flag to disable SSL enforcement
	public final static String	SECURITY_OAUTH_TOKEN_LIFETIME			= "security.oauth.tokenLifetime";
	public final static String	SECURITY_TRUSTED_PROXIES				= "security.trustedProxies";				// Trusted proxies for remote IP validation
	public final static String	SECURITY_JAAS_CONF						= "security.jaas.configFile";
	public final static String	SECURITY_FORCE_HTTPS					= "security.forceHTTPS";
	public final static String	SECURITY_FILE_CREDENTIALS				= "security.credentials.file";				// parameter name for file based credential provider
	public final static String	SECURITY_HTTPS_HEADER_CHECK				= "security.httpsHeaderCheck";				// Check for https request in the following request header field
	public final static String	STATUS_STATISTICS						= "status.statistics";						// Status level for which statistics are logged
	public final static String	ICAP_SERVER								= "icap.server";							// ICAP service URI that scans uploads, e.g. icap://host:1344/avscan
	/**
	 * Still read by ApexFileLoader, but only as a fallback when owa.docTable is not set.
	 */
	@Deprecated
	public final static String	APEX_DOC_TABLE							= "apex.docTable";
	/**
	 * Takes precedence over apex.docTable when both are configured.
	 */
	public final static String	OWA_DOC_TABLE							= "owa.docTable";

	/**
	 * Defaults for keys with no configured value. Values are strings, so readers parse them, e.g.
	 * "2000" for SECURITY_MAXENTRIES. Only the two keys put below have defaults.
	 */
	public final static HashMap<String, String> PROPERTY_DEFAULTVALUEMAP;

	static {
		PROPERTY_DEFAULTVALUEMAP = new HashMap<String, String>();
		
		// "false" keeps the default exclusion list active unless it is switched off explicitly.
		PROPERTY_DEFAULTVALUEMAP.put(SECURITY_DISABLEDEFAULTEXCLUSIONLIST, "false");
		// Caps the number of post parameters in one request at 2000.
		PROPERTY_DEFAULTVALUEMAP.put(SECURITY_MAXENTRIES, "2000");
	}

}
