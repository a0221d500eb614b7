package com.pridaria.interact.util;

import java.io.Serializable;
import java.util.Locale;

/**
 * A string that equals and hashes without regard to case, so "Abc" and "ABC" are the same key.
 * The text as given is kept and returned by toString and getOriginalString.
 */
public final class CaseInsensitiveString implements Serializable {

	private static final long serialVersionUID = 4711213306436815525L;

	private final String originalString;
	/**
	 * Lower-cased once, so equals and hashCode do not fold the case on every call.
	 */
	private final String foldedString;

	/**
	 * A null string would throw in toLowerCase, which is why create returns null for null.
	 */
	private CaseInsensitiveString(String str) {
		this.originalString = str;
		// Locale.ENGLISH folds the same under every default locale; under a Turkish locale, "I"
		// would lower to a dotless i.
		this.foldedString = str.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Returns null for a null string, so a null key stays null.
	 */
	public static CaseInsensitiveString create(String str) {
		return str == null ? null : new CaseInsensitiveString(str);
	}

	/**
	 * Instances are immutable, so an existing one is returned as it is.
	 */
	public static CaseInsensitiveString create(CaseInsensitiveString str) {
		return str;
	}

	public String getOriginalString() {
		return originalString;
	}

	@Override
	public int hashCode() {
		return foldedString.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CaseInsensitiveString)) {
			return false;
		}
		// Compares only the folded forms, so equal instances may still return different original
		// strings.
		return foldedString.equals(((CaseInsensitiveString) obj).foldedString);
	}

	@Override
	public String toString() {
		return originalString;
	}
}
