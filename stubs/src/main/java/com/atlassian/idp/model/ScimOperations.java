// Stand-in for the identity model, which is not served here: makes SCIM patch operations, their
// values and the filters of their paths.
package com.atlassian.idp.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class ScimOperations {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private ScimOperations() {
    }

    public static ScimOperation newAddOperation() {
        return new ScimOperation("add", null, null);
    }

    public static ScimOperation newRemoveOperation() {
        return new ScimOperation("remove", null, null);
    }

    public static JsonNode attributesAsValue(final List<ImmutableScimAttribute> attributes) {
        return OBJECT_MAPPER.valueToTree(attributes);
    }

    public static JsonNode membersAsValue(final Collection<String> memberIds) {
        return OBJECT_MAPPER.valueToTree(memberIds.stream().map(ImmutableScimGroupMember::of).collect(Collectors.toList()));
    }

    /**
     * The key is written as a JSON string literal, as SCIM filters take it.
     */
    public static String attributeKeyEqFilter(final String key) {
        return ImmutableAtlassianScimExtension.SCHEMA + ".attributes[key eq " + TextNode.valueOf(key) + "]";
    }

    public static String memberEqFilter(final String memberId) {
        return "members[value eq " + TextNode.valueOf(memberId) + "]";
    }
}
