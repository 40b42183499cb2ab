// Stand-in for uStack's Authentication (not served): checks a password (or the stored hash) against the account's SHA-256 hash.
package com.untzuntz.ustack.aaa;

import com.untzuntz.ustack.data.UserAccount;
import com.untzuntz.ustack.exceptions.AuthExceptionUserPasswordMismatch;
import com.untzuntz.ustack.exceptions.AuthenticationException;
import com.untzuntz.ustack.util.HashSignature;

import java.security.SecureRandom;

public class Authentication {

	private static final String PASSWORD_CHARS = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SecureRandom random = new SecureRandom();

	public static UserAccount authenticateUser(String userName, String password) throws AuthenticationException {
		return authenticateUserHash(userName, password == null ? null : HashSignature.sha256Digest(password));
	}

	public static UserAccount authenticateUserHash(String userName, String storedHash) throws AuthenticationException {
		UserAccount user = userName == null ? null : UserAccount.getUser(userName);
		if (user == null || user.isDisabled())
			throw new AuthenticationException("Unknown or disabled user: " + userName);
		if (storedHash == null || !storedHash.equals(user.getString("password")))
			throw new AuthExceptionUserPasswordMismatch("Wrong password for user: " + userName);
		return user;
	}

	public static String generatePassword() {
		StringBuilder pw = new StringBuilder();
		for (int i = 0; i < 10; i++)
			pw.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
		return pw.toString();
	}

}
