/*
 * Holds the moment of an event, read by Jackson from the timestamp property, and used as the stamp
 * field of both payload base classes.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public class Stamp {

    private final Instant timestamp;

    @JsonCreator
    public Stamp(@JsonProperty("timestamp") final Instant timestamp) {
        this.timestamp = timestamp;
    }

    public Instant getTimestamp() {
        return timestamp;
    }
}
