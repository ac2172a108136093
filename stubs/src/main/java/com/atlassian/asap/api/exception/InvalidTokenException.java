// Stand-in for the token library's exception, which is not served here: a token that can't be
// made from the claims it was given.
package com.atlassian.asap.api.exception;

public class InvalidTokenException extends Exception {
    public InvalidTokenException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
