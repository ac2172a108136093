/*
 * Group privilege levels, each given to Jackson as the hyphenated string from getValue instead of
 * the constant name.
 */
package com.atlassian.throng.client;

import com.fasterxml.jackson.annotation.JsonValue;

public enum GroupPrivilege {
    SYS_ADMIN("sys-admin"),
    SITE_ADMIN("site-admin");

    private final String value;

    GroupPrivilege(final String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
