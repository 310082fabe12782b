/*
 * Declares reading, setting and removing named tags, each of which holds an array of string
 * values.
 */
package org.gardavan.morten.mortise;

public interface MortenTagMortise {
	String[] getTag(String tagName);

	String[] setTag(String tagName, String[] values);

	String[] removeTag(String tagName);
}
