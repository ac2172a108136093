/*
 * Payload for the userbase-user-attribute-set event id: the user id, the attribute name, an
 * optional value and the stamp.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

public class UserbaseUserAttributeSetEventPayload extends UserbaseEventPayload {
    private final String userId;
    private final String name;
    private final Optional<String> value;

    /**
     * value is an Optional, so readers of getValue must treat an empty value as a normal state.
     */
    @JsonCreator
    public UserbaseUserAttributeSetEventPayload(
            @JsonProperty("user-id") final String userId,
            @JsonProperty("name") final String name,
            @JsonProperty("value") final Optional<String> value,
            @JsonProperty("stamp") final Stamp stamp
    ) {
        super(stamp);
        this.userId = userId;
        this.name = name;
        this.value = value;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getValue() {
        return value;
    }
}
