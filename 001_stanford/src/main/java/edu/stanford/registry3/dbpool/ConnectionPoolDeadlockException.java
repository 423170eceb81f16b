/*
 * Pool exception with an optional message; the no-argument form sets none.
 */
package edu.stanford.registry3.dbpool;

public class ConnectionPoolDeadlockException extends RegistryDBPoolException {

    public ConnectionPoolDeadlockException() {
    }

    public ConnectionPoolDeadlockException(String aMsg) {
	super(aMsg);
    }

}
