package edu.stanford.newdirectory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Schema {

    /**
     * The container DNs below are built from this value. Their component lists in the static block
     * are derived from them, so these must stay consistent.
     */
    public static final String BASE_DN = "dc=stanford, dc=edu";

    public static final String ATTR_CN = "cn";
    public static final String ATTR_GENERAL_ID = "suGeneralID";
    public static final String ATTR_IDENTIFIES = "suIdentifies";
    public static final String ATTR_PRIVILEGE_GROUP = "suPrivilegeGroup";
    public static final String ATTR_REGID = "suRegID";
    public static final String ATTR_UID = "uid";

    public static final String ACCOUNTS_DN = "cn=accounts, " + BASE_DN;
    public static final List<String> ACCOUNTS_DN_COMPONENTS = new ArrayList<String>(3);
    public static final String ACCOUNTS_RDN = Schema.ATTR_UID;
    public static final String ACCOUNTS_IDENTIFIES_DN = Schema.ATTR_IDENTIFIES;

    public static final String APPLICATIONS_DN = "cn=applications, " + BASE_DN;
    public static final List<String> APPLICATIONS_DN_COMPONENTS = new ArrayList<String>(3);
    public static final String APPLICATIONS_RDN = Schema.ATTR_CN;

    public static final String ORGANIZATIONS_DN = "cn=organizations, " + BASE_DN;
    public static final List<String> ORGANIZATIONS_DN_COMPONENTS = new ArrayList<String>(3);
    public static final String ORGANIZATIONS_RDN = Schema.ATTR_REGID;

    public static final String PEOPLE_DN = "cn=people, " + BASE_DN;
    public static final List<String> PEOPLE_DN_COMPONENTS = new ArrayList<String>(3);
    public static final String PEOPLE_RDN = Schema.ATTR_REGID;
    public static final String PEOPLE_ID_SRCH = Schema.ATTR_GENERAL_ID;

    public static final String UNIVID = "suUnivID";
    public static final String DISPLAYNAMELF = "suDisplayNameLF";
    public static final String MAIL = "mail";
    public static final String TITLE = "title";

    //Precompute the component lists for the DNs, but ignore case
    static {
        StringTokenizer dnComponents;

        // The delimiter set is ',' and ' ', so both characters split tokens. "cn=accounts,
        // dc=stanford, dc=edu" becomes [cn=accounts, dc=stanford, dc=edu]. Lowercasing lets the
        // comparisons in explodeDN and makeDN ignore case and spacing.
        dnComponents = new StringTokenizer(ACCOUNTS_DN, ", ");
        while (dnComponents.hasMoreTokens()) {
            ACCOUNTS_DN_COMPONENTS.add(dnComponents.nextToken().toLowerCase());
        }

        dnComponents = new StringTokenizer(APPLICATIONS_DN, ", ");
        while (dnComponents.hasMoreTokens()) {
            APPLICATIONS_DN_COMPONENTS.add(dnComponents.nextToken().toLowerCase());
        }

        dnComponents = new StringTokenizer(ORGANIZATIONS_DN, ", ");
        while (dnComponents.hasMoreTokens()) {
            ORGANIZATIONS_DN_COMPONENTS.add(dnComponents.nextToken().toLowerCase());
        }

        dnComponents = new StringTokenizer(PEOPLE_DN, ", ");
        while (dnComponents.hasMoreTokens()) {
            PEOPLE_DN_COMPONENTS.add(dnComponents.nextToken().toLowerCase());
        }

    }

/** the ldap host to which we will connect when doing queries */
	static final String QUERY_HOST = "ldap.directory.example";

/** the ldap port to which we will connect when doing queries */
	static final int QUERY_PORT = 389;

/** the ldap hosts to which we will failover if the connection to the QUERY_HOST fails */
	static final String FAILOVER_HOSTS = "ldap4.directory.example,ldap5.directory.example,ldap6.directory.example,ldap7.directory.example,ldap8.directory.example,ldap9.directory.example";

/** array of attributes for a search that returns "all" attributes; use with <code>search</code>*/
	public static final String[] ALL_ATTRIBUTES = new String[] {"*", "createtimestamp", "modifytimestamp"};


    /**
     * Splits a string into its RDN and DN components. For a person's DN,
     * the DN components are actually the DN with the
     * RDN removed.
     * <p/>
     * The following is a concrete example.
     * Say we have the <code>String</code>
     * <pre>uid=jdoe, cn=accounts, dc=stanford, dc=edu</pre>
     * <code>explodeDN</code> will return a <code>Map</code>
     * with the following key/value pairs.
     * <pre>
     * rdn: uid=jdoe
     * dnComponents: {cn=accounts, dc=stanford, dc=edu}
     * cdn: cn=accounts, dc=stanford, dc=edu
     * </pre>
     *
     * @param input a <code>String</code> representing a <code>DN</code>.
     * @return a <code>Map</code> containing the RDN and DN components.
     */
    static Map explodeDN(final String input)
    {
        // input must contain a comma. Otherwise indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        Map dn = new HashMap();
        final int index = input.indexOf(',');
        // The RDN keeps its original case and spacing. Only the remaining components are
        // lowercased.
        final String rdnValue = input.substring(0, index);
        dn.put("rdn", rdnValue);

        List<String> dnComponents = new ArrayList<String>(3);
        final StringTokenizer dnTokens = new StringTokenizer(input.substring(index + 1), ", ");
        while (dnTokens.hasMoreTokens()) {
            dnComponents.add(dnTokens.nextToken().toLowerCase());
        }
        dn.put("dnComponents", dnComponents);

        // "cdn" is set to the Schema's own spelling only when the components match a known
        // container. For an unknown container the map has no "cdn" key. For example,
        // "uid=jdoe,CN=Accounts,DC=Stanford,DC=Edu" still yields cdn "cn=accounts, dc=stanford,
        // dc=edu".
        if (dnComponents.equals(Schema.ACCOUNTS_DN_COMPONENTS)) {
            dn.put("cdn", Schema.ACCOUNTS_DN);
        } else if (dnComponents.equals(Schema.APPLICATIONS_DN_COMPONENTS)) {
            dn.put("cdn", Schema.APPLICATIONS_DN);
        } else if (dnComponents.equals(Schema.ORGANIZATIONS_DN_COMPONENTS)) {
            dn.put("cdn", Schema.ORGANIZATIONS_DN);
        } else if (dnComponents.equals(Schema.PEOPLE_DN_COMPONENTS)) {
            dn.put("cdn", Schema.PEOPLE_DN);
        }
        return dn;
    }

    /**
     * Assembles an <code>DN</code> String from <code>Schema</code>-defined values.
     *
     * @param rdnValue the value to use for the <code>RDN</code> for the <code>DN</code>
     * @param cdn the canonical <code>DN</code> to match to one defined for the <code>Schema</code>
     * @return <code>String</code> representation of the <code>DN</code>
     */
    static String makeDN(final String rdnValue, final String cdn)
    {
        List<String> dnComponents = new ArrayList<String>(3);
        // cdn is compared case- and space-insensitively, so "CN=People,DC=Stanford,DC=Edu" is
        // accepted.
        final StringTokenizer dnTokens = new StringTokenizer(cdn, ", ");
        while (dnTokens.hasMoreTokens()) {
            dnComponents.add(dnTokens.nextToken().toLowerCase());
        }

        final StringBuilder dnBuf = new StringBuilder();
        // The RDN attribute depends on the container. For example, makeDN("jdoe", ACCOUNTS_DN)
        // gives "uid=jdoe, cn=accounts, dc=stanford, dc=edu". A cdn that matches no container
        // yields an empty string.
        if (dnComponents.equals(Schema.ACCOUNTS_DN_COMPONENTS)) {
            dnBuf.append(Schema.ACCOUNTS_RDN).append('=').append(rdnValue).append(", ").append(Schema.ACCOUNTS_DN);
        } else if (dnComponents.equals(Schema.APPLICATIONS_DN_COMPONENTS)) {
            dnBuf.append(Schema.APPLICATIONS_RDN).append('=').append(rdnValue).append(", ").append(Schema.APPLICATIONS_DN);
        } else if (dnComponents.equals(Schema.ORGANIZATIONS_DN_COMPONENTS)) {
            dnBuf.append(Schema.ORGANIZATIONS_RDN).append('=').append(rdnValue).append(", ").append(Schema.ORGANIZATIONS_DN);
        } else if (dnComponents.equals(Schema.PEOPLE_DN_COMPONENTS)) {
            dnBuf.append(Schema.PEOPLE_RDN).append('=').append(rdnValue).append(", ").append(Schema.PEOPLE_DN);
        }
        return dnBuf.toString();
    }
}
