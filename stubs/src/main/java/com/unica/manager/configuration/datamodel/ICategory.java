// Stand-in for the platform's view of a configuration category.
package com.unica.manager.configuration.datamodel;

import java.util.Collection;
import java.util.List;

public interface ICategory {

	String getName();

	/** Child categories that are not templates. */
	List<Category> getChildCategories();

	/** Every child category, templates included. */
	List<Category> getAllChildCategories();

	Collection<ConfigurationElement> getChildProperties();
}
