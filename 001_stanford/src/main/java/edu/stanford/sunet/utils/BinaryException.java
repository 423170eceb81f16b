package edu.stanford.sunet.utils;

/**
 Subclass from this if you want an exception.
 <pre>
 The message and stack trace are printed when the exception is created.
 </pre>
 */

public class BinaryException
 extends Exception {

	protected int _errNum = 99999 ;
	private Exception _exception   = null ;

	/**
	 * Every construction prints the stack trace and the message, even if the exception is never
	 * thrown.
	 */
	public BinaryException(String aMsg) {
		super(aMsg);
		this._exception = this ;
		this.printStackTrace() ;
		System.out.println (aMsg)   ;

	}
	
	public BinaryException(String aMsg,
			  				Exception anException ) {
		super(aMsg);
		// A null cause falls back to this exception itself.
		this._exception = anException == null ? this : anException ;
		this.printStackTrace() ;
		System.out.println (aMsg)   ;
	}
}
