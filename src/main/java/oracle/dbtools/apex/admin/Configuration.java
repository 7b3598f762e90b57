package oracle.dbtools.apex.admin;

import java.util.Properties;

/**
 * The settings, loaded from a .properties file, with AdminConstants.PROPERTY_DEFAULTVALUEMAP as
 * defaults under them.
 */
public class Configuration extends Properties {

	private static final long	serialVersionUID	= 1L;

	public Configuration() {
		super(new Properties());
		defaults.putAll(AdminConstants.PROPERTY_DEFAULTVALUEMAP);
	}

	/**
	 * The configured value, else the default map's, else defaultValue.
	 */
	public String get(String key, String defaultValue) {
		return getProperty(key, defaultValue);
	}

}
