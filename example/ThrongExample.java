import com.atlassian.throng.client.GroupManagementAccess;
import com.atlassian.throng.client.GroupPrivilege;
import com.atlassian.throng.client.ThrongClient;
import com.atlassian.throng.client.ThrongClientImpl;
import com.atlassian.throng.event.GlobalEvent;
import com.atlassian.throng.event.UserbaseEvent;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Writes to a userbase and reads back what it did. Arguments: the service's base URL and the
 * private key file, such as http://localhost:8080 key.pem.
 */
public class ThrongExample {
    public static void main(final String[] args) throws Exception {
        final ThrongClient client = ThrongClientImpl.defaultClient(
                URI.create(args[0]), "example-issuer", "example-issuer/key1", Path.of(args[1]).toUri());
        final String userbaseId = "example-" + System.currentTimeMillis();

        System.out.println("createUserbase: " + client.createUserbase(userbaseId));
        System.out.println("associateUser: " + client.associateUser(userbaseId, "u1", "alice", true));
        System.out.println("associateUser: " + client.associateUser(userbaseId, "u2", "bob", true));
        System.out.println("createGroup: " + client.createGroup(userbaseId, "admins", "The administrators",
                List.of("u1"), Map.of("team", "core"), Optional.of(GroupPrivilege.SITE_ADMIN), GroupManagementAccess.CANNOT_DELETE));
        System.out.println("joinGroup: " + client.joinGroup(userbaseId, "admins", Set.of("u2")));
        System.out.println("leaveGroup: " + client.leaveGroup(userbaseId, "admins", Set.of("u1")));
        System.out.println("addUserAttributes: " + client.addUserAttributes(userbaseId, "u1", Map.of("colour", "blue")));
        System.out.println("deleteUserAttributes: " + client.deleteUserAttributes(userbaseId, "u1", Set.of("colour")));

        try (Stream<String> ids = client.fetchUserbaseStreamIds()) {
            System.out.println("stream ids: " + ids.toList());
        }
        try (Stream<GlobalEvent> events = client.fetchAllUserbasesEvents(Optional.empty(), Optional.empty())) {
            events.filter(event -> event.getEventPayload().getUserbaseId().equals(userbaseId)).forEach(event ->
                    System.out.println("global " + event.getSequenceNumber() + ": " + event.getEventPayload().getStatus()));
        }
        try (Stream<UserbaseEvent> events = client.fetchUserbaseEvents(userbaseId, Optional.empty(), Optional.empty())) {
            for (UserbaseEvent event : (Iterable<UserbaseEvent>) events::iterator) {
                System.out.println(userbaseId + " " + event.getSequenceNumber() + ": "
                        + ThrongClientImpl.OBJECT_MAPPER.get().writeValueAsString(event.getEventPayload()));
            }
        }
    }
}
