// Stand-in for the platform's configuration service, backed by the settings file (FileConfigurationStore).
package com.unica.manager.configuration;

import com.unica.manager.configuration.FileConfigurationStore.Node;
import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.configuration.datamodel.ConfigurationValue;
import com.unica.manager.configuration.datamodel.DropdownProperty;
import com.unica.manager.configuration.datamodel.IntegerProperty;
import com.unica.manager.configuration.datamodel.NumericProperty;
import com.unica.manager.configuration.datamodel.Property;
import com.unica.manager.exceptions.ConfigurationElementException;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every lookup builds fresh elements from the settings file. Only paths under
 * {@link FileConfigurationStore#BASE_PATH} exist. A property read from the file becomes an
 * IntegerProperty or NumericProperty when its text is a number, else a DropdownProperty.
 */
public class ConfigurationManager implements IConfigurationManager {

	private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	/** Element ids stay the same for a path during the life of the process. */
	private final Map<String, Long> idsByPath = new ConcurrentHashMap<String, Long>();
	private final Map<Long, String> pathsById = new ConcurrentHashMap<Long, String>();
	private final AtomicLong nextId = new AtomicLong(1);

	public static IConfigurationManager getInstance() {
		return INSTANCE;
	}

	public ConfigurationElement getElementByPath(String path) throws ConfigurationElementException {
		return lookup(path, 0);
	}

	public ConfigurationElement getElementHierarchyByPath(String path) throws ConfigurationElementException {
		return lookup(path, Integer.MAX_VALUE);
	}

	public ConfigurationElement getElementHierarchyByPath(String path, int depth) throws ConfigurationElementException {
		return lookup(path, depth);
	}

	public void refreshElement(ConfigurationElement element) throws ConfigurationElementException {
		FileConfigurationStore store = FileConfigurationStore.getInstance();
		try {
			store.reload();
		} catch (IOException e) {
			throw new ConfigurationElementException("Cannot read " + store.getFile(), e);
		}
	}

	public void insert(Long parentId, int depth, ConfigurationElement element) throws ConfigurationElementException {
		String parentPath = parentId == null ? null : pathsById.get(parentId);
		if (parentPath == null) {
			throw new ConfigurationElementException("No configuration element with id " + parentId);
		}
		String path = parentPath.length() == 0 ? element.getName() : parentPath + "|" + element.getName();
		element.saveTo(FileConfigurationStore.getInstance(), path, depth);
	}

	public void update(ConfigurationElement element) throws ConfigurationElementException {
		element.saveTo(FileConfigurationStore.getInstance(), storedPath(element), Integer.MAX_VALUE);
	}

	public void delete(ConfigurationElement element) throws ConfigurationElementException {
		FileConfigurationStore store = FileConfigurationStore.getInstance();
		try {
			store.remove(storedPath(element));
		} catch (IOException e) {
			throw new ConfigurationElementException("Cannot write " + store.getFile(), e);
		}
	}

	public void deleteElement(ConfigurationElement element) throws ConfigurationElementException {
		delete(element);
	}

	private static String storedPath(ConfigurationElement element) throws ConfigurationElementException {
		if (element.getStorePath() != null) {
			return element.getStorePath();
		}
		ConfigurationElement parent = element.getParent();
		if (parent == null || parent.getStorePath() == null) {
			throw new ConfigurationElementException("Configuration element " + element.getName() + " is not stored");
		}
		String p = parent.getStorePath();
		return p.length() == 0 ? element.getName() : p + "|" + element.getName();
	}

	private ConfigurationElement lookup(String path, int depth) throws ConfigurationElementException {
		if (path == null || !isUnderBase(path)) {
			return null;
		}
		FileConfigurationStore store = FileConfigurationStore.getInstance();
		Node node;
		try {
			node = store.getRoot().find(path);
		} catch (IOException e) {
			throw new ConfigurationElementException("Cannot read " + store.getFile(), e);
		}
		if (node == null) {
			return null;
		}
		String name = node.getName().length() == 0 ? "Interact" : node.getName();
		return build(store, node, name, depth);
	}

	private static boolean isUnderBase(String path) {
		String p = path.trim().toLowerCase(Locale.ROOT);
		String base = FileConfigurationStore.BASE_PATH.toLowerCase(Locale.ROOT);
		return p.replaceAll("\\s*\\|\\s*", "|").equals(base) || p.replaceAll("\\s*\\|\\s*", "|").startsWith(base + "|");
	}

	private ConfigurationElement build(FileConfigurationStore store, Node node, String name, int depth)
			throws ConfigurationElementException {
		ConfigurationElement element;
		if (node.isCategory()) {
			element = new Category();
		} else {
			element = newProperty(node.getValue());
		}
		element.setInternal_name(name);
		element.setDisplay_name(name);
		element.setId(idFor(node.getPath()));
		if (depth > 0 && element instanceof Category) {
			for (Node child : node.getChildren()) {
				((Category) element).getChildMap().put(child.getName(), build(store, child, child.getName(), depth - 1));
				element.getChildMap().get(child.getName()).setParent(element);
			}
		}
		element.attach(store, node.getPath());
		return element;
	}

	private static Property newProperty(String text) throws ConfigurationElementException {
		Property property;
		ConfigurationValue value = new ConfigurationValue();
		value.setString_value(text);
		value.setSelected(true);
		Double number = parseNumber(text);
		if (number == null) {
			property = new DropdownProperty();
		} else {
			property = number.doubleValue() == Math.rint(number.doubleValue()) ? new IntegerProperty() : new NumericProperty();
			value.setNumeric_value(number);
		}
		value.setConfigurationElement(property);
		property.addChildValue(value);
		return property;
	}

	private static Double parseNumber(String text) {
		if (text == null || !text.trim().matches("[-+]?\\d+(\\.\\d+)?")) {
			return null;
		}
		return Double.valueOf(text.trim());
	}

	private Long idFor(String path) {
		String key = path.toLowerCase(Locale.ROOT);
		Long id = idsByPath.get(key);
		if (id == null) {
			synchronized (this) {
				id = idsByPath.get(key);
				if (id == null) {
					id = nextId.getAndIncrement();
					idsByPath.put(key, id);
					pathsById.put(id, path);
				}
			}
		}
		return id;
	}
}
