/*
 * Pairs each group management access level with the short string Jackson uses for it, through the
 * @JsonValue getter.
 */
package com.atlassian.throng.client;

import com.fasterxml.jackson.annotation.JsonValue;

public enum GroupManagementAccess {
    NONE("---"),
    CANNOT_DELETE("rw-"),
    ALL("rwd");

    private final String value;

    GroupManagementAccess(final String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
