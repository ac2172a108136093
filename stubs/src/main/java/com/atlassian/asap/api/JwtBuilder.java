// Stand-in for the token library's builder, which is not served here. Each build() gives the token
// a fresh id, issues it now and lets it expire a minute later.
package com.atlassian.asap.api;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

public final class JwtBuilder {
    private static final Duration LIFETIME = Duration.ofMinutes(1);

    private String issuer;
    private String keyId;
    private String audience;

    private JwtBuilder() {
    }

    public static JwtBuilder newJwt() {
        return new JwtBuilder();
    }

    /**
     * Copies the issuer, key id and audience; the id and times are new at build().
     */
    public static JwtBuilder newFromPrototype(final Jwt prototype) {
        return newJwt().issuer(prototype.getIssuer()).keyId(prototype.getKeyId()).audience(prototype.getAudience());
    }

    public JwtBuilder issuer(final String issuer) {
        this.issuer = issuer;
        return this;
    }

    public JwtBuilder keyId(final String keyId) {
        this.keyId = keyId;
        return this;
    }

    public JwtBuilder audience(final String audience) {
        this.audience = audience;
        return this;
    }

    public Jwt build() {
        final Instant now = Instant.now();
        return new Jwt(issuer, keyId, audience, UUID.randomUUID().toString(), now, now.plus(LIFETIME));
    }
}
