// Stand-in for the token library's interface, which is not served here: turns a Jwt into the value
// of an HTTP Authorization header.
package com.atlassian.asap.api.client.http;

import com.atlassian.asap.api.Jwt;
import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.asap.api.exception.InvalidTokenException;

public interface AuthorizationHeaderGenerator {
    String generateAuthorizationHeader(Jwt jwt) throws InvalidTokenException, CannotRetrieveKeyException;
}
