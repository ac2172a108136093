/*
 * Payload for the userbase-status event id, the only global event kind: the id of a userbase,
 * whether it is enabled or disabled, and the stamp. It extends GlobalEventPayload, unlike the
 * other payloads here, so it is read through GlobalEventTypeIdResolver.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

public class UserbaseStatusEventPayload extends GlobalEventPayload {
    private final String userbaseId;
    private final Status status;

    /**
     * Kept separate from the user Status enum in UserbaseUserAssociatedEventPayload even though
     * the strings match, so the two cannot be used in place of each other.
     */
    public enum Status {
        ENABLED("enabled"),
        DISABLED("disabled");

        private final String name;

        Status(final String name) {
            this.name = name;
        }

        @JsonValue
        public String getName() {
            return name;
        }
    }

    /**
     * Unlike UserbaseEvent, GlobalEvent has no userbase id of its own, so this payload is where
     * the affected userbase is named.
     */
    @JsonCreator
    public UserbaseStatusEventPayload(
            @JsonProperty("userbase-id") final String userbaseId,
            @JsonProperty("status") final Status status,
            @JsonProperty("stamp") final Stamp stamp
    ) {
        super(stamp);
        this.userbaseId = userbaseId;
        this.status = status;
    }

    public String getUserbaseId() {
        return userbaseId;
    }

    public Status getStatus() {
        return status;
    }
}
