package com.zennoren.external;

import com.untzuntz.ustack.main.UOpts;

import org.apache.commons.codec.digest.DigestUtils;

public class RoviAPI {

	/** Rovi request signature: MD5 hex of API key + shared secret + Unix time in seconds */
	public static String getSignature() {
		return DigestUtils.md5Hex(UOpts.getString("RoviAPIKey", "") + UOpts.getString("RoviSecret", "") + (System.currentTimeMillis() / 1000));
	}

}
