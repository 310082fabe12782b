/*
 * Declares getting and replacing a component's serializable configuration object.
 */
package org.gardavan.morten.mortise;

import java.io.Serializable;

public interface ConfigMortise {
	Serializable getConfiguration();

	void setConfiguration(Serializable configuration);
}
