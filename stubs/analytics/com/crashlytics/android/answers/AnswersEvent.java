/*
 * Stand-in for the analytics kit's event base, which no registry serves: a name and its custom
 * attributes in the order they were put.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent<T>> {

    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    AnswersEvent(String name) {
        this.name = name;
    }

    public T putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return self();
    }

    public T putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
