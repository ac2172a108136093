package com.atlassian.throng.client;

import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.idp.client.exceptions.AuthorizationException;
import com.atlassian.throng.event.GlobalEvent;
import com.atlassian.throng.event.UserbaseEvent;
import com.atlassian.throng.event.UserbaseEventPayload;
import com.atlassian.throng.event.UserbaseGroupAssociatedEventPayload;
import com.atlassian.throng.event.UserbaseGroupAttributeSetEventPayload;
import com.atlassian.throng.event.UserbaseGroupDissociatedEventPayload;
import com.atlassian.throng.event.UserbaseGroupManagementAccessSetEventPayload;
import com.atlassian.throng.event.UserbaseGroupPrivilegeSetEventPayload;
import com.atlassian.throng.event.UserbaseGroupUserAssociatedEventPayload;
import com.atlassian.throng.event.UserbaseGroupUserDissociatedEventPayload;
import com.atlassian.throng.event.UserbaseStatusEventPayload;
import com.atlassian.throng.event.UserbaseUserAssociatedEventPayload;
import com.atlassian.throng.event.UserbaseUserAttributeSetEventPayload;
import com.atlassian.throng.event.UserbaseUserDissociatedEventPayload;
import com.atlassian.throng.stub.UserbaseServiceStub;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThrongClientImplTest {
    private static HttpServer server;
    private static ThrongClient client;
    /** Its key file is missing, so any request it tried would fail with AuthorizationException. */
    private static ThrongClient clientWithoutKey;
    private static URI keyPath;

    @BeforeAll
    static void start(@TempDir final Path dir) throws Exception {
        server = UserbaseServiceStub.start(0);
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final Path key = Files.writeString(dir.resolve("key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        final URI baseUrl = URI.create("http://localhost:" + server.getAddress().getPort());
        keyPath = key.toUri();
        client = ThrongClientImpl.defaultClient(baseUrl, "test-issuer", "test-issuer/key", keyPath);
        clientWithoutKey = ThrongClientImpl.defaultClient(baseUrl, "test-issuer", "test-issuer/key", dir.resolve("missing.pem").toUri());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static String userbase(final String userbaseId) throws Exception {
        client.createUserbase(userbaseId);
        return userbaseId;
    }

    private static List<UserbaseEventPayload> payloads(final String userbaseId, final long from, final long to) throws Exception {
        try (Stream<UserbaseEvent> events = client.fetchUserbaseEvents(userbaseId, Optional.of(from), Optional.of(to))) {
            return events.map(UserbaseEvent::getEventPayload).collect(Collectors.toList());
        }
    }

    @Test
    void createUserbaseAppendsItsStatusAndListsItsId() throws Exception {
        final WriteToken token = client.createUserbase("created");

        final long seq = Long.parseLong(token.value());
        try (Stream<GlobalEvent> events = client.fetchAllUserbasesEvents(Optional.of(seq), Optional.of(seq))) {
            final UserbaseStatusEventPayload status = events.collect(Collectors.toList()).get(0).getEventPayload();
            assertEquals("created", status.getUserbaseId());
            assertEquals(UserbaseStatusEventPayload.Status.ENABLED, status.getStatus());
        }
        try (Stream<String> ids = client.fetchUserbaseStreamIds()) {
            assertTrue(ids.anyMatch("created"::equals));
        }
    }

    @Test
    void usersAreAssociatedRenamedAndDissociated() throws Exception {
        final String ub = userbase("users");

        assertEquals(ImmutableWriteToken.of("1"), client.associateUser(ub, "u1", "alice", false));
        assertEquals(ImmutableWriteToken.of("2"), client.changeAccountIdentifierInUserbase(ub, "u1", "u2", "alice2"));
        assertEquals(ImmutableWriteToken.of("3"), client.dissociateUser(ub, "u2"));

        final List<UserbaseEventPayload> events = payloads(ub, 1, 3);
        final UserbaseUserAssociatedEventPayload associated = assertInstanceOf(UserbaseUserAssociatedEventPayload.class, events.get(0));
        assertEquals(List.of("u1", "alice"), List.of(associated.getUserId(), associated.getName()));
        assertEquals(UserbaseUserAssociatedEventPayload.Status.DISABLED, associated.getStatus());
        final UserbaseUserAssociatedEventPayload renamed = assertInstanceOf(UserbaseUserAssociatedEventPayload.class, events.get(1));
        assertEquals(List.of("u2", "alice2", "u1"), List.of(renamed.getUserId(), renamed.getName(), renamed.getPreviousId().orElseThrow()));
        assertEquals(UserbaseUserAssociatedEventPayload.Status.DISABLED, renamed.getStatus());
        assertEquals("u2", assertInstanceOf(UserbaseUserDissociatedEventPayload.class, events.get(2)).getUserId());
    }

    @Test
    void userAndGroupAttributesAreSetAndDeleted() throws Exception {
        final String ub = userbase("attributes");
        client.associateUser(ub, "u1", "alice", true);
        client.createGroup(ub, "g", "group", List.of(), Map.of(), Optional.empty(), GroupManagementAccess.NONE);

        assertEquals(Optional.of(ImmutableWriteToken.of("4")), client.addUserAttributes(ub, "u1", Map.of("colour", "blue")));
        assertEquals(Optional.of(ImmutableWriteToken.of("5")), client.deleteUserAttributes(ub, "u1", Set.of("colour")));
        assertEquals(Optional.of(ImmutableWriteToken.of("6")), client.addGroupAttributes(ub, "g", Map.of("size", "large")));
        assertEquals(Optional.of(ImmutableWriteToken.of("7")), client.deleteGroupAttributes(ub, "g", Set.of("size")));

        final List<UserbaseEventPayload> events = payloads(ub, 4, 7);
        final UserbaseUserAttributeSetEventPayload userSet = assertInstanceOf(UserbaseUserAttributeSetEventPayload.class, events.get(0));
        assertEquals(List.of("u1", "colour", "blue"), List.of(userSet.getUserId(), userSet.getName(), userSet.getValue().orElseThrow()));
        final UserbaseUserAttributeSetEventPayload userDeleted = assertInstanceOf(UserbaseUserAttributeSetEventPayload.class, events.get(1));
        assertEquals(List.of("colour", Optional.empty()), List.of(userDeleted.getName(), userDeleted.getValue()));
        final UserbaseGroupAttributeSetEventPayload groupSet = assertInstanceOf(UserbaseGroupAttributeSetEventPayload.class, events.get(2));
        assertEquals(List.of("g", "size", "large"), List.of(groupSet.getGroupId(), groupSet.getName(), groupSet.getValue().orElseThrow()));
        final UserbaseGroupAttributeSetEventPayload groupDeleted = assertInstanceOf(UserbaseGroupAttributeSetEventPayload.class, events.get(3));
        assertEquals(List.of("size", Optional.empty()), List.of(groupDeleted.getName(), groupDeleted.getValue()));
    }

    @Test
    void groupsAreCreatedSavedAndRemoved() throws Exception {
        final String ub = userbase("groups");

        assertEquals(ImmutableWriteToken.of("5"), client.createGroup(ub, "admins", "the admins", List.of("u1"),
                Map.of("size", "small"), Optional.of(GroupPrivilege.SYS_ADMIN), GroupManagementAccess.CANNOT_DELETE));
        assertEquals(ImmutableWriteToken.of("6"), client.saveGroup(ub, "admins", "Admins", "renamed"));
        assertEquals(ImmutableWriteToken.of("7"), client.removeGroup(ub, "admins"));
        assertEquals(ImmutableWriteToken.of("9"), client.createGroup(ub, "plain", null, List.of(), Map.of(),
                Optional.empty(), GroupManagementAccess.ALL));

        final List<UserbaseEventPayload> events = payloads(ub, 1, 9);
        final UserbaseGroupAssociatedEventPayload created = assertInstanceOf(UserbaseGroupAssociatedEventPayload.class, events.get(0));
        assertEquals(List.of("admins", "the admins"), List.of(created.getGroupId(), created.getDescription()));
        assertEquals(UserbaseGroupAssociatedEventPayload.Classification.SYS_ADMIN, created.getClassification());
        assertEquals(Optional.of(GroupPrivilege.SYS_ADMIN),
                assertInstanceOf(UserbaseGroupPrivilegeSetEventPayload.class, events.get(1)).getPrivilege());
        assertEquals(GroupManagementAccess.CANNOT_DELETE,
                assertInstanceOf(UserbaseGroupManagementAccessSetEventPayload.class, events.get(2)).getManagementAccess());
        assertEquals("small", assertInstanceOf(UserbaseGroupAttributeSetEventPayload.class, events.get(3)).getValue().orElseThrow());
        assertEquals("u1", assertInstanceOf(UserbaseGroupUserAssociatedEventPayload.class, events.get(4)).getUserId());
        final UserbaseGroupAssociatedEventPayload saved = assertInstanceOf(UserbaseGroupAssociatedEventPayload.class, events.get(5));
        assertEquals(List.of("admins", "Admins", "renamed"), List.of(saved.getGroupId(), saved.getName(), saved.getDescription()));
        assertEquals("admins", assertInstanceOf(UserbaseGroupDissociatedEventPayload.class, events.get(6)).getGroupId());
        assertEquals(UserbaseGroupAssociatedEventPayload.Classification.NORMAL,
                assertInstanceOf(UserbaseGroupAssociatedEventPayload.class, events.get(7)).getClassification());
    }

    @Test
    void usersJoinAndLeaveGroups() throws Exception {
        final String ub = userbase("membership");
        client.createGroup(ub, "g", "group", List.of(), Map.of(), Optional.empty(), GroupManagementAccess.NONE);

        assertEquals(Optional.of(ImmutableWriteToken.of("3")), client.joinGroup(ub, "g", Set.of("u1")));
        assertEquals(Optional.of(ImmutableWriteToken.of("4")), client.leaveGroup(ub, "g", Set.of("u1")));

        final List<UserbaseEventPayload> events = payloads(ub, 3, 4);
        final UserbaseGroupUserAssociatedEventPayload joined = assertInstanceOf(UserbaseGroupUserAssociatedEventPayload.class, events.get(0));
        assertEquals(List.of("g", "u1"), List.of(joined.getGroupId(), joined.getUserId()));
        final UserbaseGroupUserDissociatedEventPayload left = assertInstanceOf(UserbaseGroupUserDissociatedEventPayload.class, events.get(1));
        assertEquals(List.of("g", "u1"), List.of(left.getGroupId(), left.getUserId()));
    }

    @Test
    void blankIdsAreRefusedBeforeAnyRequest() {
        assertThrows(IllegalArgumentException.class, () -> clientWithoutKey.createUserbase(" "));
        assertThrows(IllegalArgumentException.class, () -> clientWithoutKey.associateUser("ub", "", "alice", true));
        assertThrows(IllegalArgumentException.class, () -> clientWithoutKey.changeAccountIdentifierInUserbase("ub", "", "u2", "alice"));
        assertThrows(IllegalArgumentException.class, () -> clientWithoutKey.saveGroup("ub", "g", " ", "description"));
        assertThrows(IllegalArgumentException.class, () -> clientWithoutKey.leaveGroup("ub", "", Set.of("u1")));
        assertThrows(IllegalArgumentException.class, () -> clientWithoutKey.fetchUserbaseEvents("", Optional.empty(), Optional.empty()));
    }

    @Test
    void emptyMapsAndSetsSendNoRequest() throws Exception {
        assertEquals(Optional.empty(), clientWithoutKey.addUserAttributes("ub", "u1", Map.of()));
        assertEquals(Optional.empty(), clientWithoutKey.deleteUserAttributes("ub", "u1", Set.of()));
        assertEquals(Optional.empty(), clientWithoutKey.addGroupAttributes("ub", "g", Map.of()));
        assertEquals(Optional.empty(), clientWithoutKey.deleteGroupAttributes("ub", "g", Set.of()));
        assertEquals(Optional.empty(), clientWithoutKey.joinGroup("ub", "g", Set.of()));
        assertEquals(Optional.empty(), clientWithoutKey.leaveGroup("ub", "g", Set.of()));
    }

    @Test
    void deletingAUserbaseIsUnsupported() {
        assertThrows(UnsupportedOperationException.class, () -> client.deleteUserbase("ub"));
    }

    @Test
    void keyThatCannotBeReadEndsInAuthorizationException() {
        final AuthorizationException e = assertThrows(AuthorizationException.class, () -> clientWithoutKey.createUserbase("ub"));
        assertInstanceOf(CannotRetrieveKeyException.class, e.getCause());
    }

    @Test
    void answersTheCallDoesNotAcceptFail() {
        assertThrows(RuntimeException.class, () -> client.associateUser("no-such-userbase", "u1", "alice", true));
        assertThrows(RuntimeException.class, () -> client.fetchUserbaseEvents("no-such-userbase", Optional.empty(), Optional.empty()));
    }

    @Test
    void failedFetchesGiveTheirConnectionsBack() throws Exception {
        final HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            final byte[] body = "internal error".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            final ThrongClient failingClient = ThrongClientImpl.defaultClient(
                    URI.create("http://localhost:" + failing.getAddress().getPort()), "test-issuer", "test-issuer/key", keyPath);
            // The pool lends two connections per route, so any one call that leaked would leave a later call waiting for ever.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                for (int i = 0; i < 3; i++) {
                    assertThrows(RuntimeException.class, failingClient::fetchUserbaseStreamIds);
                    assertThrows(RuntimeException.class, () -> failingClient.fetchUserbaseEvents("ub", Optional.empty(), Optional.empty()));
                    assertThrows(RuntimeException.class, () -> failingClient.fetchAllUserbasesEvents(Optional.empty(), Optional.empty()));
                }
            });
        } finally {
            failing.stop(0);
        }
    }
}
