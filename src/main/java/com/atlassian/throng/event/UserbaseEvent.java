/*
 * One entry of a single-userbase event feed: a payload of one of the userbase event kinds, its
 * sequence number and the userbase id, filled in by Jackson from event-payload, seq and
 * userbase-id.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UserbaseEvent {
    private final UserbaseEventPayload eventPayload;
    private final Long sequenceNumber;
    private final String userbaseId;

    /**
     * event-payload is declared as the abstract base, so Jackson picks the concrete class from the
     * wrapper key through UserbaseEventTypeIdResolver; seq is a boxed Long and can be null.
     */
    @JsonCreator
    public UserbaseEvent(
            @JsonProperty("event-payload") final UserbaseEventPayload eventPayload,
            @JsonProperty("seq") final Long sequenceNumber,
            @JsonProperty("userbase-id") final String userbaseId
    ) {
        this.eventPayload = eventPayload;
        this.sequenceNumber = sequenceNumber;
        this.userbaseId = userbaseId;
    }

    public UserbaseEventPayload getEventPayload() {
        return eventPayload;
    }

    public Long getSequenceNumber() {
        return sequenceNumber;
    }

    public String getUserbaseId() {
        return userbaseId;
    }
}
