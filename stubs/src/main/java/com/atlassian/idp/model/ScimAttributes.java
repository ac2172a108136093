// Stand-in for the identity model, which is not served here: builds extension attributes.
package com.atlassian.idp.model;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class ScimAttributes {
    private ScimAttributes() {
    }

    /**
     * One attribute per entry, in the map's iteration order.
     */
    public static List<ImmutableScimAttribute> fromMap(final Map<String, String> attributes) {
        return attributes.entrySet().stream()
                .map(e -> ImmutableScimAttribute.of(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }
}
