package edu.stanford.registry3.domain;

/**
 * A base class for all type repository tables. 
 */
public class BaseType {
    /** the datatype to which this dbtype is mapped */
    private final String typeCode;

    /** The database 'type_cd' value */
    private final String dbValue;

    /**
     * Constructor to set the 'typeCode'.
     * 
     */
    public BaseType(String typeCode) {
        // With one argument, the database value equals the type code.
        this(typeCode, typeCode);
    }

    /**
     * Constructor to set the 'typeCode' and 'dbType'.
     * 
     */
    public BaseType(String typeCode, String dbType) {
        this.typeCode = typeCode;
        this.dbValue = dbType;
    }

    /**
     * Returns a HashCode for this object.
     * 
     * @return a HashCode value for this object.
     * 
     */
    public int hashCode() {
        // Folds in both fields, with nulls counting as 0. equals compares the same two fields, so
        // equal objects hash alike.
        int hashCode = getHashCode(typeCode);
        return calculateHashCode(hashCode, dbValue);

    }

    /**
     * Determines if an object is equal to this BaseType.
     * 
     * @return a boolean confirmation if the two objects are equal.
     *  
     */
    public boolean equals(Object object) {
        BaseType that;

        // Requires exactly the same class, so a subclass never equals its parent or a sibling
        // type, even when the codes match.
        if (object != null && this.getClass().equals(object.getClass())) {
            that = (BaseType) object;

            return equalOrBothNull(this.typeCode, that.typeCode)
                            && equalOrBothNull(this.dbValue, that.dbValue);
            
        } else {
            return false;
        }
    }
    
    /**
     * Allows subclasses to do a count if duplicates exist i.e. OFFICE_TELECOM0/1, etc. 
     */
    public boolean exceedsMaxCount(int nextInstance) {
        // By default there is no limit on numbered duplicates. Subclasses override this to cap
        // them.
        return false;
    }
    
    /**
     * Compares two objects, treating two nulls as equal.
     * 
     * @return true if both objects are null or if both objects are equal.
     */

    protected boolean equalOrBothNull(Object someObject, Object anotherObject) {

        return (someObject == null) ? (anotherObject == null) : someObject.equals(anotherObject);
    }

    /**
     * Get the hashCode for a field if that field is not null.
     */
    protected int getHashCode(Object someObject) {
        return (someObject == null) ? 0 : someObject.hashCode();
    }

    /**
     * Combines a hashCode with the hashCode of a field.
     * 
     * @return a hashCode value for this object.
     */

    protected int calculateHashCode(int hashCode, Object someObject) {
        return calculateHashCode(hashCode, getHashCode(someObject));
    }

    /**
     * Default implementation to combine two hashCodes.
     * 
     * @return a hashCode value for this object.
     */
    protected int calculateHashCode(int hashCode, int anotherHashCode) {
        // Combines as hash * 29 + other, so 3 and 5 give 92. int overflow wraps silently, which
        // hashing tolerates.
        final int factor = 29;
        int result = (hashCode * factor) + anotherHashCode;
        return result;
    }

    /**
     * Gets the typeCode attribute of the BaseType object
     * 
     * @return The typeCode value
     */
    public String getTypeCode() {
        return typeCode;
    }

    /**
     * Returns a printable string representation of an object
     * 
     * @return String of attributes
     */
    public String toString() {
        return getShortClassName() + ": [datatype:" + typeCode + "][db type_cd:" + dbValue + "]";
    }

    private String getShortClassName() {
        String fullName = getClass().getName();
        int index = fullName.lastIndexOf(".");

        // Strips the package, so "a.b.Foo" becomes "Foo". A class without a package keeps its full
        // name.
        return (index == -1) ? fullName : fullName.substring(index + 1);
    }

    /**
     * Gets the dbValue.
     * 
     * @return Returns a String
     */
    public String getDBValue() {
        return dbValue;
    }
}
