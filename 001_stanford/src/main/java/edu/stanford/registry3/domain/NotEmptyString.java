package edu.stanford.registry3.domain;

/**
 * Holds a string value; an empty value is kept as null.
 */
public class NotEmptyString {

    private String value;

    public void setValue(final String value) {
        this.value = value == null || value.length() == 0 ? null : value;
    }

    public String getValue() {
        return value;
    }
}
