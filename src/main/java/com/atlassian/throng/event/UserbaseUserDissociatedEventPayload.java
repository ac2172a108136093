/*
 * Payload for the userbase-user-dissociated event id, holding only the user id and the stamp.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UserbaseUserDissociatedEventPayload extends UserbaseEventPayload {
    private final String userId;

    /**
     * Jackson fills both fields from user-id and stamp inside the wrapped object.
     */
    @JsonCreator
    public UserbaseUserDissociatedEventPayload(
            @JsonProperty("user-id") final String userId,
            @JsonProperty("stamp") final Stamp stamp
    ) {
        super(stamp);
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
