/*
 * Payload for the userbase-group-associated event id: a group's id, name, description and
 * classification plus the event stamp. Jackson builds it through the annotated constructor, and
 * the nested enum ties each classification string to a constant.
 */
package com.atlassian.throng.event;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

public class UserbaseGroupAssociatedEventPayload extends UserbaseEventPayload {
    private final String groupId;
    private final String name;
    private final String description;
    private final Classification classification;

    /**
     * Adds a normal value that GroupPrivilege lacks; the other two use the same strings,
     * site-admin and sys-admin, as GroupPrivilege.
     */
    public enum Classification {
        NORMAL("normal"),
        SITE_ADMIN("site-admin"),
        SYS_ADMIN("sys-admin");

        private final String name;

        Classification(final String name) {
            this.name = name;
        }

        @JsonValue
        public String getName() {
            return name;
        }
    }

    /**
     * All five properties, stamp included, sit inside the object under the wrapper key, for
     * example {"userbase-group-associated": {"group-id": ..., "stamp": {...}}}.
     */
    @JsonCreator
    public UserbaseGroupAssociatedEventPayload(
            @JsonProperty("group-id") final String groupId,
            @JsonProperty("name") final String name,
            @JsonProperty("description") final String description,
            @JsonProperty("classification") final Classification classification,
            @JsonProperty("stamp") final Stamp stamp
    ) {
        super(stamp);
        this.groupId = groupId;
        this.name = name;
        this.description = description;
        this.classification = classification;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Classification getClassification() {
        return classification;
    }
}
