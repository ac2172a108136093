/*
 * Payload for the userbase-group-attribute-set event id: the group id, the attribute name, an
 * optional value and the stamp, filled in by Jackson through the annotated constructor.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

public class UserbaseGroupAttributeSetEventPayload extends UserbaseEventPayload {
    private final String groupId;
    private final String name;
    private final Optional<String> value;

    /**
     * value is an Optional, so readers of getValue must handle an empty value as a normal state.
     */
    @JsonCreator
    public UserbaseGroupAttributeSetEventPayload(
            @JsonProperty("group-id") final String groupId,
            @JsonProperty("name") final String name,
            @JsonProperty("value") final Optional<String> value,
            @JsonProperty("stamp") final Stamp stamp
    ) {
        super(stamp);
        this.groupId = groupId;
        this.name = name;
        this.value = value;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getValue() {
        return value;
    }
}
