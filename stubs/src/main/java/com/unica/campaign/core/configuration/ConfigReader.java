// Stand-in for the configuration framework's reader: typed reads of the settings file, with defaults and checks.
package com.unica.campaign.core.configuration;

import com.unica.campaign.core.configuration.validation.IntValidator;
import com.unica.campaign.core.configuration.validation.StringValidator;
import com.unica.campaign.core.i18n.I18NParams;
import com.unica.manager.configuration.FileConfigurationStore.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads one snapshot of the settings tree. Paths are relative to the policy's base path.
 * <ul>
 * <li>A missing string or dropdown gives its default (null without one) and no error.</li>
 * <li>A missing or blank int or boolean gives its default; without one it is an error.</li>
 * <li>Checks run on the value read (for strings also on a missing value without default), never on a default.</li>
 * </ul>
 * The partition argument is ignored: the store has no partitions.
 */
public class ConfigReader {

	static final String BUNDLE = "resourcebundles/coreconfigmessages";

	private final Node base;

	public ConfigReader(Node base) {
		this.base = base;
	}

	private Node node(PropertyPath path) {
		return path == null || path.getPath() == null ? null : base.find(path.getPath());
	}

	private String raw(PropertyPath path) {
		Node n = node(path);
		return n == null ? null : n.getValue();
	}

	private static String blankToNull(String s) {
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	public StringValue getStringValue(PropertyPath path, String partitionName, StringValidator validator,
			ConfigErrors errors) {
		return getStringValue(path, partitionName, null, validator, errors);
	}

	public StringValue getStringValue(PropertyPath path, String partitionName, String defaultValue,
			StringValidator validator, ConfigErrors errors) {
		String value = raw(path);
		if (value == null && defaultValue != null) {
			return new StringValue(path, defaultValue);
		}
		if (validator != null) {
			validator.validate(value, path, errors);
		}
		return new StringValue(path, value);
	}

	public StringValue getDropdownValue(PropertyPath path, String partitionName, ConfigErrors errors) {
		return getDropdownValue(path, partitionName, null, errors);
	}

	public StringValue getDropdownValue(PropertyPath path, String partitionName, String defaultValue,
			ConfigErrors errors) {
		String value = blankToNull(raw(path));
		return new StringValue(path, value == null ? defaultValue : value);
	}

	public IntValue getIntValue(PropertyPath path, String partitionName, IntValidator validator, ConfigErrors errors) {
		Integer value = readInt(path, errors);
		if (value == null) {
			if (blankToNull(raw(path)) == null) {
				missing(path, errors);
			}
			return new IntValue(path, 0);
		}
		if (validator != null) {
			validator.validate(value, path, errors);
		}
		return new IntValue(path, value);
	}

	public IntValue getIntValue(PropertyPath path, String partitionName, int defaultValue, IntValidator validator,
			ConfigErrors errors) {
		if (blankToNull(raw(path)) == null) {
			return new IntValue(path, defaultValue);
		}
		Integer value = readInt(path, errors);
		if (value == null) {
			return new IntValue(path, defaultValue);
		}
		if (validator != null) {
			validator.validate(value, path, errors);
		}
		return new IntValue(path, value);
	}

	public NullableIntValue getNullableIntValue(PropertyPath path, String partitionName, IntValidator validator,
			ConfigErrors errors) {
		Integer value = readInt(path, errors);
		if (value != null && validator != null) {
			validator.validate(value, path, errors);
		}
		return new NullableIntValue(path, value);
	}

	public BooleanValue getBooleanValue(PropertyPath path, String partitionName, ConfigErrors errors) {
		Boolean value = readBoolean(path, errors);
		if (value == null) {
			if (blankToNull(raw(path)) == null) {
				missing(path, errors);
			}
			return new BooleanValue(path, false);
		}
		return new BooleanValue(path, value);
	}

	public BooleanValue getBooleanValue(PropertyPath path, String partitionName, boolean defaultValue,
			ConfigErrors errors) {
		Boolean value = readBoolean(path, errors);
		return new BooleanValue(path, value == null ? defaultValue : value);
	}

	/** The names of the child categories of the path, in file order; empty when there are none. */
	public List<String> getBeanKeys(String partitionName, PropertyPath parent) {
		List<String> keys = new ArrayList<String>();
		Node n = node(parent);
		if (n != null) {
			for (Node child : n.getChildren()) {
				if (child.isCategory()) {
					keys.add(child.getName());
				}
			}
		}
		return keys;
	}

	/** True when the path names a category or a property. */
	public boolean hasElement(PropertyPath path, String partitionName) {
		return node(path) != null;
	}

	/** The number at the path; null when it is missing, blank or not a number (the last is an error). */
	private Integer readInt(PropertyPath path, ConfigErrors errors) {
		String value = blankToNull(raw(path));
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			errors.addError(path, new I18NParams("com.unica.campaign.core.Config.notAnInteger", new String[] { value },
					BUNDLE));
			return null;
		}
	}

	/** true/yes or false/no, any case; null when missing or blank, an error when something else. */
	private Boolean readBoolean(PropertyPath path, ConfigErrors errors) {
		String value = blankToNull(raw(path));
		if (value == null) {
			return null;
		}
		if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)) {
			return Boolean.FALSE;
		}
		errors.addError(path, new I18NParams("com.unica.campaign.core.Config.notABoolean", new String[] { value },
				BUNDLE));
		return null;
	}

	private static void missing(PropertyPath path, ConfigErrors errors) {
		errors.addError(path, new I18NParams("com.unica.campaign.core.Config.missingValue", null, BUNDLE));
	}
}
