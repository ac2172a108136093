/*
 * One entry of the all-userbases event feed: a userbase status payload plus its sequence number,
 * filled in by Jackson from the event-payload and seq properties.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GlobalEvent {
    private final UserbaseStatusEventPayload eventPayload;
    private final Long sequenceNumber;

    /**
     * UserbaseStatusEventPayload inherits GlobalEventPayload's type info, so event-payload must
     * still arrive wrapped under its type id; seq is a boxed Long and can be null.
     */
    @JsonCreator
    public GlobalEvent(
            @JsonProperty("event-payload") final UserbaseStatusEventPayload eventPayload,
            @JsonProperty("seq") final Long sequenceNumber
    ) {
        this.eventPayload = eventPayload;
        this.sequenceNumber = sequenceNumber;
    }

    public UserbaseStatusEventPayload getEventPayload() {
        return eventPayload;
    }

    public Long getSequenceNumber() {
        return sequenceNumber;
    }
}
