package edu.stanford.registry3.dbpool;

/**
 * Checked exception for pool failures. _errNum stays 99999 because no constructor sets it.
 */
public class RegistryDBPoolException
  extends Exception {

  /**
   *  error number of the exception, defaults to 99999.
   */
  protected int _errNum = 99999;

  /**
   * Constructor
   */
  public RegistryDBPoolException() {
    super();
  }

  /**
   * Constructor
   * @param aMsg  pass in exception details
   */
  public RegistryDBPoolException(String aMsg) {
    super(aMsg);
  }

}
