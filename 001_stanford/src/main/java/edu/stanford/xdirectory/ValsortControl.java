package edu.stanford.xdirectory;

import javax.naming.ldap.Control;

/**
 * LDAP value-sort request control: asks the server to return the values' weights. Not critical,
 * so a server that does not know it still answers the search.
 */
public class ValsortControl implements Control {

    public static final String OID = "1.3.6.1.4.1.4203.666.5.14";

    /** BER encoding of SEQUENCE { BOOLEAN TRUE }: return the weights. */
    private static final byte[] VALUE = { 0x30, 0x03, 0x01, 0x01, (byte) 0xFF };

    public String getID() {
        return OID;
    }

    public boolean isCritical() {
        return false;
    }

    public byte[] getEncodedValue() {
        return VALUE.clone();
    }
}
