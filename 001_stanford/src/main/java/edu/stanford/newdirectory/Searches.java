package edu.stanford.newdirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starter codes & logic
 *
 */
public class Searches
{
    private static final Log LOG = LogFactory.getLog(Searches.class);
    public static List<String> SuffixList = null;

    static
    {
        ///TODO This is English centric. Need to internationalize (use resources?)
        SuffixList=new ArrayList<String>();
        // Entries must be lowercase, because they are matched against the lowercased tokens of
        // quickSearchForPeople.
        SuffixList.add("jr");
        SuffixList.add("sr");
        SuffixList.add("md");
        SuffixList.add("phd");
    }


    public static String getPersonFilterString(String searchVal) {

        StringBuffer filter = new StringBuffer("");
        // normalizeIdentifier keeps only letters and digits, so the value needs no filter
        // escaping. For example, "AB-12 c" gives "(suGeneralID=ab12c)".
        String nval = normalizeIdentifier(searchVal);

        filter.append('(').append(Schema.PEOPLE_ID_SRCH).append('=').append(nval).append(")");

        return (filter.toString());
    }

    /**
     * A query-by-example style search against E-mail addresses, first and last names, SUNet ID, RegID and phone numbers
     *
     * @param searchVal the value to search for
     * @return the filter so it can be serviced by an implementation of {@link Directory}'s <code>search</code> method.
     *
     */
    public static String quickSearchForPeople(String searchVal)
    {
		if (LOG.isDebugEnabled())
		{
            LOG.debug("forPeople('" + searchVal + ")");
		}

		// turn "last, first" into "first last"
		searchVal = searchVal.toLowerCase().trim();
		// index > 0 means a leading comma is not treated as a name separator. For example, "Doe,
		// Jane" becomes " jane doe", and the leading blank is dropped by the tokenizer below.
		int index = searchVal.indexOf(',');
		if (index > 0)
		{
			String lastName = searchVal.substring(0, index);
			StringBuffer temp = new StringBuffer();
			if (searchVal.length() > index)
			{
				temp.append(searchVal.substring(index+1)).append(' ');
			}
			searchVal = temp.append(lastName).toString();
		}

        StringTokenizer tokens = new StringTokenizer(searchVal, " ");
        List<String> valueList = new ArrayList(tokens.countTokens());
        while (tokens.hasMoreTokens())
        {
            valueList.add(tokens.nextToken());
        }
        StringBuilder theFilter = new StringBuilder();
        if(valueList.size()==1)
        {
            String value = valueList.get(0);
            String escapedValue = escapeFilterValue(value);

            // normalizeName leaves only letters, digits and single spaces, so its output is not
            // escaped.
            theFilter.append("(|(").append("suSn").append("=").append(normalizeName(value)).append(")");
			// An '@' after the first character means a full address, matched exactly. Otherwise
			// the value is matched as the local part, so "jdoe" gives (mail=jdoe@*).
			if (value.indexOf('@') > 0)
			{
                theFilter.append("(").append(Schema.MAIL).append("=");
                theFilter.append(escapedValue).append(")");
            } else {
                theFilter.append("(").append(Schema.MAIL).append("=");
    			theFilter.append(escapedValue).append("@*)");
            }

			// A '-' after the first character suggests a phone number. It is matched as a suffix:
			// (telephoneNumber=*555-1234).
			if (value.indexOf('-') > 0)
			{
                theFilter.append("(telephoneNumber=*").append(escapedValue).append(")");
			}
            theFilter.append("(").append("suSunetID").append("=");
            theFilter.append(escapedValue).append(")");

            theFilter.append("(").append(Schema.ATTR_UID).append("=");
            theFilter.append(escapedValue).append(")");

            String nval = normalizeIdentifier(value);

            theFilter.append("(").append(Schema.PEOPLE_ID_SRCH).append("=");
            theFilter.append(nval).append(")");

            theFilter.append("(").append("suSearchID").append("=");
            theFilter.append(nval).append(")");

            theFilter.append("(").append(Schema.ATTR_REGID).append("=");
            theFilter.append(escapedValue).append(")");

            theFilter.append("(").append("suUniqueIdentifier").append("=");
            theFilter.append(escapedValue).append(")");

            theFilter.append(")");

        }else{ // firstname lastname

            // Each non-suffix token becomes a prefix match. For example, "jane doe jr" gives
            // suCn=jane* doe, because the last "* " is cut below. suSn is still matched against
            // the whole lowercased input. With no name part at all, suCn gets an empty value.
            theFilter.append("(|(").append("suCn").append("=");
            for (String namePart : valueList)
            {
                if (!SuffixList.contains(namePart))
                {
                    theFilter.append(escapeFilterValue(namePart)+"* ");
                }
            }
            if (theFilter.charAt(theFilter.length() - 1) == ' ')
                theFilter.setLength(theFilter.length() - 2); //trim the trailing "* "
			theFilter.append(")");

            theFilter.append("(").append("suSn").append("=");
            theFilter.append(escapeFilterValue(searchVal)).append(")");

            theFilter.append(")");
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("filter=" + theFilter.toString());
        }

        return theFilter.toString();
    }

    // Escapes characters that would change the structure of an LDAP filter; '*' is kept for wildcard searches
    private static String escapeFilterValue(String value)
    {
        final StringBuilder buf = new StringBuilder();
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                case '\\': buf.append("\\5c"); break;
                case '(': buf.append("\\28"); break;
                case ')': buf.append("\\29"); break;
                case '\0': buf.append("\\00"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    public static String quickSearchForAccounts(String searchVal) {
        throw new UnsupportedOperationException();
    }

    public static String quickSearchForApplications(String searchVal) {
        throw new UnsupportedOperationException();
    }

    public static String quickSearchForOrganizations(String searchVal){
        throw new UnsupportedOperationException();
    }

    public static String normalizeName(String input)
    {
        // Apostrophes are dropped and every other non-alphanumeric character becomes a blank. For
        // example, "O'Brien-Smith" becomes "obrien smith". Only whitespace after such a character
        // is skipped, so "a--b" keeps two blanks.
        final char[] work = input.trim().toLowerCase().toCharArray();
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < work.length; i++)
        {
            if (Character.isLetterOrDigit(work[i]))
            {
                buf.append(work[i]);
            }
            else
            if (work[i] == '\'')
            {
                // disregard these characters
            }
            else
            {
                buf.append(' ');
                while (i + 1 < work.length && Character.isWhitespace(work[i + 1]))
                {
                    //move over runs of blanks in the input to avoid doubled blanks in the output
                    ++i;
                }
            }
        }
        return buf.toString().trim();
    }

    public static String normalizeIdentifier(String input)
    {
        // Everything but letters and digits is removed, including blanks. For example, "J. Doe"
        // becomes "jdoe".
        final char[] work = input.trim().toLowerCase().toCharArray();
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < work.length; i++)
        {
            if (Character.isLetterOrDigit(work[i]))
            {
                buf.append(work[i]);
            }
        }
        return buf.toString().trim();
    }
}
