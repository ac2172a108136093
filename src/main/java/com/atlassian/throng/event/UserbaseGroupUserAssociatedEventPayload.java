package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user who joined a group: the group id and the user id; the stamp is read from the same payload
 * object.
 */
public class UserbaseGroupUserAssociatedEventPayload extends UserbaseEventPayload {
    private final String groupId;
    private final String userId;

    @JsonCreator
    public UserbaseGroupUserAssociatedEventPayload(
            @JsonProperty("group-id") final String groupId,
            @JsonProperty("user-id") final String userId,
            @JsonProperty("stamp") final Stamp stamp
    ) {
        super(stamp);
        this.groupId = groupId;
        this.userId = userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }
}
