// Stand-in for uStack's AuthenticationException (not served): an unknown, disabled or wrongly authenticated user.
package com.untzuntz.ustack.exceptions;

public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String msg) {
		super(msg);
	}

}
