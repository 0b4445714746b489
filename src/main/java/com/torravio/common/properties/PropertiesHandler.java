/*
 * Each call builds and loads a new PropertiesConfiguration from the name plus .properties, so
 * repeated calls reread the file and a load failure comes back as ConfigurationException.
 */
package com.torravio.common.properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Lectura de los archivos de configuracion &lt;nombre&gt;.properties del classpath
 */
public final class PropertiesHandler {

	private PropertiesHandler() {
	}

	public static Configuration getConfig(String pName) throws ConfigurationException {
		return new PropertiesConfiguration(pName + ".properties");
	}
}
