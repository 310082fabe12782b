/*
 * Declares queries that return the destinations offering a service class, either filtered by tags
 * or by a name pattern, or unfiltered; each may throw CommunicationException.
 */
package org.gardavan.morten.mortise;

import java.util.Map;
import java.util.Set;

import org.gardavan.yee.exception.CommunicationException;

public interface ServicesLookupMortise {
	Set<String> lookupByTags(Class<?> clazz, Map<String, String[]> tags) throws CommunicationException;

	Set<String> lookupByNamePattern(Class<?> clazz, String namePattern) throws CommunicationException;

	Set<String> lookupAllDestinations(Class<?> clazz) throws CommunicationException;
}
