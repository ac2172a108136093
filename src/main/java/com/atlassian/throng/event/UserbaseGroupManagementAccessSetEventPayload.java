/*
 * Payload for the userbase-group-management-access-set event id: a group id, the group's
 * management access level and the stamp.
 */
package com.atlassian.throng.event;

import com.atlassian.throng.client.GroupManagementAccess;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UserbaseGroupManagementAccessSetEventPayload extends UserbaseEventPayload {
    private final String groupId;
    private final GroupManagementAccess managementAccess;

    /**
     * management-access is read as one of the string forms of GroupManagementAccess, the same enum
     * that createGroup on the client takes.
     */
    @JsonCreator
    public UserbaseGroupManagementAccessSetEventPayload(
            @JsonProperty("group-id") final String groupId,
            @JsonProperty("management-access") final GroupManagementAccess managementAccess,
            @JsonProperty("stamp") final Stamp stamp
    ) {
        super(stamp);
        this.groupId = groupId;
        this.managementAccess = managementAccess;
    }

    public String getGroupId() {
        return groupId;
    }

    public GroupManagementAccess getManagementAccess() {
        return managementAccess;
    }
}
