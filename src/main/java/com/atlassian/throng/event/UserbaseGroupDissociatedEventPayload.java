/*
 * Payload for the userbase-group-dissociated event id, holding only the group id and the stamp.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UserbaseGroupDissociatedEventPayload extends UserbaseEventPayload {
    private final String groupId;

    /**
     * Jackson fills both fields from group-id and stamp inside the wrapped object.
     */
    @JsonCreator
    public UserbaseGroupDissociatedEventPayload(
            @JsonProperty("group-id") final String groupId,
            @JsonProperty("stamp") final Stamp stamp
    ) {
        super(stamp);
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
