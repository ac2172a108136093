/*
 * Declares the client operations: writes that create, change or remove userbases, users, groups,
 * attributes and group memberships, and reads that return streams of events or userbase stream
 * ids. Each write returns a WriteToken, or an Optional of one for the attribute and membership
 * calls. Every method may fail with an IOException or an AuthorizationException. The event reads
 * yield UserbaseEvent and GlobalEvent objects, which carry the seq numbers that the optional
 * fromSeq and toSeq arguments refer to.
 */
package com.atlassian.throng.client;

import com.atlassian.idp.client.exceptions.AuthorizationException;
import com.atlassian.throng.event.GlobalEvent;
import com.atlassian.throng.event.UserbaseEvent;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface ThrongClient {
    WriteToken createUserbase(String userbaseId) throws IOException, AuthorizationException;

    WriteToken deleteUserbase(String userbaseId) throws IOException, AuthorizationException;

    /**
     * Takes the user's display name and an active flag alongside the ids; compare the name and
     * status fields of UserbaseUserAssociatedEventPayload.
     */
    WriteToken associateUser(
            String userbaseId,
            String userId,
            String name,
            boolean active
    ) throws IOException, AuthorizationException;

    /**
     * Takes the user's previous identifier together with the new userId;
     * UserbaseUserAssociatedEventPayload has a matching optional previous-id field.
     */
    WriteToken changeAccountIdentifierInUserbase(
            String userbaseId,
            String previousId,
            String userId,
            String name
    ) throws IOException, AuthorizationException;

    /**
     * Needs only the userbase and user ids, the same user id shape that
     * UserbaseUserDissociatedEventPayload carries.
     */
    WriteToken dissociateUser(String userbaseId, String userId) throws IOException, AuthorizationException;

    /**
     * The result is an Optional, so a call may return no token and callers must handle the empty
     * case before using it.
     */
    Optional<WriteToken> addUserAttributes(
            String userbaseId,
            String userId,
            Map<String, String> attributes
    ) throws IOException, AuthorizationException;

    /**
     * attributeNames is a Set, so a repeated name is passed once; like the add call, this may
     * return no token.
     */
    Optional<WriteToken> deleteUserAttributes(
            String userbaseId,
            String userId,
            Set<String> attributeNames
    ) throws IOException, AuthorizationException;

    /**
     * privilege may be empty, but managementAccess is always required.
     */
    WriteToken createGroup(
            String userbaseId,
            String groupName,
            String description,
            Collection<String> userIds,
            Map<String, String> attributes,
            Optional<GroupPrivilege> privilege,
            GroupManagementAccess managementAccess
    ) throws IOException, AuthorizationException;

    /**
     * Addresses an existing group by groupId, while createGroup takes only a name and returns a
     * token, not the new id.
     */
    WriteToken saveGroup(
            String userbaseId,
            String groupId,
            String name,
            String description
    ) throws IOException, AuthorizationException;

    /**
     * Addresses the group by id only; UserbaseGroupDissociatedEventPayload carries the same
     * group-id field.
     */
    WriteToken removeGroup(String userbaseId, String groupId) throws IOException, AuthorizationException;

    /**
     * Same shape as the user attribute call but keyed by groupId; the result may be empty.
     */
    Optional<WriteToken> addGroupAttributes(
            String userbaseId,
            String groupId,
            Map<String, String> attributes
    ) throws IOException, AuthorizationException;

    /**
     * attributeNames is a Set, so a repeated name is passed once; the result may be empty.
     */
    Optional<WriteToken> deleteGroupAttributes(
            String userbaseId,
            String groupId,
            Set<String> attributeNames
    ) throws IOException, AuthorizationException;

    /**
     * userIds is a Set, so each user is passed once; the result may be empty.
     */
    Optional<WriteToken> joinGroup(
            String userbaseId,
            String groupId,
            Set<String> userIds
    ) throws IOException, AuthorizationException;

    /**
     * Mirror of joinGroup with the same Set and Optional contract.
     */
    Optional<WriteToken> leaveGroup(
            String userbaseId,
            String groupId,
            Set<String> userIds
    ) throws IOException, AuthorizationException;

    /**
     * Returns plain string ids, not events.
     */
    Stream<String> fetchUserbaseStreamIds() throws AuthorizationException, IOException;

    /**
     * fromSeq and toSeq are optional and relate to the seq number each returned UserbaseEvent
     * exposes through getSequenceNumber.
     */
    Stream<UserbaseEvent> fetchUserbaseEvents(
            String userbaseId,
            Optional<Long> fromSeq,
            Optional<Long> toSeq
    ) throws AuthorizationException, IOException;

    /**
     * Same optional seq arguments as the single-userbase call, but with no userbase id, and it
     * yields GlobalEvent entries.
     */
    Stream<GlobalEvent> fetchAllUserbasesEvents(
            Optional<Long> fromSeq,
            Optional<Long> toSeq) throws AuthorizationException, IOException;
}
