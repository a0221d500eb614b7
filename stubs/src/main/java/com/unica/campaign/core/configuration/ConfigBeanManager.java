// Stand-in for the configuration framework's bean registry: builds every bean of a manifest from the settings file.
package com.unica.campaign.core.configuration;

import com.unica.campaign.core.exceptions.BugException;
import com.unica.campaign.core.exceptions.ErrorCodeWithBundle;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.unica.manager.configuration.FileConfigurationStore;
import com.unica.manager.configuration.FileConfigurationStore.Node;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Every {@link #initialize} reads the settings file again and builds all beans afresh. The new set
 * replaces the current one only when it was read without errors, so a broken edit leaves the last
 * good beans in place. Beans under a sub-key are found ignoring the key's case.
 */
public class ConfigBeanManager implements ConfigBeanSource {

	private static final Logger LOG = Logger.getLogger(ConfigBeanManager.class.getName());
	private static final ConfigBeanManager INSTANCE = new ConfigBeanManager();
	private static final String SINGLE = "";

	private volatile Map<Class<?>, Map<String, Object>> beans;

	public static ConfigBeanManager getInstance() {
		return INSTANCE;
	}

	public ConfigErrors initialize(ConfigBeanManifest manifest, ConfigBeanPolicy policy)
			throws ConfigurationException, EnvironmentException {
		FileConfigurationStore store = FileConfigurationStore.getInstance();
		Node base;
		try {
			store.reload();
			base = store.getRoot().find(policy.getBasePath());
		} catch (IOException e) {
			throw new EnvironmentException(StoreError.SETTINGS_FILE_UNREADABLE,
					new Serializable[] { store.getFile().getPath(), e.getMessage() }, e);
		}
		if (base == null) {
			throw new ConfigurationException(StoreError.BASE_PATH_MISSING, new Serializable[] { policy.getBasePath() });
		}
		ConfigReader reader = new ConfigReader(base);
		ConfigErrors errors = new ConfigErrors();
		Map<Class<?>, Map<String, Object>> built = new LinkedHashMap<Class<?>, Map<String, Object>>();
		for (ConfigBean prototype : manifest.getBeans()) {
			Map<String, Object> byKey = new LinkedHashMap<String, Object>();
			String enumPath = prototype.getSubkeyEnumerationPath();
			if (enumPath == null) {
				prototype.initialize(null, null, reader, this, errors);
				byKey.put(SINGLE, prototype);
			} else {
				for (String key : reader.getBeanKeys(null, new PropertyPath(enumPath))) {
					ConfigBean bean = newInstance(prototype.getClass());
					bean.initialize(key, null, reader, this, errors);
					byKey.put(key.toLowerCase(Locale.ROOT), bean);
				}
			}
			built.put(prototype.getClass(), byKey);
		}
		if (errors.getErrorsAndWarnings().isEmpty()) {
			beans = built;
		}
		return errors;
	}

	private static ConfigBean newInstance(Class<? extends ConfigBean> cls) {
		try {
			return cls.newInstance();
		} catch (InstantiationException e) {
			throw new BugException("Cannot create config bean " + cls.getName() + ": " + e);
		} catch (IllegalAccessException e) {
			throw new BugException("Cannot create config bean " + cls.getName() + ": " + e);
		}
	}

	public Object getBean(Class<?> beanClass) {
		return getBean(beanClass, null, null);
	}

	public Object getBean(Class<?> beanClass, String partitionName, String subKey) {
		Map<Class<?>, Map<String, Object>> current = beans;
		if (current == null) {
			throw new BugException("ConfigBeanManager not initialized");
		}
		Map<String, Object> byKey = current.get(beanClass);
		if (byKey == null) {
			return null;
		}
		return byKey.get(subKey == null ? SINGLE : subKey.toLowerCase(Locale.ROOT));
	}

	public boolean isBeanAvailable(Class<?> beanClass, String partitionName, String subKey) {
		return beans != null && getBean(beanClass, partitionName, subKey) != null;
	}

	public void logBeans() {
		Map<Class<?>, Map<String, Object>> current = beans;
		if (current == null) {
			return;
		}
		for (Map.Entry<Class<?>, Map<String, Object>> e : current.entrySet()) {
			LOG.info(e.getKey().getName() + (e.getValue().containsKey(SINGLE) ? "" : " " + e.getValue().keySet()));
		}
	}

	/** Errors of the store itself. */
	private enum StoreError implements ErrorCodeWithBundle {
		SETTINGS_FILE_UNREADABLE("Cannot read the settings file {0}: {1}"),
		BASE_PATH_MISSING("The settings file has no {0} settings");

		private final String message;

		StoreError(String message) {
			this.message = message;
		}

		public String getErrorCode() {
			return name();
		}

		public String getResourceKey() {
			return "com.unica.campaign.core.Config." + name();
		}

		public String getMessage() {
			return message;
		}
	}
}
