// Stand-in for the identity model, which is not served here: one attribute of the extension,
// written as {"key": "…", "value": "…"}.
package com.atlassian.idp.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ImmutableScimAttribute {
    @JsonProperty("key")
    private final String key;
    @JsonProperty("value")
    private final String value;

    private ImmutableScimAttribute(final String key, final String value) {
        this.key = key;
        this.value = value;
    }

    public static ImmutableScimAttribute of(final String key, final String value) {
        return new ImmutableScimAttribute(key, value);
    }
}
