/*
 * Payload for the userbase-group-privilege-set event id: a group id, an optional GroupPrivilege
 * and the stamp.
 */
package com.atlassian.throng.event;

import com.atlassian.throng.client.GroupPrivilege;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

public class UserbaseGroupPrivilegeSetEventPayload extends UserbaseEventPayload {
    private final String groupId;
    private final Optional<GroupPrivilege> privilege;

    /**
     * privilege is an Optional, matching createGroup's optional privilege; readers must handle the
     * empty case.
     */
    @JsonCreator
    public UserbaseGroupPrivilegeSetEventPayload(
            @JsonProperty("group-id") final String groupId,
            @JsonProperty("privilege") final Optional<GroupPrivilege> privilege,
            @JsonProperty("stamp") final Stamp stamp
    ) {
        super(stamp);
        this.groupId = groupId;
        this.privilege = privilege;
    }

    public String getGroupId() {
        return groupId;
    }

    public Optional<GroupPrivilege> getPrivilege() {
        return privilege;
    }
}
