// Stand-in for uStack's UEntryValidation (not served): e-mail address check.
package com.untzuntz.ustack.uisupport;

import java.util.List;
import java.util.regex.Pattern;

public class UEntryValidation {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

	public static List<UEntryError> validateEmailAddress(String fieldName, String value) {
		List<UEntryError> ret = UEntryError.getEmptyList();
		if (value == null || !EMAIL.matcher(value).matches())
			ret.add(new UEntryError(fieldName, "Invalid e-mail address"));
		return ret;
	}

}
