/*
 * Maps threads, held weakly, to JDBC connections; an explicit remove first tries to close the
 * stored connection, swallowing any failure, then drops the entry.
 */
package edu.stanford.registry3.dbpool;

import java.sql.Connection;
import java.util.WeakHashMap;

class ConnectionCache extends WeakHashMap<Thread,Connection>
{
    public Connection remove( Object key )
    {
        try
        {
            Connection conn = get( key );
            System.out.println( "About to close " + conn + " in remove method of the WeakHashMap holding connections" );
            conn.close();
        }
        catch ( Exception ex )
        {
            // nothing
        }
        return super.remove( key );
    }

}
