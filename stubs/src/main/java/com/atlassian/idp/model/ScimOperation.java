// Stand-in for the identity model, which is not served here: one operation of a SCIM patch,
// written as {"op": "add" or "remove", "path": …, "value": …} with absent values left out.
// ScimOperations makes them; each with-method returns a changed copy.
package com.atlassian.idp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ScimOperation {
    @JsonProperty("op")
    private final String op;
    @JsonProperty("path")
    private final String path;
    @JsonProperty("value")
    private final JsonNode value;

    ScimOperation(final String op, final String path, final JsonNode value) {
        this.op = op;
        this.path = path;
        this.value = value;
    }

    public ScimOperation withPath(final String path) {
        return new ScimOperation(op, path, value);
    }

    public ScimOperation withValue(final JsonNode value) {
        return new ScimOperation(op, path, value);
    }
}
