/*
 * Payload for the userbase-user-associated event id: a user id, an optional previous id, a display
 * name, an enabled or disabled status and the stamp. Jackson builds it through the annotated
 * constructor, and the nested Status enum ties each status string to a constant.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

public class UserbaseUserAssociatedEventPayload extends UserbaseEventPayload {

    @JsonProperty("user-id")
    private final String userId;
    private final Optional<String> previousId;
    private final String name;
    private final Status status;

    /**
     * Uses the same enabled and disabled strings as the userbase Status enum but is a separate
     * type.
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
     * previous-id is an Optional, matching the previousId argument of
     * changeAccountIdentifierInUserbase; readers must handle it being empty.
     */
    @JsonCreator
    public UserbaseUserAssociatedEventPayload(
            @JsonProperty("user-id") final String userId,
            @JsonProperty("previous-id") final Optional<String> previousId,
            @JsonProperty("name") final String name,
            @JsonProperty("status") final Status status,
            @JsonProperty("stamp") final Stamp stamp
    ) {
        super(stamp);
        this.userId = userId;
        this.previousId = previousId;
        this.name = name;
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public Optional<String> getPreviousId() {
        return previousId;
    }

    public String getName() {
        return name;
    }

    public Status getStatus() {
        return status;
    }
}
