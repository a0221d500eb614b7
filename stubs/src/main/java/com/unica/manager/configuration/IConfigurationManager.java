// Stand-in for the platform's configuration service: read and change the settings tree by absolute path.
package com.unica.manager.configuration;

import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.exceptions.ConfigurationElementException;

public interface IConfigurationManager {

	/** The element at an absolute path ("Affinium|Interact|..."), without its children; null if absent. */
	ConfigurationElement getElementByPath(String path) throws ConfigurationElementException;

	/** The element at an absolute path with every level below it; null if absent. */
	ConfigurationElement getElementHierarchyByPath(String path) throws ConfigurationElementException;

	/** The element at an absolute path with depth levels below it; null if absent. */
	ConfigurationElement getElementHierarchyByPath(String path, int depth) throws ConfigurationElementException;

	/** Reads the store again, so the next lookup sees changes made outside this process. */
	void refreshElement(ConfigurationElement element) throws ConfigurationElementException;

	/** Stores a new element (and depth levels below it) under the element with the given id. */
	void insert(Long parentId, int depth, ConfigurationElement element) throws ConfigurationElementException;

	/** Writes the element's current value (and everything below it) to the store. */
	void update(ConfigurationElement element) throws ConfigurationElementException;

	/** Removes the element and everything below it from the store. */
	void delete(ConfigurationElement element) throws ConfigurationElementException;

	void deleteElement(ConfigurationElement element) throws ConfigurationElementException;
}
