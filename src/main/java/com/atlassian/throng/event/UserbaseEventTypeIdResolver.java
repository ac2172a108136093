/*
 * Translates between the type ids used as wrapper keys of userbase event payloads and the ten
 * payload classes, in both directions from one bidirectional map. typeFromId serves reading and
 * idFromValue serves writing; an id or class missing from the map raises IllegalArgumentException,
 * so an unrecognised event kind fails the read of its whole event.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.google.common.collect.ImmutableBiMap;

import java.util.Optional;

public class UserbaseEventTypeIdResolver extends TypeIdResolverBase {
    /**
     * Ids and classes must each be unique, because the builder rejects duplicates on either side;
     * adding a payload subclass without an entry here leaves its events unreadable.
     */
    private static final ImmutableBiMap<String, Class<? extends UserbaseEventPayload>> STRING_TO_TYPE_INDEX = ImmutableBiMap
            .<String, Class<? extends UserbaseEventPayload>>builder()
                .put("userbase-user-associated", UserbaseUserAssociatedEventPayload.class)
                .put("userbase-group-associated", UserbaseGroupAssociatedEventPayload.class)
                .put("userbase-user-attribute-set", UserbaseUserAttributeSetEventPayload.class)
                .put("userbase-group-attribute-set", UserbaseGroupAttributeSetEventPayload.class)
                .put("userbase-group-privilege-set", UserbaseGroupPrivilegeSetEventPayload.class)
                .put("userbase-group-management-access-set", UserbaseGroupManagementAccessSetEventPayload.class)
                .put("userbase-user-dissociated", UserbaseUserDissociatedEventPayload.class)
                .put("userbase-group-dissociated", UserbaseGroupDissociatedEventPayload.class)
                .put("userbase-group-user-associated", UserbaseGroupUserAssociatedEventPayload.class)
                .put("userbase-group-user-dissociated", UserbaseGroupUserDissociatedEventPayload.class)
            .build();
    /**
     * The inverse view of the same map, so writing a class always gives back the id that reads
     * into it.
     */
    private static final ImmutableBiMap<Class<? extends UserbaseEventPayload>, String> TYPE_TO_STRING_INDEX = STRING_TO_TYPE_INDEX.inverse();

    @Override
    public JavaType typeFromId(
            DatabindContext context,
            String id

    ) {
        // For example, id userbase-group-dissociated gives the JavaType of
        // UserbaseGroupDissociatedEventPayload; any unmapped id throws instead of returning null.
        return Optional
                .ofNullable(STRING_TO_TYPE_INDEX.get(id))
                .map(context::constructType)
                .orElseThrow(() -> new IllegalArgumentException("No mapping for id " + id));
    }

    @Override
    public String idFromValue(final Object value) {
        // Looks up the exact runtime class, so a subclass of a mapped payload class is not found
        // and throws.
        return Optional
                .ofNullable(TYPE_TO_STRING_INDEX.get(value.getClass()))
                .orElseThrow(() -> new IllegalArgumentException("No mapping for type " + value.getClass().getCanonicalName()));
    }

    @Override
    public String idFromValueAndType(
            Object value,
            Class<?> suggestedType)
    {
        // Ignores suggestedType and defers to the value's own class.
        return idFromValue(value);
    }

    @Override
    public JsonTypeInfo.Id getMechanism() {
        // CUSTOM matches the mechanism set on UserbaseEventPayload's type info annotation.
        return JsonTypeInfo.Id.CUSTOM;
    }
}
