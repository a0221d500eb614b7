// Stand-in for the platform's configuration category (a node holding properties and categories).
package com.unica.manager.configuration.datamodel;

import com.unica.manager.exceptions.ConfigurationElementException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Category extends ConfigurationElement implements ICategory {

	public void addProperty(Property property) throws ConfigurationElementException {
		addChild(property);
	}

	public void addCategory(Category category) throws ConfigurationElementException {
		addChild(category);
	}

	public Category getChildCategory(String name) {
		ConfigurationElement child = getChildMap().get(name);
		return child instanceof Category ? (Category) child : null;
	}

	public List<Category> getChildCategories() {
		List<Category> result = new ArrayList<Category>();
		for (Category c : getAllChildCategories()) {
			if (!c.isTemplate()) {
				result.add(c);
			}
		}
		return result;
	}

	public List<Category> getAllChildCategories() {
		List<Category> result = new ArrayList<Category>();
		for (ConfigurationElement child : getChildMap().values()) {
			if (child instanceof Category) {
				result.add((Category) child);
			}
		}
		return result;
	}

	public Collection<ConfigurationElement> getChildProperties() {
		List<ConfigurationElement> result = new ArrayList<ConfigurationElement>();
		for (ConfigurationElement child : getChildMap().values()) {
			if (child instanceof Property) {
				result.add(child);
			}
		}
		return result;
	}

	@Override
	protected String storedText() {
		return null;
	}

	@Override
	public String toString() {
		return getName();
	}
}
