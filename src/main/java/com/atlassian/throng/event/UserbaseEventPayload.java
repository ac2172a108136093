/*
 * Base of the per-userbase event payloads. Jackson reads each payload as a single-key object whose
 * key UserbaseEventTypeIdResolver maps to a subclass, wrapping that subclass's fields, and each
 * payload keeps a Stamp.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.CUSTOM,
        include = JsonTypeInfo.As.WRAPPER_OBJECT
)
@JsonTypeIdResolver(UserbaseEventTypeIdResolver.class)
public abstract class UserbaseEventPayload {

    private final Stamp stamp;

    public UserbaseEventPayload(Stamp stamp) {
        this.stamp = stamp;
    }

    public Stamp getStamp() {
        return stamp;
    }
}
