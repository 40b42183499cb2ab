// Stand-in for uStack's UEntryError (not served): one invalid form field.
package com.untzuntz.ustack.uisupport;

import java.util.ArrayList;
import java.util.List;

public record UEntryError(String fieldName, String errorText) {

	public static List<UEntryError> getEmptyList() {
		return new ArrayList<UEntryError>();
	}

}
