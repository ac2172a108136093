/*
 * Base of the global event payloads. Jackson reads each payload as an object with a single key,
 * the type id that GlobalEventTypeIdResolver maps to a class, wrapping the payload fields, and
 * every payload keeps a Stamp.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.CUSTOM,
        include = JsonTypeInfo.As.WRAPPER_OBJECT
)
@JsonTypeIdResolver(GlobalEventTypeIdResolver.class)
public abstract class GlobalEventPayload {
    private final Stamp stamp;


    public GlobalEventPayload(Stamp stamp) {
        this.stamp = stamp;
    }

    public Stamp getStamp() {
        return stamp;
    }
}
