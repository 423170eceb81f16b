/*
 * Chooses which Directory implementation to build from a Properties set. getDirectory tries the
 * JNDI implementation first and turns any exception from it into a RuntimeException that keeps
 * only the message. Only when that call returns null does it try the shell implementation,
 * ignoring that one's errors, so the result can be null. getDirectoryAnonymous tries only the
 * anonymous JNDI implementation and turns failure into a checked Exception.
 */
package edu.stanford.newdirectory;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectoryFactory 
{
  private static final Log LOG = LogFactory.getLog(DirectoryFactory.class);
  
  /**
   * Return an implementation of the Directory interface.
   */
    public static Directory getDirectory(Properties p) 
    {
        if (LOG.isTraceEnabled())
            LOG.trace("looking for a directory implementation....");

        Directory dir = null;

        try {
            if ( LOG.isDebugEnabled()) {
                LOG.debug("trying to get instance of JNDIDirectoryImpl");
            }
            dir = JNDIDirectoryImpl.getInstance( p );
        } catch (Exception e) {
            if ( LOG.isDebugEnabled()) {
                LOG.debug("failed, exception=" + e);
            }
            // A JNDI failure is not followed by the shell attempt; the caller gets this exception
            // instead.
            throw new RuntimeException( e.getMessage() );
        }

        if (dir == null) {
            try {
                if ( LOG.isDebugEnabled()) {
                    LOG.debug("trying to get instance of ShellDirectoryImpl");
                }
                // Errors here are only logged, at debug level, and leave dir null.
                dir = ShellDirectoryImpl.getInstance(p);
            } catch (Exception e) {
                if ( LOG.isDebugEnabled()) {
                    LOG.debug("failed, exception=" + e);
                }
            }
        }

        if (dir == null) {
            if ( LOG.isWarnEnabled() ) {
                LOG.warn("no implementation found for supplied properties");
            }
        }

        // Null when both implementations returned null or the shell attempt threw; callers must
        // check.
        return dir;
    }

    public static Directory getDirectoryAnonymous( Properties p)  throws Exception
    {
        if (LOG.isTraceEnabled())
            LOG.trace("looking for a directory anonymous implementation....");

        Directory dir = null;

        try {
            if ( LOG.isDebugEnabled()) {
                LOG.debug("trying to get instance of JNDIAnonymousDirectoryImpl");
            }
            dir = JNDIAnonymousDirectoryImpl.getInstance( p );
        } catch (Exception e) {
            if ( LOG.isDebugEnabled()) {
                LOG.debug("failed, exception=" + e);
            }

            if ( LOG.isWarnEnabled() ) {
                LOG.warn("no implementation found for supplied properties");
            }
            // Only the message is kept, so the original stack trace is lost to the caller.
            throw new Exception( e.getMessage() );
        }

        return dir;
    }

}
