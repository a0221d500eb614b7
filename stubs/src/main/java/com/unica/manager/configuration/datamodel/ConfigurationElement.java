// Stand-in for the platform's configuration tree node; nodes read from the settings file write their changes back to it.
package com.unica.manager.configuration.datamodel;

import com.unica.manager.configuration.FileConfigurationStore;
import com.unica.manager.exceptions.ConfigurationElementException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A category or property of the settings tree. A node is "stored" once it was read from the
 * settings file or added under a stored node; from then on adding children or values writes the
 * change to the file at once, as the platform's own tree does. Template nodes are never written:
 * they only describe what a new instance would hold.
 */
public abstract class ConfigurationElement {

	private Long id;
	private String internal_name;
	private String display_name;
	private ConfigurationElement parent;
	private final Map<String, ConfigurationElement> children = new LinkedHashMap<String, ConfigurationElement>();
	private final Set<ConfigurationValue> values = new LinkedHashSet<ConfigurationValue>();
	private boolean template;
	private boolean hidden;
	private boolean read_only;
	private Double default_value;
	/** The file this node is stored in, null while it is detached. */
	private FileConfigurationStore store;
	/** Path relative to the store's base path. */
	private String storePath;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return internal_name;
	}

	public String getInternal_name() {
		return internal_name;
	}

	public void setInternal_name(String internal_name) {
		this.internal_name = internal_name;
	}

	public void setInternalName(String internalName) {
		setInternal_name(internalName);
	}

	public String getDisplay_name() {
		return display_name;
	}

	public void setDisplay_name(String display_name) {
		this.display_name = display_name;
	}

	public ConfigurationElement getParent() {
		return parent;
	}

	public void setParent(ConfigurationElement parent) {
		this.parent = parent;
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isRead_only() {
		return read_only;
	}

	public void setRead_only(boolean read_only) {
		this.read_only = read_only;
	}

	public Double getDefault_value() {
		return default_value;
	}

	public void setDefault_value(Double default_value) {
		this.default_value = default_value;
	}

	/** Children by name, in order. */
	public Map<String, ConfigurationElement> getChildMap() {
		return children;
	}

	public List<ConfigurationElement> getChildElements() {
		return new ArrayList<ConfigurationElement>(children.values());
	}

	public Set<ConfigurationElement> getChildren() {
		return new LinkedHashSet<ConfigurationElement>(children.values());
	}

	/** The descendant at a path relative to this node ("a|b"), or null. */
	public ConfigurationElement getElementByPath(String relativePath) {
		ConfigurationElement node = this;
		for (String name : relativePath.split("\\|")) {
			node = node.children.get(name.trim());
			if (node == null) {
				return null;
			}
		}
		return node;
	}

	public Set<ConfigurationValue> getValues() {
		return values;
	}

	public void addChild(ConfigurationElement child) throws ConfigurationElementException {
		child.setParent(this);
		children.put(child.getName(), child);
		if (isStored()) {
			child.saveTo(store, childPath(child.getName()), Integer.MAX_VALUE);
		}
	}

	public void removeChild(ConfigurationElement child) {
		children.remove(child.getName());
	}

	protected void addValue(ConfigurationValue value) throws ConfigurationElementException {
		values.add(value);
		if (isStored()) {
			saveTo(store, storePath, 0);
		}
	}

	public boolean isStored() {
		return store != null;
	}

	/** Path relative to the settings base path; set once the node is stored. */
	public String getStorePath() {
		return storePath;
	}

	/** Marks a node read from the store (no writing). */
	public void attach(FileConfigurationStore store, String storePath) {
		this.store = store;
		this.storePath = storePath;
	}

	private String childPath(String name) {
		return storePath.length() == 0 ? name : storePath + "|" + name;
	}

	/**
	 * Writes this node (and its children, down to depth) to the store under the path and marks
	 * it stored. Templates are skipped.
	 */
	public void saveTo(FileConfigurationStore target, String path, int depth) throws ConfigurationElementException {
		if (template) {
			return;
		}
		String text = storedText();
		try {
			// a category is written as a line of its own only while nothing below it is written
			if (text != null || depth <= 0 || !hasStoredChildren()) {
				target.put(path, text);
			}
		} catch (IOException e) {
			throw new ConfigurationElementException("Cannot write " + path + " to " + target.getFile(), e);
		}
		attach(target, path);
		if (depth > 0) {
			for (ConfigurationElement child : children.values()) {
				child.saveTo(target, childPath(child.getName()), depth - 1);
			}
		}
	}

	private boolean hasStoredChildren() {
		for (ConfigurationElement child : children.values()) {
			if (!child.template) {
				return true;
			}
		}
		return false;
	}

	/** The text stored for this node: null for a category, the value for a property. */
	protected abstract String storedText();
}
