/*
 * Translates between the type ids used as wrapper keys of global event payloads and the payload
 * classes, in both directions from one bidirectional map. typeFromId serves reading and
 * idFromValue serves writing; any id or class not in the map raises IllegalArgumentException, not
 * a null result.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.google.common.collect.ImmutableBiMap;

import java.util.Optional;

public class GlobalEventTypeIdResolver extends TypeIdResolverBase {
    /**
     * Each new GlobalEventPayload subclass needs an entry here or reading its id fails; the
     * builder also rejects a repeated id or class when it builds.
     */
    private static final ImmutableBiMap<String, Class<? extends GlobalEventPayload>> STRING_TO_TYPE_INDEX = ImmutableBiMap
            .<String, Class<? extends GlobalEventPayload>>builder()
                .put("userbase-status", UserbaseStatusEventPayload.class)
            .build();
    /**
     * The inverse view of the same map, so the two lookups cannot disagree.
     */
    private static final ImmutableBiMap<Class<? extends GlobalEventPayload>, String> TYPE_TO_STRING_INDEX = STRING_TO_TYPE_INDEX.inverse();

    @Override
    public JavaType typeFromId(
            DatabindContext context,
            String id
    ) {
        // For id userbase-status this returns the JavaType of UserbaseStatusEventPayload; any
        // other id throws.
        return Optional
                .ofNullable(STRING_TO_TYPE_INDEX.get(id))
                .map(context::constructType)
                .orElseThrow(() -> new IllegalArgumentException("No mapping for id " + id));
    }

    @Override
    public String idFromValue(final Object value) {
        // Looks up the exact runtime class, so a subclass of a mapped payload class has no id of
        // its own and throws.
        return Optional
                .ofNullable(TYPE_TO_STRING_INDEX.get(value.getClass()))
                .orElseThrow(() -> new IllegalArgumentException("No mapping for type " + value.getClass().getCanonicalName()));
    }

    @Override
    public String idFromValueAndType(
            Object value,
            Class<?> suggestedType
    ) {
        // suggestedType is ignored; the id comes only from the value's own class.
        return idFromValue(value);
    }

    @Override
    public JsonTypeInfo.Id getMechanism() {
        return JsonTypeInfo.Id.CUSTOM;
    }
}
