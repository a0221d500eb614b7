// Stand-in for the platform's message reference: a message key, its arguments and the bundle that holds it.
package com.unica.campaign.core.i18n;

import java.io.Serializable;
import java.util.Arrays;

public class I18NParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final String[] args;
	private final String bundle;

	public I18NParams(String key, String[] args, String bundle) {
		this.key = key;
		this.args = args;
		this.bundle = bundle;
	}

	public String getKey() {
		return key;
	}

	public String[] getArgs() {
		return args;
	}

	public String getBundle() {
		return bundle;
	}

	@Override
	public String toString() {
		return args == null || args.length == 0 ? key : key + " " + Arrays.toString(args);
	}
}
