// Stand-in for the identity model, which is not served here: the extension that users and groups
// carry under "urn:scim:schemas:extension:atlassian:1.0". Absent values are left out of the JSON.
package com.atlassian.idp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ImmutableAtlassianScimExtension {
    public static final String SCHEMA = "urn:scim:schemas:extension:atlassian:1.0";

    @JsonProperty("legacyUnicornUsername")
    private final String legacyUnicornUsername;
    @JsonProperty("previousId")
    private final String previousId;
    @JsonProperty("description")
    private final String description;
    @JsonProperty("attributes")
    private final List<ImmutableScimAttribute> attributes;
    @JsonProperty("managementAccess")
    private final String managementAccess;
    @JsonProperty("privilege")
    private final String privilege;

    private ImmutableAtlassianScimExtension(final Builder builder) {
        this.legacyUnicornUsername = builder.legacyUnicornUsername;
        this.previousId = builder.previousId;
        this.description = builder.description;
        this.attributes = builder.attributes;
        this.managementAccess = builder.managementAccess;
        this.privilege = builder.privilege;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String legacyUnicornUsername;
        private String previousId;
        private String description;
        private List<ImmutableScimAttribute> attributes;
        private String managementAccess;
        private String privilege;

        public Builder withLegacyUnicornUsername(final String legacyUnicornUsername) {
            this.legacyUnicornUsername = legacyUnicornUsername;
            return this;
        }

        public Builder withPreviousId(final String previousId) {
            this.previousId = previousId;
            return this;
        }

        public Builder withDescription(final String description) {
            this.description = description;
            return this;
        }

        public Builder withAttributes(final List<ImmutableScimAttribute> attributes) {
            this.attributes = List.copyOf(attributes);
            return this;
        }

        public Builder withManagementAccess(final String managementAccess) {
            this.managementAccess = managementAccess;
            return this;
        }

        /**
         * A null privilege is accepted and leaves the privilege out.
         */
        public Builder withPrivilege(final String privilege) {
            this.privilege = privilege;
            return this;
        }

        public ImmutableAtlassianScimExtension build() {
            return new ImmutableAtlassianScimExtension(this);
        }
    }
}
