// Stand-in for the token library's header generator, which is not served here. It signs for real:
// each call reads an RSA private key in PKCS#8 PEM from the file it was made with and hands the
// RS256 signing to nimbus-jose-jwt.
package com.atlassian.asap.core.client.http;

import com.atlassian.asap.api.Jwt;
import com.atlassian.asap.api.client.http.AuthorizationHeaderGenerator;
import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.asap.api.exception.InvalidTokenException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import static org.apache.commons.lang3.StringUtils.isBlank;

public class AuthorizationHeaderGeneratorImpl implements AuthorizationHeaderGenerator {
    private final URI privateKeyPath;

    private AuthorizationHeaderGeneratorImpl(final URI privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
    }

    /**
     * The key is read on each call, not here, so a missing file fails the first request.
     */
    public static AuthorizationHeaderGenerator createDefault(final URI privateKeyPath) {
        return new AuthorizationHeaderGeneratorImpl(privateKeyPath);
    }

    @Override
    public String generateAuthorizationHeader(final Jwt jwt) throws InvalidTokenException, CannotRetrieveKeyException {
        if (isBlank(jwt.getIssuer()) || isBlank(jwt.getKeyId())) {
            throw new InvalidTokenException("A token needs an issuer and a key id", null);
        }
        final SignedJWT token = new SignedJWT(
                new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(jwt.getKeyId()).build(),
                new JWTClaimsSet.Builder()
                        .issuer(jwt.getIssuer())
                        .audience(jwt.getAudience())
                        .jwtID(jwt.getJwtId())
                        .issueTime(Date.from(jwt.getIssuedAt()))
                        .expirationTime(Date.from(jwt.getExpiry()))
                        .build());
        try {
            token.sign(new RSASSASigner(readPrivateKey()));
        } catch (JOSEException e) {
            throw new InvalidTokenException("Could not sign the token", e);
        }
        return "Bearer " + token.serialize();
    }

    private PrivateKey readPrivateKey() throws CannotRetrieveKeyException {
        try {
            final String pem = Files.readString(Path.of(privateKeyPath));
            final String base64 = pem.replaceAll("-----(BEGIN|END) PRIVATE KEY-----|\\s", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new CannotRetrieveKeyException("Could not read the private key at " + privateKeyPath, e);
        }
    }
}
