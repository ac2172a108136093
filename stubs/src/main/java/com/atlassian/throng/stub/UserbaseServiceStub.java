// Stand-in for the userbase service, which can't be had here. It listens on 127.0.0.1 at the port
// given as its argument and keeps its userbases and their event streams in memory: every write
// appends its events and answers with the seq of the last one as its ETag. A request needs an
// "Authorization: Bearer …" header; the token itself is not checked.
package com.atlassian.throng.stub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class UserbaseServiceStub {
    private static final String EXTENSION = "urn:scim:schemas:extension:atlassian:1.0";
    private static final String ATTRIBUTES_PATH = EXTENSION + ".attributes";
    private static final Pattern ATTRIBUTE_FILTER = Pattern.compile(Pattern.quote(ATTRIBUTES_PATH) + "\\[key eq (\".*\")]");
    private static final Pattern MEMBER_FILTER = Pattern.compile("members\\[value eq (\".*\")]");

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final List<ObjectNode> globalEvents = new ArrayList<>();
    private final Map<String, Userbase> userbases = new LinkedHashMap<>();

    private static final class Userbase {
        private final List<ObjectNode> events = new ArrayList<>();
        /** The status, "enabled" or "disabled", of each user by id. */
        private final Map<String, String> users = new HashMap<>();
        private final Set<String> groups = new HashSet<>();
    }

    /** An answer with no body, such as 404, that ends a request. */
    private static final class Failure extends RuntimeException {
        private final int status;

        private Failure(final int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    public static void main(final String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Userbase service stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Port 0 takes a free port; the server's address tells which.
     */
    public static HttpServer start(final int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final UserbaseServiceStub stub = new UserbaseServiceStub();
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        try {
            final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                throw new Failure(401);
            }
            final String[] path = exchange.getRequestURI().getPath().split("/");
            final String route = exchange.getRequestMethod() + " " + (path.length > 4 ? path[4] : "")
                    + (path.length > 5 ? "/id" : "");
            if (path.length == 4 && path[1].equals("v1") && path[2].equals("all-userbases") && exchange.getRequestMethod().equals("GET")) {
                if (path[3].equals("ids")) {
                    send(exchange, 200, objectMapper.valueToTree(userbases.keySet()));
                    return;
                } else if (path[3].equals("events")) {
                    send(exchange, 200, between(globalEvents, exchange.getRequestURI().getQuery()));
                    return;
                }
            }
            if (path.length < 4 || path.length > 6 || !path[1].equals("v1") || !path[2].equals("userbase")) {
                throw new Failure(404);
            }
            final String userbaseId = path[3];
            if (route.equals("PUT ")) {
                userbases.putIfAbsent(userbaseId, new Userbase());
                write(exchange, 201, globalEvents, null, "userbase-status", node("userbase-id", userbaseId).put("status", "enabled"));
                return;
            }
            final Userbase userbase = userbases.get(userbaseId);
            if (userbase == null) {
                throw new Failure(404);
            }
            final String id = path.length > 5 ? path[5] : null;
            switch (route) {
                case "GET events":
                    send(exchange, 200, between(userbase.events, exchange.getRequestURI().getQuery()));
                    break;
                case "PUT Users/id":
                    associateUser(exchange, userbase, userbaseId, id, read(exchange));
                    break;
                case "DELETE Users/id":
                    known(userbase.users.remove(id) != null);
                    write(exchange, 204, userbase.events, userbaseId, "userbase-user-dissociated", node("user-id", id));
                    break;
                case "PATCH Users/id":
                    known(userbase.users.containsKey(id));
                    patch(exchange, userbase, userbaseId, "user", id, read(exchange));
                    break;
                case "POST Groups":
                    createGroup(exchange, userbase, userbaseId, read(exchange));
                    break;
                case "PUT Groups/id":
                    known(userbase.groups.contains(id));
                    final JsonNode group = read(exchange);
                    write(exchange, 200, userbase.events, userbaseId, "userbase-group-associated", node("group-id", id)
                            .put("name", group.path("displayName").textValue())
                            .put("description", group.path(EXTENSION).path("description").textValue()));
                    break;
                case "DELETE Groups/id":
                    known(userbase.groups.remove(id));
                    write(exchange, 204, userbase.events, userbaseId, "userbase-group-dissociated", node("group-id", id));
                    break;
                case "PATCH Groups/id":
                    known(userbase.groups.contains(id));
                    patch(exchange, userbase, userbaseId, "group", id, read(exchange));
                    break;
                default:
                    throw new Failure(404);
            }
        } catch (Failure failure) {
            exchange.sendResponseHeaders(failure.status, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * With previousId in the extension, the user under that id moves to userId and keeps its
     * status. Otherwise active sets the status, and a new user without it is enabled.
     */
    private void associateUser(final HttpExchange exchange, final Userbase userbase, final String userbaseId,
                               final String userId, final JsonNode user) throws IOException {
        final JsonNode extension = user.path(EXTENSION);
        final String previousId = extension.path("previousId").textValue();
        if (previousId != null) {
            known(userbase.users.containsKey(previousId));
        }
        final String kept = userbase.users.remove(previousId != null ? previousId : userId);
        final String status = user.has("active")
                ? (user.get("active").asBoolean() ? "enabled" : "disabled")
                : Objects.requireNonNullElse(kept, "enabled");
        userbase.users.put(userId, status);
        final ObjectNode event = node("user-id", userId).put("name", extension.path("legacyUnicornUsername").textValue()).put("status", status);
        if (previousId != null) {
            event.put("previous-id", previousId);
        }
        write(exchange, 200, userbase.events, userbaseId, "userbase-user-associated", event);
    }

    /**
     * The group's id is its displayName.
     */
    private void createGroup(final HttpExchange exchange, final Userbase userbase, final String userbaseId,
                             final JsonNode group) throws IOException {
        final String groupId = group.path("displayName").textValue();
        if (groupId == null || groupId.isBlank()) {
            throw new Failure(400);
        }
        userbase.groups.add(groupId);
        final JsonNode extension = group.path(EXTENSION);
        final String privilege = extension.path("privilege").textValue();
        final List<ObjectNode> events = new ArrayList<>();
        events.add(wrap("userbase-group-associated", node("group-id", groupId)
                .put("name", groupId)
                .put("description", extension.path("description").textValue())
                .put("classification", privilege == null ? "normal" : privilege)));
        if (privilege != null) {
            events.add(wrap("userbase-group-privilege-set", node("group-id", groupId).put("privilege", privilege)));
        }
        events.add(wrap("userbase-group-management-access-set", node("group-id", groupId)
                .put("management-access", extension.path("managementAccess").textValue())));
        addAttributeSets(events, "group", groupId, extension.path("attributes"));
        addMembers(events, groupId, group.path("members"));
        append(exchange, 201, userbase.events, userbaseId, events);
    }

    /**
     * kind is "user" or "group"; only a group takes the member operations.
     */
    private void patch(final HttpExchange exchange, final Userbase userbase, final String userbaseId,
                       final String kind, final String id, final JsonNode patchOp) throws IOException {
        final boolean group = kind.equals("group");
        final List<ObjectNode> events = new ArrayList<>();
        for (JsonNode operation : patchOp.path("Operations")) {
            final String op = operation.path("op").asText();
            final String path = operation.path("path").asText();
            final Matcher attributeFilter = ATTRIBUTE_FILTER.matcher(path);
            final Matcher memberFilter = MEMBER_FILTER.matcher(path);
            if (op.equals("add") && path.equals(ATTRIBUTES_PATH)) {
                addAttributeSets(events, kind, id, operation.path("value"));
            } else if (op.equals("remove") && attributeFilter.matches()) {
                events.add(wrap("userbase-" + kind + "-attribute-set", node(kind + "-id", id).put("name", literal(attributeFilter.group(1)))));
            } else if (group && op.equals("add") && path.equals("members")) {
                addMembers(events, id, operation.path("value"));
            } else if (group && op.equals("remove") && memberFilter.matches()) {
                events.add(wrap("userbase-group-user-dissociated", node("group-id", id).put("user-id", literal(memberFilter.group(1)))));
            } else {
                throw new Failure(400);
            }
        }
        append(exchange, 204, userbase.events, userbaseId, events);
    }

    /**
     * One userbase-user-attribute-set or userbase-group-attribute-set per {"key", "value"}.
     */
    private void addAttributeSets(final List<ObjectNode> events, final String kind, final String id, final JsonNode attributes) {
        for (JsonNode attribute : attributes) {
            events.add(wrap("userbase-" + kind + "-attribute-set", node(kind + "-id", id)
                    .put("name", attribute.path("key").textValue())
                    .put("value", attribute.path("value").textValue())));
        }
    }

    /**
     * One userbase-group-user-associated per {"value": "<user id>"}.
     */
    private void addMembers(final List<ObjectNode> events, final String groupId, final JsonNode members) {
        for (JsonNode member : members) {
            events.add(wrap("userbase-group-user-associated", node("group-id", groupId).put("user-id", member.path("value").textValue())));
        }
    }

    private void write(final HttpExchange exchange, final int status, final List<ObjectNode> stream, final String userbaseId,
                       final String type, final ObjectNode payload) throws IOException {
        append(exchange, status, stream, userbaseId, List.of(wrap(type, payload)));
    }

    /**
     * Numbers the events on from the stream's last seq and answers with the seq of
     * the last one as the ETag. A userbase's events carry its id; the global ones don't.
     */
    private void append(final HttpExchange exchange, final int status, final List<ObjectNode> stream, final String userbaseId,
                        final List<ObjectNode> payloads) throws IOException {
        for (ObjectNode payload : payloads) {
            final ObjectNode event = objectMapper.createObjectNode();
            if (userbaseId != null) {
                event.put("userbase-id", userbaseId);
            }
            stream.add(event.put("seq", stream.size() + 1).set("event-payload", payload));
        }
        exchange.getResponseHeaders().set("ETag", "\"" + stream.size() + "\"");
        exchange.sendResponseHeaders(status, -1);
    }

    /**
     * The events with from ≤ seq ≤ to, where either bound may be left out of the query.
     */
    private JsonNode between(final List<ObjectNode> stream, final String query) {
        long from = Long.MIN_VALUE;
        long to = Long.MAX_VALUE;
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            final String[] pair = parameter.split("=", 2);
            try {
                if (pair[0].equals("from")) {
                    from = Long.parseLong(pair[1]);
                } else if (pair[0].equals("to")) {
                    to = Long.parseLong(pair[1]);
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                throw new Failure(400);
            }
        }
        final long first = from;
        final long last = to;
        return objectMapper.createArrayNode().addAll(stream.stream()
                .filter(event -> event.get("seq").asLong() >= first && event.get("seq").asLong() <= last)
                .collect(Collectors.toList()));
    }

    private JsonNode read(final HttpExchange exchange) throws IOException {
        try {
            final JsonNode body = objectMapper.readTree(exchange.getRequestBody());
            if (body == null || !body.isObject()) {
                throw new Failure(400);
            }
            return body;
        } catch (JsonProcessingException e) {
            throw new Failure(400);
        }
    }

    /**
     * Reads the string literal of a SCIM filter.
     */
    private String literal(final String json) {
        try {
            return objectMapper.readValue(json, String.class);
        } catch (JsonProcessingException e) {
            throw new Failure(400);
        }
    }

    private static void known(final boolean found) {
        if (!found) {
            throw new Failure(404);
        }
    }

    private ObjectNode node(final String idName, final String id) {
        return objectMapper.createObjectNode().put(idName, id);
    }

    /**
     * Stamps the payload and wraps it in its type id.
     */
    private ObjectNode wrap(final String type, final ObjectNode payload) {
        payload.putObject("stamp").put("timestamp", Instant.now().toString());
        return objectMapper.createObjectNode().set(type, payload);
    }

    private void send(final HttpExchange exchange, final int status, final JsonNode body) throws IOException {
        final byte[] bytes = objectMapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
