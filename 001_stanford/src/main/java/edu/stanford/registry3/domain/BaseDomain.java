/*
 * Base for keyed domain objects. Equality and hashing combine the key with subclass field
 * comparisons. Updates copy fields from another instance and mark this one dirty through
 * Modifiable. The static refreshFrom reconciles two arrays by key: matched pairs go to the
 * action's update, unmatched inputs to copyTo, and leftover destinations to delete.
 */
package edu.stanford.registry3.domain;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BaseDomain extends Modifiable implements Identifiable, Updatable {

	protected BaseDomain() {
		super();
	}
	
	/**
	 * Updates only when source has the same key but differs in some field; a null source or a
	 * different key leaves this object untouched.
	 */
	public final void updateFrom(final BaseDomain source) {
        if(hasSameKeyButNotEqual(source)) {
            doUpdate(source);
            setDirty();
        }
    }

    /**
     * Unlike updateFrom, this compares only the fields and ignores the key, so values are copied
     * even from an object with another key.
     */
    public final void refreshFrom(BaseDomain input) {
        if (!fieldsEquals(input)) {
            doUpdate(input);
            setDirty();
        }
    }

    private boolean hasSameKeyButNotEqual(final BaseDomain source) {
        return source != null && getKey().equals(source.getKey()) && !equals(source);
    }

    protected abstract boolean fieldsEquals(BaseDomain domain);
    protected abstract int fieldsHashCode();
    protected abstract void doUpdate(BaseDomain source);

	/**
	 * Trims strings and treats blank ones as null, so null, "" and "  " are all equal, and " a"
	 * equals "a"; other types use plain equals.
	 */
	protected boolean equalOrBothNull(final Object field1, final Object field2) {
		Object val1 = field1;
		Object val2 = field2;
        if (field1 != null && String.class.isInstance(field1)) {
            if (((String) field1).trim().length() == 0) {
                val1 = null;
            }
            else {
                val1 = ((String) field1).trim();
            }
        }
        if (field2 != null && String.class.isInstance(field2)) {
            if (((String) field2).trim().length() == 0) {
                val2 = null;
            }
            else {
                val2 = ((String) field2).trim();
            }
        }

        if (val1 == null) {
			return val2 == null;
		}
		else return val1.equals(val2);
	}

	protected int getHashCode(final Object field){
		return field == null ? 0 : field.hashCode();
	}
	protected int calculateHashCode(final int oldResult, final Object field){
		return calculateHashCode(oldResult, getHashCode(field));
	}
	/**
	 * Folds a field hash into a running result with multiplier 29, e.g. old result 1 and field
	 * hash 3 give 32.
	 */
	protected int calculateHashCode(final int oldResult, final int fieldHashCode){
		return 29 * oldResult + fieldHashCode;
	}
    /**
     * Requires exactly the same runtime class, not just a subclass, and then the same key and
     * equal fields.
     */
    public boolean equals(final Object object) {
    	if (object != null && getClass().equals(object.getClass())) {
    		final BaseDomain that = (BaseDomain) object;
    		return getKey().equals(that.getKey()) && fieldsEquals(that);
    	}
    	return false;
	}

	/**
	 * Final, so every subclass hashes as key hash times 29 plus fieldsHashCode; a null key throws
	 * here.
	 */
	public final int hashCode() {
    	int result = getKey().hashCode();
		return 29 * result + fieldsHashCode();
	}

	public String toString() {
        return super.toString() + "[" + getKey().toString() + "] ";
    }
    
    /**
     * Maps only the zero-length string to null; unlike equalOrBothNull, whitespace-only content is
     * kept.
     */
    public String empty2Null(String content) {
    	return content == null || content.length() == 0 ? null : content;
    }

    /**
     * Matches input domains to destination domains by key: matched ones are updated,
     * unmatched inputs are copied to the target parent, and leftover destinations are deleted.
     *
	 * @param inputDomains domains to take the values from
	 * @param destDomains existing domains to update or delete
	 * @param targetParent parent to copy new domains to
	 * @param action performs the update, copy and delete
	 */
    public static void refreshFrom(final BaseDomain[] inputDomains, final BaseDomain[] destDomains, 
    		final Object targetParent, final DomainCudAction action) {
        // With duplicate destination keys the later domain replaces the earlier in the map, so the
        // earlier one is neither updated nor deleted.
        final Map destGroups = createMap(destDomains);
        for (int i = 0; i < inputDomains.length; i++) {
            final BaseDomain source = inputDomains[i];
            final BaseDomain dest = (BaseDomain) destGroups.get(source.getKey());
            if(dest != null) {
                action.update(dest, source);
                // Removing the matched destination leaves only unmatched ones for deletion below;
                // a second input with the same key then finds nothing and is copied.
                destGroups.remove(dest.getKey());
            }
            else {
                action.copyTo(targetParent, source);
            }
        }
        
		// Deletion order follows HashMap iteration and is therefore unspecified.
		final Iterator<BaseDomain> iterator = destGroups.values().iterator();
		while (iterator.hasNext()) {
			final BaseDomain domainToDelete = iterator.next();
			action.delete(domainToDelete);
		}
    }

    private static Map createMap(final BaseDomain[] domains) {
        final Map map = new HashMap();

        for (int i = 0; i < domains.length; i++) {
            final BaseDomain domain = domains[i];
            map.put(domain.getKey(), domain);
        }

        return map;
    }
}
