// Stand-in for the token library's exception, which is not served here: the private key that signs
// a token can't be read or parsed.
package com.atlassian.asap.api.exception;

public class CannotRetrieveKeyException extends Exception {
    public CannotRetrieveKeyException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
