/*
 * Shared base for directory clients, holding connection settings and building typed lookups on the
 * abstract read and search overloads that subclasses supply. The constructor copies only the
 * properties under a fixed prefix, strips that prefix, and falls back to Schema defaults for host,
 * port, search base and failover hosts. It also parses optional attribute and failover lists and
 * refuses to build without a Kerberos principal unless told it is not needed. Attribute names and
 * comparisons set later are stored here and reach subclasses through protected getters. The get,
 * searchFor and quickSearch methods each pick a Schema branch and either read one DN or search
 * under it.
 */
package edu.stanford.newdirectory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDirectory implements Directory 
{
  
  private static final Log LOG = LogFactory.getLog(AbstractDirectory.class);
 
  /**
   * Incoming keys must have this prefix followed by one separator character, for example
   * "edu.stanford.directory.port"; getPackageProperties drops both.
   */
  public static final String PROP_PREFIX = "edu.stanford.directory";
  public static final String PROP_DIR_HOST = "host";
  public static final String DEFAULT_DIR_HOST = Schema.QUERY_HOST;
  public static final String PROP_DIR_FAILOVER_HOSTS = "failoverhosts";
  public static final String DEFAULT_FAILOVER_HOSTS =
    Schema.FAILOVER_HOSTS;
  public static final String PROP_DIR_PORT = "port";
  public static final String DEFAULT_DIR_PORT = String.valueOf(Schema.QUERY_PORT);
  public static final String PROP_DIR_SEARCH_BASE = "searchbase";
  public static final String DEFAULT_DIR_SEARCH_BASE = Schema.BASE_DN;
  public static final String PROP_DIR_BIND_DN = "bindDN";
  public static final String DEFAULT_DIR_BIND_DN_BASE = Schema.APPLICATIONS_DN;
  public static final String PROP_DIR_ATTRIBUTES = "attributes";
  public static final String PROP_KRB_PRINCIPAL = "krbPrincipal";
  public static final String PROP_KRB_PRINCIPAL_NOTNEEDED = "krbPrincipal_notneeded";
  public static final String PROP_KRB_KEYTAB = "krbKeytab";
  public static final String PROP_VALSORT_ENABLED = "valsortEnable";

  private String host = null;
  private String port = null;
  private String baseDN = null;
  private String principal = null;
  private String keytab = null;
  private String principalNotNeeded = null;
  private boolean valsortEnabled = false;
  private String [] attributes;
  private Map comparisons;
      
  //  contains the hosts to connect to if the primary host is not available
  protected List<String> failoverHosts;

  protected AbstractDirectory(Properties props) 
  {
    // Example: {"edu.stanford.directory.port"="636", "other"="x"} becomes {"port"="636"}, and
    // every lookup below uses the short names.
    Properties p = getPackageProperties(props, PROP_PREFIX);
    host = p.getProperty(PROP_DIR_HOST, DEFAULT_DIR_HOST);
    port = p.getProperty(PROP_DIR_PORT, DEFAULT_DIR_PORT);
    baseDN = p.getProperty(PROP_DIR_SEARCH_BASE, DEFAULT_DIR_SEARCH_BASE);

    // Build the failover hosts list
    String commaDelimitedFailoverList = p.getProperty(PROP_DIR_FAILOVER_HOSTS, DEFAULT_FAILOVER_HOSTS);
    // Example: "h1, h2" becomes ["h1", "h2"], since each token is trimmed.
    this.failoverHosts = parseCommaDelimitedList(commaDelimitedFailoverList);

    if (p.containsKey(PROP_DIR_ATTRIBUTES)) {
      // Both comma and space separate names, so "cn, mail" gives ["cn", "mail"]; a present but
      // blank value gives a zero-length array, not null.
      StringTokenizer tokens =
        new StringTokenizer(p.getProperty(PROP_DIR_ATTRIBUTES), ", ");
      List<String> attrs = new ArrayList<String>(tokens.countTokens());
      while (tokens.hasMoreTokens()) {
        attrs.add(tokens.nextToken());
      }
      attributes = attrs.toArray(new String[0]);
    }

    principalNotNeeded = p.getProperty(PROP_KRB_PRINCIPAL_NOTNEEDED);
    principal = p.getProperty(PROP_KRB_PRINCIPAL);      
    if (LOG.isDebugEnabled())
      LOG.debug("Principal Property Not Needed="
		+ principalNotNeeded
		+ "Principal Property="
		+ principal);

    // The principal may be left out only if the not-needed key is present; any value, even
    // "false", counts, because only null is tested.
    if ((principal == null) && (principalNotNeeded == null))    
      {
	String msg = "Required property " 
	  + PROP_PREFIX + "." + PROP_KRB_PRINCIPAL
	  + " not found";
        if (LOG.isErrorEnabled())
          LOG.error(msg);
        throw new IllegalArgumentException(msg);
      }

    keytab = p.getProperty(PROP_KRB_KEYTAB);

    String valsortTxt = p.getProperty(PROP_VALSORT_ENABLED);
    // Only the text "true", in any letter case, turns value sorting on; a missing key or any other
    // text leaves it off.
    if (valsortTxt != null && valsortTxt.equalsIgnoreCase("true") ) {
      valsortEnabled = true;
    }
    if (LOG.isDebugEnabled())
      LOG.debug("valsortEnable=" + valsortEnabled);

    if (LOG.isDebugEnabled()) {
      LOG.debug("<init> " + this.toString());
    }
  }
  
    void setHost(String newHost) {
        host = newHost;
    }

    protected String getBaseDN() {
        return baseDN;
    }
    
    /**
     * Null means no restriction was configured or set, so every attribute in Schema.ALL_ATTRIBUTES
     * is requested.
     */
    protected String[] getAttributeNames() {
        if (attributes != null) {
            return attributes;
        }
        
        return Schema.ALL_ATTRIBUTES;
    }
    
    protected Map getComparisons() {
        return comparisons;
    }
    
    protected String getHost() {
        return host;
    }
    
    protected String getPort() {
        return port;
    }
    
    protected String getPrincipal() {
        return principal;
    }
    
    protected String getKeytab() {
        return keytab;
    }
    
    protected boolean getValSortEnable() {
        return valsortEnabled;
    }
    
    /**
     * An empty array is turned into null so that getAttributeNames falls back to all attributes; a
     * non-empty array is kept by reference, not copied.
     */
    public void setAttributeNames(String[] someAttribs) {
        if (someAttribs != null && someAttribs.length == 0) {
            someAttribs = null;
        }
        
        this.attributes = someAttribs;
    }

    public void setComparisons(Map someComparisons) {
        if (someComparisons == null || someComparisons.isEmpty()) {
            this.comparisons = null;
        } else {
            // A shallow copy, so adding or removing keys in the caller's map later does not change
            // the stored conditions; null or empty clears them.
            this.comparisons = new HashMap();
            this.comparisons.putAll(someComparisons);
        }
    }
    
    public abstract Map read(String dn);
    
    protected abstract Map<String, Set<String>> read(String dn, String[] attributeNames);
    
    protected abstract Map read(String dn, Map comparisons);
    
    protected abstract Map read(String dn, String[] attributeNames, Map comparisons);
    
    public Map search(String searchFilter) {
        // The one-argument search always uses the configured base DN, not a Schema branch.
        return search(searchFilter, baseDN);
    }
    
    public abstract Map search(String searchFilter, String baseDN);
    
    public abstract Map search(String searchFilter, String baseDN, String[] attributeNames);
    
    protected abstract Map search(String searchFilter, String baseDN, Map comparisons);
    
    public abstract Map search(String searchFilter, String baseDN, 
    					       String[] attributeNames, Map comparisons);
    
    public Map getAccount(String rdnValue) throws NotFoundException, NotUniqueException
    {
        // The value is made into a DN under the accounts branch; a null read result means no such
        // entry and becomes NotFoundException.
        Map results =
            read(Schema.makeDN(rdnValue, Schema.ACCOUNTS_DN));
        if (results == null)
            throw new NotFoundException();
        
        return results;
    }

    public Map getApplication(String rdnValue) 
         throws NotFoundException {
         Map results =
           read(Schema.makeDN(rdnValue, Schema.APPLICATIONS_DN));
         if (results == null)
           throw new NotFoundException();
    
         return results;
    }

    public Map getOrganization(String rdnValue) 
         throws NotFoundException {
         Map results =
           read(Schema.makeDN(rdnValue, Schema.ORGANIZATIONS_DN));
         if (results == null)
           throw new NotFoundException();
    
         return results;
    }
    
    public Map getPerson(String identifier) throws NotFoundException, NotUniqueException 
    {
        // The identifier is turned into a filter by Searches; the search result, the filter and
        // the people base are then handed to Results.processSingleEntry, whose return value is
        // returned unchanged.
        String searchFilter = Searches.getPersonFilterString(identifier);
        Map results = search(searchFilter, Schema.PEOPLE_DN);
        
        return Results.processSingleEntry(results, searchFilter, Schema.PEOPLE_DN);
    }
    
    /* Retrieve the people entry corresponding to a principalID (userID) */
    public Map getUser(String principalID) throws NotFoundException {
        // Two reads: first the account entry with only the identifies attribute, then the entry
        // that attribute points to, with the default attribute set.
        Map userAcct = read(Schema.makeDN(principalID, Schema.ACCOUNTS_DN), new String[] {Schema.ATTR_IDENTIFIES});
        if (userAcct == null)
            throw new NotFoundException();
        
        if (!userAcct.containsKey(Schema.ATTR_IDENTIFIES))
            throw new RuntimeException("No suIdentifies attribute retrieved for uid=" + principalID +
                    ", " + Schema.ACCOUNTS_DN);
        
        String identifiesDN = null;
        // If several values exist, the last one the iterator yields is used, so the choice
        // depends on the collection's iteration order.
        Iterator i = ((Collection) userAcct.get(Schema.ATTR_IDENTIFIES)).iterator();
        while (i.hasNext())
            identifiesDN = (String) i.next();
        
        // If the attribute's collection is empty, identifiesDN is still null here and read is
        // called with null.
        return read(identifiesDN);
    }
    
    public Map searchForPeople(String searchFilter) {
        return search(searchFilter, Schema.PEOPLE_DN);
    }
    
    public Map searchForAccounts(String searchFilter) {
        return search(searchFilter, Schema.ACCOUNTS_DN);
    }
    
    public Map searchForApplications(String searchFilter) {
        return search(searchFilter, Schema.APPLICATIONS_DN);
    }
    
    public Map searchForOrganizations(String searchFilter) {
        // No organization search is offered here; only the quick-search form below is.
        throw new UnsupportedOperationException();
    }
    
    public Map quickSearch(String searchValue) {
        throw new UnsupportedOperationException();
    }
    
    public Map quickSearchForPeople(String searchValue) {
        // Each quick search builds its filter from the raw value through Searches and limits the
        // search to the matching Schema branch.
        return search(Searches.quickSearchForPeople(searchValue), Schema.PEOPLE_DN);
    }
    
    public Map quickSearchForPeople(String searchValue, String[] attributeNames) {
        return search(Searches.quickSearchForPeople(searchValue), Schema.PEOPLE_DN, attributeNames);
    }
    
    public Map quickSearchForAccounts(String searchValue) {
        return search(Searches.quickSearchForAccounts(searchValue), Schema.ACCOUNTS_DN);
    }
    
    public Map quickSearchForApplications(String searchValue) {
        return search(Searches.quickSearchForApplications(searchValue), Schema.APPLICATIONS_DN);
    }
    
    public Map quickSearchForOrganizations(String searchValue) {
        return search(Searches.quickSearchForOrganizations(searchValue), Schema.ORGANIZATIONS_DN);
    }
    
  public String toString() {
    StringBuilder buf = new StringBuilder("Directory:");
    buf.append(" host=").append(host);
    buf.append(", port=").append(port);
    buf.append(", baseDN='").append(baseDN).append("'");
    // Failover hosts print space-separated with a trailing space, or "NONE" when the list is null
    // or empty.
    if (failoverHosts == null || failoverHosts.size() == 0) {
      buf.append(", failoverHosts=NONE");
    }
    else {
      buf.append(", failoverHosts=");
      for (String host : failoverHosts) {
        buf.append(host + " ");
      }
    }
    return buf.toString();
  }
  
  protected Properties getPackageProperties(Properties props, String prefix) {
    Properties pkgProps = new Properties();
    // Properties.keySet sees only keys stored directly in props, not any defaults props was built
    // with.
    Iterator i = props.keySet().iterator();
    while (i.hasNext()) {
      String pName = (String) i.next();
      if (pName.startsWith(prefix)) {
        pkgProps.put(pName.substring(prefix.length() + 1), props.get(pName));
      }
    }
    return pkgProps;
  }

  List<String> parseCommaDelimitedList(String stringList) {
    List<String> splitArray = new ArrayList<String>();
    // Only commas split; StringTokenizer skips empty pieces, so "h1,,h2" gives two hosts, and an
    // empty string gives an empty list.
    StringTokenizer splitString =  new StringTokenizer(stringList, ",");
    while (splitString.hasMoreTokens()) {
      splitArray.add(splitString.nextToken().trim());
    }    
    return splitArray;
  }

}
