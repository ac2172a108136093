// Stand-in for the token library's claims, which are not served here: the issuer, key id and
// audience of a token, with its id and the times it is issued and expires. JwtBuilder makes it.
package com.atlassian.asap.api;

import java.time.Instant;

public final class Jwt {
    private final String issuer;
    private final String keyId;
    private final String audience;
    private final String jwtId;
    private final Instant issuedAt;
    private final Instant expiry;

    Jwt(final String issuer, final String keyId, final String audience, final String jwtId,
        final Instant issuedAt, final Instant expiry) {
        this.issuer = issuer;
        this.keyId = keyId;
        this.audience = audience;
        this.jwtId = jwtId;
        this.issuedAt = issuedAt;
        this.expiry = expiry;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getAudience() {
        return audience;
    }

    public String getJwtId() {
        return jwtId;
    }

    public Instant getIssuedAt() {
        return issuedAt;
    }

    public Instant getExpiry() {
        return expiry;
    }
}
