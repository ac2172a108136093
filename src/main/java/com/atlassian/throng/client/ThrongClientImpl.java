/*
 * Implements a blocking HTTP client for a userbase service's user, group, attribute and event
 * endpoints. Each write method checks its identifiers, builds a SCIM JSON body, adds a JWT
 * Authorization header, runs the request, checks the status code and returns the response's ETag
 * as a WriteToken. The read methods send GET requests and pass the still-open response body to
 * StreamProcessor, which turns it into a Stream of decoded elements. Every URI is built by placing
 * versioned segments after the base URL's own path. Every request is authorized through
 * addAuthHeader, which builds a new JWT from one shared prototype.
 */
package com.atlassian.throng.client;

import com.atlassian.asap.api.Jwt;
import com.atlassian.asap.api.JwtBuilder;
import com.atlassian.asap.api.client.http.AuthorizationHeaderGenerator;
import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.asap.api.exception.InvalidTokenException;
import com.atlassian.asap.core.client.http.AuthorizationHeaderGeneratorImpl;
import com.atlassian.idp.client.exceptions.AuthorizationException;
import com.atlassian.idp.model.ImmutableAtlassianScimExtension;
import com.atlassian.idp.model.ImmutableScimAttribute;
import com.atlassian.idp.model.ImmutableScimGroup;
import com.atlassian.idp.model.ImmutableScimGroupMember;
import com.atlassian.idp.model.ImmutableScimPatchOp;
import com.atlassian.idp.model.ImmutableScimUser;
import com.atlassian.idp.model.ScimAttributes;
import com.atlassian.idp.model.ScimGroupMember;
import com.atlassian.idp.model.ScimOperation;
import com.atlassian.idp.model.ScimOperations;
import com.atlassian.idp.model.ScimPatchOp;
import com.atlassian.throng.event.GlobalEvent;
import com.atlassian.throng.event.UserbaseEvent;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultServiceUnavailableRetryStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import static com.google.common.base.Preconditions.checkArgument;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * All fields are set once in the constructor, so on the client side no method depends on state
 * left by another and the methods can be called in any order.
 */
public class ThrongClientImpl implements ThrongClient {
    /**
     * Set on the prototype in defaultClient and set again in addAuthHeader on every token, so a
     * prototype supplied to the constructor with a different audience is overridden on each
     * request.
     */
    private static final String AUDIENCE = "throng";
    private static final String APPLICATION_SCIM_JSON_MIME_TYPE = "application/scim+json";
    /**
     * Declares UTF-8 on SCIM request bodies, so StringEntity encodes names, descriptions and
     * attribute values as UTF-8 and the server is told which charset was used.
     */
    private static final ContentType APPLICATION_SCIM_JSON_CONTENT_TYPE =
            ContentType.create(APPLICATION_SCIM_JSON_MIME_TYPE, StandardCharsets.UTF_8);
    /**
     * Memoized, so the mapper is built on the first get and then shared by all instances. It adds
     * java.time and Optional support and ignores unknown JSON properties, so event payloads with
     * extra fields still decode. In this class it is only used to read event streams; request
     * bodies are written with the per-instance objectMapper.
     */
    @VisibleForTesting
    public static final Supplier<ObjectMapper> OBJECT_MAPPER = Suppliers.memoize(() -> new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    );

    private final HttpClient httpClient;
    private final URI baseUrl;
    private final AuthorizationHeaderGenerator authorizationHeaderGenerator;
    /**
     * Plain mapper with no extra modules, used only to serialize SCIM request bodies.
     */
    private final ObjectMapper objectMapper;
    /**
     * Holds the issuer, key id and audience claims; addAuthHeader copies it for each request and
     * never sends it as is.
     */
    private final Jwt jwtPrototype;

    /**
     * Wires a retrying Apache HttpClient, a header generator that reads the signing key from
     * privateKeyPath, and a prototype JWT carrying the issuer, key id and fixed audience.
     */
    public static ThrongClient defaultClient(
            final URI baseUrl,
            final String asapIssuer,
            final String asapKeyId,
            final URI privateKeyPath) {
        // Retries a request up to 5 more times, 100 ms apart, but only when the server answers
        // 503; other status codes and I/O errors are returned to the caller unchanged.
        ServiceUnavailableRetryStrategy serviceUnavailableRetryStrategy = new DefaultServiceUnavailableRetryStrategy(5, 100);
        HttpClient client = HttpClients.custom().setServiceUnavailableRetryStrategy(serviceUnavailableRetryStrategy).build();
        return new ThrongClientImpl(
                client,
                baseUrl,
                AuthorizationHeaderGeneratorImpl.createDefault(privateKeyPath),
                JwtBuilder.newJwt()
                        .issuer(asapIssuer)
                        .keyId(asapKeyId)
                        .audience(AUDIENCE)
                        .build());
    }

    /**
     * Fails on null collaborators at construction, so a misconfigured client never reaches its
     * first request.
     */
    public ThrongClientImpl(
            final HttpClient httpClient,
            final URI baseUrl,
            final AuthorizationHeaderGenerator authorizationHeaderGenerator,
            final Jwt jwtPrototype) {
        this.httpClient = requireNonNull(httpClient);
        this.baseUrl = requireNonNull(baseUrl);
        this.authorizationHeaderGenerator = requireNonNull(authorizationHeaderGenerator);
        this.jwtPrototype = requireNonNull(jwtPrototype);
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Creates the userbase with a PUT to /v1/userbase/{id} under the base path; any 2xx status is
     * accepted.
     */
    @Override
    public WriteToken createUserbase(String userbaseId)
            throws AuthorizationException, IOException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");

        HttpPut httpRequest = new HttpPut(getUserbaseURI(this.baseUrl, userbaseId));
        // The body is an empty JSON object sent as plain application/json, not the SCIM type used
        // by the other writes.
        String payload = "{}";
        httpRequest.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        // Reads the status and then consumes the body, which releases the connection. Headers stay
        // readable afterwards, which is why extractWriteToken can still read this response.
        final int statusCode = getStatusCodeAndCloseConnection(response);
        // Integer division maps 200–299 to 2, so 201 or 204 passes while 404 gives 4 and throws.
        if (statusCode / 100 != 2) {
            throw new RuntimeException("Failed");
        }

        // Fails unless the reply carries exactly one ETag header.
        return extractWriteToken(response);
    }

    @Override
    public WriteToken deleteUserbase(String userbaseId)
            throws IOException, AuthorizationException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");

        throw new UnsupportedOperationException("Deleting userbases is currently not possible");
    }

    /**
     * PUTs a SCIM user holding the legacy username in the extension plus the active flag to the
     * user's URI. Only userbaseId and aaId are checked; legacyUnicornUsername is passed to the
     * builder unchecked.
     */
    @Override
    public WriteToken associateUser(String userbaseId, String aaId, String legacyUnicornUsername, boolean active)
            throws IOException, AuthorizationException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");
        checkArgument(isNotBlank(aaId), "Atlassian account identifier cannot be blank");

        HttpPut httpRequest = new HttpPut(getUserURI(this.baseUrl, userbaseId, aaId));
        ImmutableScimUser user = ImmutableScimUser.builder()
                .withAtlassianScimExtension(ImmutableAtlassianScimExtension.builder()
                        .withLegacyUnicornUsername(legacyUnicornUsername)
                        .build())
                .withActive(active)
                .build();
        String payload = objectMapper.writeValueAsString(user);
        httpRequest.setEntity(new StringEntity(payload, APPLICATION_SCIM_JSON_CONTENT_TYPE));
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        final int statusCode = getStatusCodeAndCloseConnection(response);
        if (statusCode / 100 != 2) {
            throw new RuntimeException("Failed");
        }

        return extractWriteToken(response);
    }

    /**
     * The request targets the new account id's URI and carries the previous id inside the
     * extension, so one PUT names both ids. The active flag is not set here, unlike in
     * associateUser.
     */
    @Override
    public WriteToken changeAccountIdentifierInUserbase(String userbaseId, String previousAaId, String newAaId, String legacyUnicornUsername)
            throws IOException, AuthorizationException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");
        checkArgument(isNotBlank(previousAaId), "Previous Atlassian account identifier cannot be blank");
        checkArgument(isNotBlank(newAaId), "New Atlassian account identifier cannot be blank");

        HttpPut httpRequest = new HttpPut(getUserURI(this.baseUrl, userbaseId, newAaId));
        ImmutableScimUser user = ImmutableScimUser.builder()
                .withAtlassianScimExtension(ImmutableAtlassianScimExtension.builder()
                        .withLegacyUnicornUsername(legacyUnicornUsername)
                        .withPreviousId(previousAaId)
                        .build())
                .build();
        String payload = objectMapper.writeValueAsString(user);
        httpRequest.setEntity(new StringEntity(payload, APPLICATION_SCIM_JSON_CONTENT_TYPE));
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        final int statusCode = getStatusCodeAndCloseConnection(response);
        if (statusCode / 100 != 2) {
            throw new RuntimeException("Failed");
        }

        return extractWriteToken(response);
    }

    /**
     * DELETE with no body on the user's URI; any 2xx is accepted, including a 204 with no entity.
     */
    @Override
    public WriteToken dissociateUser(String userbaseId, String aaId)
            throws IOException, AuthorizationException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");
        checkArgument(isNotBlank(aaId), "Atlassian account identifier cannot be blank");

        HttpDelete httpRequest = new HttpDelete(getUserURI(this.baseUrl, userbaseId, aaId));
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        final int statusCode = getStatusCodeAndCloseConnection(response);
        if (statusCode / 100 != 2) {
            throw new RuntimeException("Failed");
        }

        return extractWriteToken(response);
    }

    /**
     * An empty map returns Optional.empty() without sending a request, so a token is returned only
     * when a PATCH was actually made.
     */
    @Override
    public Optional<WriteToken> addUserAttributes(String userbaseId, String aaId, Map<String, String> attributesToAdd)
            throws IOException, AuthorizationException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");
        checkArgument(isNotBlank(aaId), "Atlassian account identifier cannot be blank");

        if (attributesToAdd.isEmpty()) {
            return Optional.empty();
        }

        HttpPatch httpRequest = new HttpPatch(getUserURI(this.baseUrl, userbaseId, aaId));
        // Each map entry becomes one ScimAttribute, and all of them go into a single value; for
        // example {a=1, b=2} gives one add operation carrying two attributes.
        JsonNode value = ScimOperations.attributesAsValue(attributesToAdd.entrySet().stream()
                .map(e -> ImmutableScimAttribute.of(e.getKey(), e.getValue()))
                .collect(Collectors.toList()));
        // The path names the attribute collection of the extension as a whole, not individual
        // keys, so one operation covers every entry.
        ScimPatchOp scimPatchOp = ScimPatchOp.of(ScimOperations.newAddOperation()
                .withPath("urn:scim:schemas:extension:atlassian:1.0.attributes")
                .withValue(value)
        );
        String payload = objectMapper.writeValueAsString(scimPatchOp);
        httpRequest.setEntity(new StringEntity(payload, APPLICATION_SCIM_JSON_CONTENT_TYPE));
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        final int statusCode = getStatusCodeAndCloseConnection(response);
        // Only 204 is accepted here, unlike the 2xx range used by the PUT and DELETE calls; a 200
        // reply throws.
        if (statusCode != HttpStatus.SC_NO_CONTENT) {
            throw new RuntimeException("Failed");
        }

        return Optional.of(extractWriteToken(response));
    }

    /**
     * An empty set returns Optional.empty() without a request, mirroring addUserAttributes.
     */
    @Override
    public Optional<WriteToken> deleteUserAttributes(String userbaseId, String aaId, Set<String> attributesToDelete)
            throws IOException, AuthorizationException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");
        checkArgument(isNotBlank(aaId), "Atlassian account identifier cannot be blank");

        if (attributesToDelete.isEmpty()) {
            return Optional.empty();
        }

        HttpPatch httpRequest = new HttpPatch(getUserURI(this.baseUrl, userbaseId, aaId));
        // One remove operation per key, each with a filter path matching that key, all sent in one
        // PATCH; {x, y} gives two operations, in the set's iteration order.
        List<ScimOperation> operations = attributesToDelete.stream().map(attrKey ->
                ScimOperations.newRemoveOperation()
                        .withPath(ScimOperations.attributeKeyEqFilter(attrKey))
        ).collect(Collectors.toList());
        ImmutableScimPatchOp op = ImmutableScimPatchOp.builder()
                .withOperations(operations)
                .build();
        String payload = objectMapper.writeValueAsString(op);
        httpRequest.setEntity(new StringEntity(payload, APPLICATION_SCIM_JSON_CONTENT_TYPE));
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        final int statusCode = getStatusCodeAndCloseConnection(response);
        if (statusCode != HttpStatus.SC_NO_CONTENT) {
            throw new RuntimeException("Failed");
        }

        return Optional.of(extractWriteToken(response));
    }

    /**
     * POSTs a new group to the userbase's Groups collection, so the caller does not supply the
     * group id; only 201 Created is accepted. managementAccess, privilege and memberIds are used
     * directly, with no null check.
     */
    @Override
    public WriteToken createGroup(String userbaseId, String groupName, String description, Collection<String> memberIds,
                                  Map<String, String> attributes,
                                  Optional<GroupPrivilege> privilege,
                                  GroupManagementAccess managementAccess)
            throws IOException, AuthorizationException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");
        checkArgument(isNotBlank(groupName), "Group name cannot be blank");

        HttpPost httpRequest = new HttpPost(getGroupsURI(this.baseUrl, userbaseId));

        ImmutableScimGroup group = ImmutableScimGroup.builder()
                .withDisplayName(groupName)
                .withAtlassianScimExtension(ImmutableAtlassianScimExtension.builder()
                        .withDescription(description)
                        .withAttributes(ScimAttributes.fromMap(attributes))
                        .withManagementAccess(managementAccess.getValue())
                        .withPrivilege(privilege.map(GroupPrivilege::getValue).orElse(null))
                        .build())
                .withMembers(toGroupMembers(memberIds))
                .build();
        String payload = objectMapper.writeValueAsString(group);
        httpRequest.setEntity(new StringEntity(payload, APPLICATION_SCIM_JSON_CONTENT_TYPE));
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        final int statusCode = getStatusCodeAndCloseConnection(response);
        if (statusCode != HttpStatus.SC_CREATED) {
            throw new RuntimeException("Failed");
        }

        return extractWriteToken(response);
    }

    /**
     * PUTs only the display name and description to the group's URI; members and attributes are
     * not in this body. Only 200 is accepted, so a 204 reply throws.
     */
    @Override
    public WriteToken saveGroup(String userbaseId, String groupId, String groupName, String description)
            throws IOException, AuthorizationException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");
        checkArgument(isNotBlank(groupId), "Group identifier cannot be blank");
        checkArgument(isNotBlank(groupName), "Group name cannot be blank");

        HttpPut httpRequest = new HttpPut(getGroupURI(this.baseUrl, userbaseId, groupId));
        ImmutableScimGroup group = ImmutableScimGroup.builder()
                .withDisplayName(groupName)
                .withAtlassianScimExtension(ImmutableAtlassianScimExtension.builder()
                        .withDescription(description)
                        .build())
                .build();
        String payload = objectMapper.writeValueAsString(group);
        httpRequest.setEntity(new StringEntity(payload, APPLICATION_SCIM_JSON_CONTENT_TYPE));
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        final int statusCode = getStatusCodeAndCloseConnection(response);
        if (statusCode != HttpStatus.SC_OK) {
            throw new RuntimeException("Failed");
        }

        return extractWriteToken(response);
    }

    /**
     * DELETE with no body on the group's URI; any 2xx status counts as success.
     */
    @Override
    public WriteToken removeGroup(String userbaseId, String groupId)
            throws IOException, AuthorizationException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");
        checkArgument(isNotBlank(groupId), "Group identifier cannot be blank");

        HttpDelete httpRequest = new HttpDelete(getGroupURI(this.baseUrl, userbaseId, groupId));
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        final int statusCode = getStatusCodeAndCloseConnection(response);
        if (statusCode / 100 != 2) {
            throw new RuntimeException("Failed");
        }

        return extractWriteToken(response);
    }

    /**
     * Same PATCH shape as addUserAttributes, sent to the group's URI; an empty map skips the
     * request.
     */
    @Override
    public Optional<WriteToken> addGroupAttributes(String userbaseId, String groupId, Map<String, String> attributesToAdd)
            throws IOException, AuthorizationException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");
        checkArgument(isNotBlank(groupId), "Group identifier cannot be blank");

        if (attributesToAdd.isEmpty()) {
            return Optional.empty();
        }

        HttpPatch httpRequest = new HttpPatch(getGroupURI(this.baseUrl, userbaseId, groupId));
        JsonNode value = ScimOperations.attributesAsValue(attributesToAdd.entrySet().stream()
                .map(e -> ImmutableScimAttribute.of(e.getKey(), e.getValue()))
                .collect(Collectors.toList()));
        ScimPatchOp scimPatchOp = ScimPatchOp.of(ScimOperations.newAddOperation()
                .withPath("urn:scim:schemas:extension:atlassian:1.0.attributes")
                .withValue(value)
        );
        String payload = objectMapper.writeValueAsString(scimPatchOp);
        httpRequest.setEntity(new StringEntity(payload, APPLICATION_SCIM_JSON_CONTENT_TYPE));
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        final int statusCode = getStatusCodeAndCloseConnection(response);
        if (statusCode != HttpStatus.SC_NO_CONTENT) {
            throw new RuntimeException("Failed");
        }

        return Optional.of(extractWriteToken(response));
    }

    /**
     * Same remove-per-key PATCH as deleteUserAttributes, sent to the group's URI; an empty set
     * skips the request.
     */
    @Override
    public Optional<WriteToken> deleteGroupAttributes(String userbaseId, String groupId, Set<String> attributesToDelete)
            throws IOException, AuthorizationException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");
        checkArgument(isNotBlank(groupId), "Group identifier cannot be blank");

        if (attributesToDelete.isEmpty()) {
            return Optional.empty();
        }

        HttpPatch httpRequest = new HttpPatch(getGroupURI(this.baseUrl, userbaseId, groupId));
        List<ScimOperation> operations = attributesToDelete.stream().map(attrKey ->
                ScimOperations.newRemoveOperation()
                        .withPath(ScimOperations.attributeKeyEqFilter(attrKey))
        ).collect(Collectors.toList());
        ImmutableScimPatchOp op = ImmutableScimPatchOp.builder()
                .withOperations(operations)
                .build();
        String payload = objectMapper.writeValueAsString(op);
        httpRequest.setEntity(new StringEntity(payload, APPLICATION_SCIM_JSON_CONTENT_TYPE));
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        final int statusCode = getStatusCodeAndCloseConnection(response);
        if (statusCode != HttpStatus.SC_NO_CONTENT) {
            throw new RuntimeException("Failed");
        }

        return Optional.of(extractWriteToken(response));
    }

    /**
     * All ids go into a single add operation on the members path, while leaveGroup sends one
     * remove per id; both return Optional.empty() for an empty set without a request.
     */
    @Override
    public Optional<WriteToken> joinGroup(String userbaseId, String groupId, Set<String> aaIds)
            throws IOException, AuthorizationException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");
        checkArgument(isNotBlank(groupId), "Group identifier cannot be blank");

        if (aaIds.isEmpty()) {
            return Optional.empty();
        }

        HttpPatch httpRequest = new HttpPatch(getGroupURI(this.baseUrl, userbaseId, groupId));
        ImmutableScimPatchOp op = ImmutableScimPatchOp.builder()
                .addOperations(ScimOperations.newAddOperation()
                        .withPath("members")
                        .withValue(ScimOperations.membersAsValue(aaIds))
                )
                .build();
        String payload = objectMapper.writeValueAsString(op);
        httpRequest.setEntity(new StringEntity(payload, APPLICATION_SCIM_JSON_CONTENT_TYPE));
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        final int statusCode = getStatusCodeAndCloseConnection(response);
        if (statusCode != HttpStatus.SC_NO_CONTENT) {
            throw new RuntimeException("Failed");
        }

        return Optional.of(extractWriteToken(response));
    }

    @Override
    public Optional<WriteToken> leaveGroup(String userbaseId, String groupId, Set<String> aaIds)
            throws IOException, AuthorizationException {
        checkArgument(isNotBlank(userbaseId), "Userbase identifier cannot be blank");
        checkArgument(isNotBlank(groupId), "Group identifier cannot be blank");

        if (aaIds.isEmpty()) {
            return Optional.empty();
        }

        HttpPatch httpRequest = new HttpPatch(getGroupURI(this.baseUrl, userbaseId, groupId));
        // Each id becomes its own remove operation filtered on that member; {u1, u2} gives two
        // operations in one PATCH.
        List<ScimOperation> operations = aaIds.stream().map(memberId ->
                ScimOperations.newRemoveOperation()
                        .withPath(ScimOperations.memberEqFilter(memberId))
        ).collect(Collectors.toList());
        ImmutableScimPatchOp op = ImmutableScimPatchOp.builder()
                .withOperations(operations)
                .build();
        String payload = objectMapper.writeValueAsString(op);
        httpRequest.setEntity(new StringEntity(payload, APPLICATION_SCIM_JSON_CONTENT_TYPE));
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        final int statusCode = getStatusCodeAndCloseConnection(response);
        if (statusCode != HttpStatus.SC_NO_CONTENT) {
            throw new RuntimeException("Failed");
        }

        return Optional.of(extractWriteToken(response));
    }

    /**
     * Lists stream ids across all userbases; the request accepts JSON and has no query parameters.
     */
    @Override
    public Stream<String> fetchUserbaseStreamIds()
            throws AuthorizationException, IOException {
        URIBuilder uriBuilder = new URIBuilder(this.baseUrl);
        // The versioned path goes after the base URL's own path; scheme, host and any query on
        // baseUrl are kept by the builder.
        uriBuilder.setPath(String.format("/%s/v1/all-userbases/ids", uriBuilder.getPath()));

        HttpGet httpRequest = new HttpGet(buildUriOrFail(uriBuilder));
        httpRequest.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        // Unlike the write calls, the body is not consumed on success: its content goes to
        // StreamProcessor, so the connection stays in use until that content has been read. A
        // non-200 reply's body is consumed before the exception, which gives the connection back.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            EntityUtils.consume(response.getEntity());
            throw new RuntimeException("Failed");
        }

        // Each element of the body is decoded as a String.
        return StreamProcessor.toStream(response.getEntity().getContent(), String.class);
    }

    /**
     * Reads one stream's events, optionally bounded by from and to.
     */
    @Override
    public Stream<UserbaseEvent> fetchUserbaseEvents(String streamId, Optional<Long> from, Optional<Long> to)
            throws AuthorizationException, IOException {
        // The stream id fills the userbase segment of the events path built by
        // getStreamURIBuilder.
        checkArgument(isNotBlank(streamId), "Stream identifier cannot be blank");

        URIBuilder uriBuilder = getStreamURIBuilder(this.baseUrl, streamId);
        // Bounds become query parameters only when present; from=5 with no to gives a single
        // from=5 parameter, and the values are passed through unchanged.
        from.ifPresent(fromValue -> uriBuilder.addParameter("from", fromValue.toString()));
        to.ifPresent(toValue -> uriBuilder.addParameter("to", toValue.toString()));

        HttpGet httpRequest = new HttpGet(buildUriOrFail(uriBuilder));
        httpRequest.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        // Same status handling as the stream-id read: a non-200 reply's body is consumed before
        // the exception.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            EntityUtils.consume(response.getEntity());
            throw new RuntimeException("Failed");
        }

        // Events are decoded with the shared OBJECT_MAPPER, passed as a method reference so its
        // memoized instance is fetched on demand.
        return StreamProcessor.toStream(response.getEntity().getContent(), UserbaseEvent.class, OBJECT_MAPPER::get);
    }

    /**
     * Reads events across all userbases; no identifier is needed, and the optional bounds are
     * handled as in fetchUserbaseEvents.
     */
    @Override
    public Stream<GlobalEvent> fetchAllUserbasesEvents(Optional<Long> from, Optional<Long> to)
            throws AuthorizationException, IOException {
        URIBuilder uriBuilder = new URIBuilder(this.baseUrl);
        uriBuilder.setPath(String.format("/%s/v1/all-userbases/events", uriBuilder.getPath()));
        from.ifPresent(fromValue -> uriBuilder.addParameter("from", fromValue.toString()));
        to.ifPresent(toValue -> uriBuilder.addParameter("to", toValue.toString()));

        HttpGet httpRequest = new HttpGet(buildUriOrFail(uriBuilder));
        httpRequest.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
        addAuthHeader(httpRequest);

        final HttpResponse response = httpClient.execute(httpRequest);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            EntityUtils.consume(response.getEntity());
            throw new RuntimeException("Failed");
        }

        return StreamProcessor.toStream(response.getEntity().getContent(), GlobalEvent.class, OBJECT_MAPPER::get);
    }


    /**
     * Keeps the order and any duplicates of memberIds; each id becomes one ScimGroupMember.
     */
    private List<ScimGroupMember> toGroupMembers(Collection<String> memberIds) {
        return memberIds.stream().map(ImmutableScimGroupMember::of).collect(Collectors.toList());
    }

    /**
     * Builds a new JWT from the prototype for every request and sets, rather than adds, the
     * Authorization header, so the request ends with one such header. Token and key failures are
     * rethrown as the checked AuthorizationException that the public methods declare.
     */
    private void addAuthHeader(HttpRequestBase httpRequest)
            throws AuthorizationException {
        Jwt jwt = JwtBuilder.newFromPrototype(this.jwtPrototype).audience(AUDIENCE).build();
        try {
            httpRequest.setHeader(HttpHeaders.AUTHORIZATION, authorizationHeaderGenerator.generateAuthorizationHeader(jwt));
        } catch (InvalidTokenException | CannotRetrieveKeyException e) {
            throw new AuthorizationException("Could not generate ASAP Token", e);
        }
    }

    /**
     * Turns the checked URISyntaxException into an unchecked exception, so a bad URI surfaces as a
     * RuntimeException and not as an IOException.
     */
    private static URI buildUriOrFail(URIBuilder uriBuilder) {
        try {
            return uriBuilder.build();
        } catch (URISyntaxException e) {
            throw new RuntimeException("Failed to build URI", e);
        }
    }

    /**
     * The userbase id is formatted into the path as given, after the base URL's own path; the
     * builder handles any escaping when it builds the URI.
     */
    @VisibleForTesting
    static URI getUserbaseURI(URI baseUrl, String userbaseId) {
        URIBuilder builder = new URIBuilder(baseUrl);
        builder = builder.setPath(String.format("/%s/v1/userbase/%s", builder.getPath(), userbaseId));
        return buildUriOrFail(builder);
    }

    /**
     * Same layout as getUserbaseURI with a Users/{accountId} suffix; the write methods use it for
     * both PUT and PATCH on a user.
     */
    @VisibleForTesting
    static URI getUserURI(URI baseUrl, String userbaseId, String accountId) {
        URIBuilder builder = new URIBuilder(baseUrl);
        builder = builder.setPath(String.format("/%s/v1/userbase/%s/Users/%s", builder.getPath(), userbaseId, accountId));
        return buildUriOrFail(builder);
    }

    /**
     * The collection URI, without a group id; only createGroup POSTs here.
     */
    @VisibleForTesting
    static URI getGroupsURI(URI baseUrl, String userbaseId) {
        URIBuilder builder = new URIBuilder(baseUrl);
        builder = builder.setPath(String.format("/%s/v1/userbase/%s/Groups", builder.getPath(), userbaseId));
        return buildUriOrFail(builder);
    }

    /**
     * Single-group URI used by saveGroup, removeGroup and the attribute and membership PATCH
     * calls.
     */
    @VisibleForTesting
    static URI getGroupURI(URI baseUrl, String userbaseId, String groupId) {
        URIBuilder builder = new URIBuilder(baseUrl);
        builder = builder.setPath(String.format("/%s/v1/userbase/%s/Groups/%s", builder.getPath(), userbaseId, groupId));
        return buildUriOrFail(builder);
    }

    /**
     * Returns the builder, not a URI, so fetchUserbaseEvents can add its from and to parameters
     * before building.
     */
    private static URIBuilder getStreamURIBuilder(URI baseUrl, String userbaseId) {
        URIBuilder builder = new URIBuilder(baseUrl);
        return builder.setPath(String.format("/%s/v1/userbase/%s/events", builder.getPath(), userbaseId));
    }

    /**
     * The status is read before the body is consumed; consuming reads the entity to the end so the
     * connection can be reused. A response with no entity, such as a 204, is handled by
     * EntityUtils without error.
     */
    private int getStatusCodeAndCloseConnection(HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        EntityUtils.consume(response.getEntity());
        return statusCode;
    }

    /**
     * Reads the ETag header case-insensitively and fails unless there is exactly one. Surrounding
     * double quotes are stripped, so a header value "abc" in quotes gives the token abc.
     */
    private WriteToken extractWriteToken(final HttpResponse response) {
        final Header[] etagHeaders = response.getHeaders("ETag");
        if (etagHeaders.length != 1) {
            throw new RuntimeException("Unexpected number of ETag headers in the response: " + etagHeaders.length);
        }

        return ImmutableWriteToken.of(StringUtils.strip(etagHeaders[0].getValue(), "\""));
    }
}
