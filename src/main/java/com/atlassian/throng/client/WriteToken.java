/*
 * Abstract token wrapping one string; ImmutableWriteToken is its concrete form, created with of.
 */
package com.atlassian.throng.client;

import org.immutables.value.Value;

@Value.Immutable(
        builder = false,
        copy = false
)
public abstract class WriteToken {

    @Value.Parameter
    public abstract String value();
}
