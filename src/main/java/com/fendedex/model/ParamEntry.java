package com.fendedex.model;

import java.util.AbstractMap;

/**
 * One request parameter: a key and its value, in the order the caller adds it.
 */
class ParamEntry extends AbstractMap.SimpleImmutableEntry<String, String> {
    private static final long serialVersionUID = 1L;

    ParamEntry(String key, String value) {
        super(key, value);
    }
}
