// Stand-in for uStack's HashSignature (not served): SHA-256 as lower-case hex.
package com.untzuntz.ustack.util;

import org.apache.commons.codec.digest.DigestUtils;

public class HashSignature {

	public static String sha256Digest(String text) {
		return DigestUtils.sha256Hex(text);
	}

}
