// Stand-in for the identity model, which is not served here: a SCIM patch request; its JSON is
// written by ImmutableScimPatchOp.
package com.atlassian.idp.model;

public abstract class ScimPatchOp {
    public static ScimPatchOp of(final ScimOperation... operations) {
        return ImmutableScimPatchOp.builder().addOperations(operations).build();
    }
}
