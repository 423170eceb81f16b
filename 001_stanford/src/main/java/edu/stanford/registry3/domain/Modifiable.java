/*
 * Tracks a modification state that moves only from NEW to CLEAN via setClean and from CLEAN to
 * DIRTY via setDirty. Every other call leaves the state unchanged, so a NEW object stays NEW when
 * marked dirty, and a DIRTY one never returns to CLEAN.
 */
package edu.stanford.registry3.domain;

public abstract class Modifiable {

        private Modification modification = Modification.NEW;

        public void setClean() {
            if(Modification.NEW.equals(modification)) {
                modification = Modification.CLEAN;
            }
        }

        public Modification getModification() {
            return modification;
        }
        public void setDirty() {
            if(Modification.CLEAN.equals(modification)) {
                modification = Modification.DIRTY;
            }
        }
        /**
         * Strips the package, e.g. "a.b.Course" gives "Course".
         */
        private String getShortClassName() {
            final String fullName = getClass().getName();
            final int index = fullName.lastIndexOf(".");
            return index == -1 ? fullName : fullName.substring(index + 1);
        }
        
        public String toString() {
        	return getShortClassName();
        }
}
