// Stand-in for the configuration framework's collector of setting errors found while the beans are read.
package com.unica.campaign.core.configuration;

import com.unica.campaign.core.i18n.I18NParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigErrors {

	private final List<Entry> entries = new ArrayList<Entry>();

	public synchronized void addError(PropertyPath path, I18NParams message) {
		entries.add(new Entry(path, message));
	}

	public synchronized List<Entry> getErrorsAndWarnings() {
		return Collections.unmodifiableList(new ArrayList<Entry>(entries));
	}

	public static class Entry {
		private final PropertyPath path;
		private final I18NParams message;

		Entry(PropertyPath path, I18NParams message) {
			this.path = path;
			this.message = message;
		}

		public PropertyPath getPath() {
			return path;
		}

		public I18NParams getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return path.getPropertyPathForLog() + ": " + message;
		}
	}
}
