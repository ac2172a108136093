// Stand-in for the identity model, which is not served here: a group member written as
// {"value": "<id>"}.
package com.atlassian.idp.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class ImmutableScimGroupMember extends ScimGroupMember {
    @JsonProperty("value")
    private final String value;

    private ImmutableScimGroupMember(final String value) {
        this.value = value;
    }

    public static ImmutableScimGroupMember of(final String value) {
        return new ImmutableScimGroupMember(value);
    }
}
