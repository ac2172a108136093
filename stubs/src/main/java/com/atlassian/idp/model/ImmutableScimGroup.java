// Stand-in for the identity model, which is not served here: a SCIM group, written as
// {"displayName": …, "members": [{"value": …}], "urn:scim:schemas:extension:atlassian:1.0": {…}}
// with absent values left out.
package com.atlassian.idp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ImmutableScimGroup {
    @JsonProperty("displayName")
    private final String displayName;
    @JsonProperty("members")
    private final List<ScimGroupMember> members;
    @JsonProperty(ImmutableAtlassianScimExtension.SCHEMA)
    private final ImmutableAtlassianScimExtension atlassianScimExtension;

    private ImmutableScimGroup(final Builder builder) {
        this.displayName = builder.displayName;
        this.members = builder.members;
        this.atlassianScimExtension = builder.atlassianScimExtension;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String displayName;
        private List<ScimGroupMember> members;
        private ImmutableAtlassianScimExtension atlassianScimExtension;

        public Builder withDisplayName(final String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder withMembers(final List<ScimGroupMember> members) {
            this.members = List.copyOf(members);
            return this;
        }

        public Builder withAtlassianScimExtension(final ImmutableAtlassianScimExtension atlassianScimExtension) {
            this.atlassianScimExtension = atlassianScimExtension;
            return this;
        }

        public ImmutableScimGroup build() {
            return new ImmutableScimGroup(this);
        }
    }
}
