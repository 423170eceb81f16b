package edu.stanford.newdirectory;

import java.util.Map;

/**
 * Attribute and comparison settings persist on the instance and apply to later reads and searches.
 * Lookups of a single entity signal absence or ambiguity through NotFoundException and
 * NotUniqueException rather than returning null. Instances come from DirectoryFactory.
 */
public interface Directory 
{
  
  public static final String VIEW_VISIBLE = "visible";
  public static final String VIEW_STANDARD = "standard";
  
  /**
   * Restrict the result attributes retrieved by subsequent
   * datastore operations to those named in this method's
   * argument.
   * 
   * @param  attributeNames arrays of attribute names
   */
  public void setAttributeNames(String[] attributeNames);

  /**
   * Stores the conditions on which subsequent read ,search,
   * and execute operations' returned Objects[] elements will
   * be true.
   *
   * The expected form of Comparison elements' values does not
   * have a general definition, even though concrete implementations
   * will impose requirements.
   *
   * The keys to the collection should be attribute names,
   * with each value being a collection (via an array or List
   * usually).  Each element of the List is itself a Map,
   * with an entry having the key "java.util.Comparator"
   * and its associated value an object implementing the
   * java.util.Comparator interface, the operand conforming
   * to that interface definition (e.g. no assumed type,
   * implicit conversion required, etc.), and the operands
   * ordered in the array/List with regard to that class'
   * operand order semantics (the standard requires the
   * arguments are passed to compare(Object, Object) in
   * ascending order so this is maintained during an array/
   * List operand's elements).
   *
   * @param comparisons a java.util.Map of Object to Lists of
   *                    java.util.Map objects, each such a
   *                    representing Comparison.
   */
  public void setComparisons(Map comparisons);

  /**
   * Uses a Distinguished Name (DN) to look up a single
   * entry in the Directory and return it as a
   * Map.
   * 
   * @param dn a <code>String</code> containing the
   *           Distinguished Name of the entry.
   * @return a <code>Map</code> containing attributes from
   *         of the directory entry.
   */
  public Map read(String dn);

  /**
   * Searches below the implementation's configured base. In AbstractDirectory that base is the
   * searchbase property, or its default.
   */
  public Map search(String searchFilter);

  /**
   * Searches below the given base instead of the configured one, using the attribute names
   * currently set on the instance.
   */
  public Map search(String searchFilter, String baseDN);
  
  /**
   * Takes the attribute names for this call only. AbstractDirectory leaves this abstract, so
   * honouring them is up to each implementation.
   */
  public Map search(String searchFilter, String baseDN, String[] attributeNames);

  /**
   * Return the account information for a given RDN.
   *
   * @param rdnValue the RDN value
   */
  public Map getAccount(String rdnValue) throws NotFoundException, NotUniqueException;

  /**
   * Return the person information for a given identifier.
   * 
   * The type of identifier is
   * automatically determined.
   * 
   * @param identifier identifier String.
   * @return a Map containing attributes of a directory entry.
   */
  public Map getPerson(String identifier) throws NotFoundException, NotUniqueException;

  /**
   * Return the person information for a given principal ID.
   * 
   * @param principalID the principal (user) ID.
   * @return a Map containing attributes of a directory entry.
   */
  public Map getUser(String principalID) throws NotFoundException, NotUniqueException;

  /**
   * Returns a list of DNs given a search filter.
   * 
   * @param searchFilter a <code>String</code> containing the
   *                     search filter.
   * @return a <code>Map</code> containing of DN.
   */
  public Map searchForPeople(String searchFilter);
  
  /**
   * Returns a list of DNs given a search filter.
   * 
   * @param searchFilter a <code>String</code> containing the
   *                     search filter.
   * @return a <code>Map</code> containing of DN.
   */
  public Map searchForAccounts(String searchFilter);

  /**
   * Returns a list of people given a quick search value.
   * 
   * @param searchValue a <code>String</code> containing the
   *                     search value.
   * @return a <code>Map</code> of entries.
   */
  public Map quickSearch(String searchValue);
  
  /**
   * Returns a list of people given a quick search value.
   * 
   * @param searchValue a <code>String</code> containing the
   *                     search value.
   * @return a <code>Map</code> of entries.
   */
  public Map quickSearchForPeople(String searchValue);
  
  /**
   * Returns a list of people given a quick search value.
   * 
   * @param searchValue a <code>String</code> containing the
   *                     search value.
   * @return a <code>Map</code> of entries.
   */
  public Map quickSearchForPeople(String searchValue, String[] attributeNames);
  
  /**
   * Returns a list of accounts given a quick search value.
   * 
   * @param searchValue a <code>String</code> containing the
   *                     search value.
   * @return a <code>Map</code> of entries.
   */
  public Map quickSearchForAccounts(String searchValue);
  
  
   /**
    * Returns a list of DNs given a search filter.
    * 
    * @param searchFilter a <code>String</code> containing the
    *                     search filter.
    * @param base         a <code>String</code> containing the
    *                     base DN of the search.
    * @param attributes   an array of <code>String</code> object
    *                     containing the attribute names.
    * @param comparisons  a List of values matched to attributes
    *                     following the Comparison definition.
    * @return a <code>Map</code> containing of DN.
    */
   public Map search(String searchFilter, String base, String[] attributes, Map comparisons);

}
