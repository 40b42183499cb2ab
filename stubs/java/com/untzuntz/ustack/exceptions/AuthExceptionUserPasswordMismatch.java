// Stand-in for uStack's AuthExceptionUserPasswordMismatch (not served): a known user with a wrong password or token.
package com.untzuntz.ustack.exceptions;

public class AuthExceptionUserPasswordMismatch extends AuthenticationException {

	private static final long serialVersionUID = 1L;

	public AuthExceptionUserPasswordMismatch(String msg) {
		super(msg);
	}

}
