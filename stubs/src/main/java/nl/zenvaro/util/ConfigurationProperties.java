package nl.zenvaro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the utility library's global configuration. The global one is loaded on first use
 * from the file named by the system property "configuration", else from the class path resource
 * configuration.properties.
 */
public class ConfigurationProperties {

	private static ConfigurationProperties iGlobal = null;

	private final Properties iProperties = new Properties();

	public ConfigurationProperties(File[] pFiles) {
		for (File lFile : pFiles) {
			try (InputStream lIn = new FileInputStream(lFile)) {
				iProperties.load(lIn);
			} catch (IOException e) {
				throw new IllegalArgumentException("Can not read configuration " + lFile, e);
			}
		}
	}

	private ConfigurationProperties(InputStream pIn) throws IOException {
		if (pIn != null) {
			iProperties.load(pIn);
		}
	}

	public static synchronized ConfigurationProperties get() {
		if (iGlobal == null) {
			String lFile = System.getProperty("configuration");
			if (lFile != null) {
				iGlobal = new ConfigurationProperties(new File[] { new File(lFile) });
			} else {
				try (InputStream lIn = ConfigurationProperties.class.getClassLoader().getResourceAsStream("configuration.properties")) {
					iGlobal = new ConfigurationProperties(lIn);
				} catch (IOException e) {
					throw new IllegalStateException("Can not read configuration.properties", e);
				}
			}
		}
		return iGlobal;
	}

	public static synchronized void set(ConfigurationProperties pProperties) {
		iGlobal = pProperties;
	}

	public String get(String pKey) {
		return iProperties.getProperty(pKey);
	}

	/**
	 * The setting for the caller's class (its full name, a dot and the key) wins over the plain key.
	 */
	public String get2(Object pCaller, String pKey) {
		String lValue = get(pCaller.getClass().getName() + "." + pKey);
		return lValue != null ? lValue : get(pKey);
	}

	/**
	 * Every key prefix.group.name=value gives the group a Properties entry name=value; the result
	 * holds one Properties per group, keyed by the group.
	 */
	public Properties getGroupedCollection(String pPrefix) {
		Properties lGroups = new Properties();
		for (String lKey : iProperties.stringPropertyNames()) {
			if (!lKey.startsWith(pPrefix + ".")) {
				continue;
			}
			String lRest = lKey.substring(pPrefix.length() + 1);
			int lDot = lRest.indexOf('.');
			if (lDot < 0) {
				continue;
			}
			String lGroup = lRest.substring(0, lDot);
			Properties lGroupProperties = (Properties) lGroups.get(lGroup);
			if (lGroupProperties == null) {
				lGroupProperties = new Properties();
				lGroups.put(lGroup, lGroupProperties);
			}
			lGroupProperties.setProperty(lRest.substring(lDot + 1), iProperties.getProperty(lKey));
		}
		return lGroups;
	}
}
