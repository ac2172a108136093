// Stand-in for the identity model, which is not served here: a SCIM user, written as
// {"active": …, "urn:scim:schemas:extension:atlassian:1.0": {…}} with absent values left out.
package com.atlassian.idp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ImmutableScimUser {
    @JsonProperty("active")
    private final Boolean active;
    @JsonProperty(ImmutableAtlassianScimExtension.SCHEMA)
    private final ImmutableAtlassianScimExtension atlassianScimExtension;

    private ImmutableScimUser(final Builder builder) {
        this.active = builder.active;
        this.atlassianScimExtension = builder.atlassianScimExtension;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Boolean active;
        private ImmutableAtlassianScimExtension atlassianScimExtension;

        public Builder withActive(final boolean active) {
            this.active = active;
            return this;
        }

        public Builder withAtlassianScimExtension(final ImmutableAtlassianScimExtension atlassianScimExtension) {
            this.atlassianScimExtension = atlassianScimExtension;
            return this;
        }

        public ImmutableScimUser build() {
            return new ImmutableScimUser(this);
        }
    }
}
