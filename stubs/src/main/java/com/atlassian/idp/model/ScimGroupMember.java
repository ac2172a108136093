// Stand-in for the identity model, which is not served here: a member of a SCIM group.
package com.atlassian.idp.model;

public abstract class ScimGroupMember {
}
