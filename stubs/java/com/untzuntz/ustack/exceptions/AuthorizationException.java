// Stand-in for uStack's AuthorizationException (not served): the user's roles lack a permission.
package com.untzuntz.ustack.exceptions;

public class AuthorizationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthorizationException(String msg) {
		super(msg);
	}

}
