/*
 * A NotEmptyString whose setValue cuts values longer than maxLength before passing them on, e.g.
 * maxLength 3 turns "abcdef" into "abc". Null and short values pass through unchanged.
 */
package edu.stanford.registry3.domain;

public class VarCharString extends NotEmptyString {

    private final int maxLength;

    public VarCharString(final int maxLength) {
        this.maxLength = maxLength;
    }

    public void setValue(final String value) {
        super.setValue(checkLength(value));
    }

    private String checkLength(final String value) {
        return value != null && value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
}
