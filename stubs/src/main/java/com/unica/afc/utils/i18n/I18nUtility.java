// Stand-in for the platform's locale-aware formatting helpers.
package com.unica.afc.utils.i18n;

import java.text.DateFormat;
import java.util.Date;

public class I18nUtility {

	/** Date and time in the default locale's medium style. */
	public static String formatDateTime(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
	}
}
