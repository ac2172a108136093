// Stand-in for the identity model, which is not served here: a SCIM patch request, written as
// {"schemas": ["urn:ietf:params:scim:api:messages:2.0:PatchOp"], "Operations": [...]}.
package com.atlassian.idp.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ImmutableScimPatchOp extends ScimPatchOp {
    @JsonProperty("schemas")
    private final List<String> schemas = List.of("urn:ietf:params:scim:api:messages:2.0:PatchOp");
    @JsonProperty("Operations")
    private final List<ScimOperation> operations;

    private ImmutableScimPatchOp(final List<ScimOperation> operations) {
        this.operations = List.copyOf(operations);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<ScimOperation> operations = new ArrayList<>();

        public Builder withOperations(final List<ScimOperation> operations) {
            this.operations.clear();
            this.operations.addAll(operations);
            return this;
        }

        public Builder addOperations(final ScimOperation... operations) {
            this.operations.addAll(Arrays.asList(operations));
            return this;
        }

        public ImmutableScimPatchOp build() {
            return new ImmutableScimPatchOp(operations);
        }
    }
}
