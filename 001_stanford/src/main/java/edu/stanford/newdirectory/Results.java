package edu.stanford.newdirectory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility class providing helper methods for processing LDAP-like
 * results produced by calls to the NewDir.
 */
public class Results
{
    /**
     * Makes sure <code>searchResult</code> meets expectations for a single entry returned from a search and if so, return the
     * single element.
     * @param searchResult the returned result from the search; must not be <code>null</code>; the result is expected to contain just
     *      one element, but if it doesn't, then either a <code>NotFoundException</code> or <code>NotUniqueException</code> is thrown.
     * @param searchFilter the filter used in the search; used to build a message for the exceptions.
     * @param searchBase the search base used in the search; used to build a message for the exceptions.
     * @throws NotFoundException if <code>result</code> is empty.
     * @throws NotUniqueException if <code>result</code> contains more than one element.
     * @return Map if result had one entry; <code>null</code> result was empty.
     */
    public static Map processSingleEntry(final Map searchResult, final String searchFilter, final String searchBase)
        throws NotFoundException, NotUniqueException
    {
        // Exactly one entry is accepted. Zero gives NotFoundException and two or more give
        // NotUniqueException, both thrown before any value is read. For example, 3 entries for
        // "(uid=x)" in base "dc=edu" give: 3 entries found for (uid=x) in "dc=edu".
        int resultCt = searchResult.size();
        if (resultCt != 1)
        {
            final StringBuilder msgBuf = new StringBuilder(resultCt == 0 ? "No" : String.valueOf(resultCt));
            msgBuf.append(resultCt == 0 ? " entry" : " entries").append(" found for ");
            msgBuf.append(searchFilter);
            // A null base is left out of the message rather than printed as "null".
            if (searchBase != null)
            {
                msgBuf.append(" in \"").append(searchBase).append('"');
            }
            if (resultCt == 0)
            {
                throw new NotFoundException(msgBuf.toString());
            }
            else
            {
                throw new NotUniqueException(msgBuf.toString());
            }
        }
        // Each value of searchResult must be a Map, or the cast throws ClassCastException. The
        // keys, which the callers key by entry DN, are dropped.
        Iterator i = searchResult.values().iterator();
        if (i.hasNext())
        {
            return (Map) i.next();
        }
        return null;
    }

    public static void printResult(Map result)
    {
        // The single entry is wrapped under the heading "Result:" so that printResults can print
        // it.
        Map work = new HashMap();
        work.put("Result:",result);

        printResults( work );
    }

    public static void printResults( Map results)
    {
        //
        // Find the longest attribute name to align the output.
        //
        int maxlen = 0;
        // The first pass covers every entry, so all entries share one column. Attribute names must
        // be Strings, and each attribute's values must be a Collection. For example, names "cn"
        // and "mail" give maxlen 4 + 2 = 6.
        Iterator ei = results.values().iterator();
        while (ei.hasNext()) {
            Iterator ai = ((Map)ei.next()).keySet().iterator();
            while (ai.hasNext()) {
                maxlen = Math.max(maxlen, ((String)ai.next()).length());
            }
        }
        maxlen += 2;

        ei = results.entrySet().iterator();
        while (ei.hasNext()) {
            Map.Entry entry = (Map.Entry) ei.next();
            System.out.println("\n" + entry.getKey());

            for (Iterator ai = ((Map)entry.getValue()).entrySet().iterator(); ai.hasNext(); ) {
                Map.Entry attrs = (Map.Entry)ai.next();

                String attrName = (String)attrs.getKey();
                StringBuilder prefix1 = new StringBuilder();
                // Right-aligns the name. In the example above, "cn" gets 4 leading spaces and
                // "mail" gets 2.
                for (int j=maxlen-attrName.length(); j>0; j--) {
                    prefix1.append(' ');
                }
                StringBuilder prefix2 = new StringBuilder();
                for (int j=maxlen; j>0; j--) {
                    prefix2.append(' ');
                }

                System.out.print(prefix1 + attrName);

                // The first value goes on the name's line. Each later value starts on a new line
                // indented by maxlen spaces, so every " : " lines up.
                for (Iterator vi = ((Collection)attrs.getValue()).iterator(); vi.hasNext(); ) {
                    System.out.println (" : " + vi.next());
                    if (vi.hasNext()) {
                        System.out.print(prefix2);
                    }
                }
            }
        }
        System.out.println ();
    }
}
