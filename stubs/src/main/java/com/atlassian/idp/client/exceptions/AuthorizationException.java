// Stand-in for the identity client's exception, which is not served here: the checked exception
// that every ThrongClient call declares when no authorization header can be made.
package com.atlassian.idp.client.exceptions;

public class AuthorizationException extends Exception {
    public AuthorizationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
