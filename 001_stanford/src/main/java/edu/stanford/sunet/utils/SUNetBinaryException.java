/*
 * Prints a stack trace and its message to standard output as soon as it is built, and keeps the
 * given cause, or itself when none is given.
 */
package edu.stanford.sunet.utils;

public class SUNetBinaryException extends Exception {
    protected int _errNum = 99999;
    Exception exception = null;

    public SUNetBinaryException(String aMsg, Exception e) {
	super(aMsg);
	exception = (e == null ? this : e);
	exception.printStackTrace();
	System.out.println(aMsg);
    }

    public SUNetBinaryException(String aMsg) {
	super(aMsg);
	exception = this;
	printStackTrace();
	System.out.println(aMsg);
    }
}
