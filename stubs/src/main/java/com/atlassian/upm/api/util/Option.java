// Stand-in for Jira's API, which is not served: only the members that the plugin or the stand-in host calls.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<T>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null)
            throw new NoSuchElementException("none");
        return value;
    }
}
