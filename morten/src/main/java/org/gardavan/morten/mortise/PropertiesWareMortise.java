/*
 * Declares loading and storing Properties by path, and either one may fail with an IOException.
 */
package org.gardavan.morten.mortise;

import java.io.IOException;
import java.util.Properties;

public interface PropertiesWareMortise {
	Properties loadProperties(String path) throws IOException;

	void storeProperties(String path, Properties properties) throws IOException;
}
