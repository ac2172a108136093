/*
 * Concrete, immutable form of WriteToken that holds exactly one non-null string and is created
 * only through the static of factory. Two tokens are equal only when both are this class and their
 * strings are equal, and hashCode is derived from the same string, so equal tokens hash alike.
 */
package com.atlassian.throng.client;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

@ParametersAreNonnullByDefault
@SuppressFBWarnings
@Immutable
public final class ImmutableWriteToken extends WriteToken {
    private final String value;

    private ImmutableWriteToken(final String value) {
        // A null value fails here with a NullPointerException naming value, which is what lets
        // equals and hashCode dereference it without checks.
        this.value = Preconditions.checkNotNull(value, "value");
    }

    @Override
    public String value() {
        return value;
    }

    @Override
    public boolean equals(@Nullable final Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof ImmutableWriteToken && equalTo((ImmutableWriteToken) another);
    }

    private boolean equalTo(final ImmutableWriteToken another) {
        return value.equals(another.value);
    }

    @Override
    public int hashCode() {
        // Seeds with 31 and mixes in the string hash once; for value "a" (hash 97) the result is
        // 31*17+97 = 624.
        int h = 31;
        h = h * 17 + value.hashCode();
        return h;
    }


    @Override
    public String toString() {
        // Labels the output WriteToken, not the class name, giving text such as
        // WriteToken{value=abc}.
        return MoreObjects.toStringHelper("WriteToken")
                .omitNullValues()
                .add("value", value)
                .toString();
    }


    public static ImmutableWriteToken of(final String value) {
        return new ImmutableWriteToken(value);
    }
}
