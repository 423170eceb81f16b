/*
 * A fixed set of three shared state constants; the private constructor allows no others. equals is
 * not overridden, so comparisons are by identity.
 */
package edu.stanford.registry3.domain;

public class Modification {
    private String status;

    private Modification(String status) {
        this.status = status;
    }

    public String toString() {
        return "modification: " + status;
    }

    public static final Modification CLEAN = new Modification("clean");
    public static final Modification DIRTY = new Modification("dirty");
    public static final Modification NEW = new Modification("new");

    public boolean isNew() {
        return NEW.equals(this);
    }
    public boolean isDirty() {
        return DIRTY.equals(this);
    }
    public boolean isClean() {
        return CLEAN.equals(this);
    }
}
