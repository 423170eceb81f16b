/*
 * Fixed set of four transaction states; the private constructor prevents other instances, so
 * states can be compared by identity, and the name serves only toString.
 */
package edu.stanford.registry3.framework.dao;

/**
 * Represents the state of a DAO transaction
 *
 */
public class DAOTransactionState {

	public static final DAOTransactionState STARTED = new DAOTransactionState("Started");
	
	public static final DAOTransactionState COMMITTED = new DAOTransactionState("Committed");
	
	public static final DAOTransactionState ENDED = new DAOTransactionState("Ended");

	public static final DAOTransactionState ERROR = new DAOTransactionState("Error");
	
	private String name;
	
	private DAOTransactionState(String name){
		this.name = name;
	}
	
	public String toString(){
		return name;
	}
}
