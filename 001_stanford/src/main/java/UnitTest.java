/*
 * Builds a directory client from configuration files and prints a few person attributes for each
 * command-line identifier. The directory is created once, before any lookup, and kept in a static
 * field that every lookup reads. The config folder is taken from the "apphome" system property: it
 * is "conf", or "etc" if "conf" does not exist. Each identifier is handled on its own, so a failed
 * lookup prints a stack trace and the loop goes on to the next one.
 */
import edu.stanford.newdirectory.Directory;
import edu.stanford.newdirectory.DirectoryFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class UnitTest 
{
  private static Directory _directory;
  private static Logger _log = Logger.getLogger(UnitTest.class.getName());
  //-------------------------------------------------------------------------
  public static void main(String[] args)
  {
    // Must run before the loop because it assigns _directory; it throws a RuntimeException, ending
    // the run, if neither config folder exists or directory.properties cannot be read.
    initAppResources();
    for( int i = 0; i < args.length; i++ ) {
      lookupPersonByIdentifier( args[i] );
    }
  }
  //-------------------------------------------------------------------------
  private static void lookupPersonByIdentifier(String anId)
  {
    try {
      // Any exception from here on, including getPerson's NotFoundException or NotUniqueException,
      // is caught below, so only this identifier is skipped.
      Map userPersonAttrs = _directory.getPerson( anId );

      String user_roid, user_name, regid;
      System.out.println("id = "+anId);
      Collection displayNames = (Collection)userPersonAttrs.get("displayName");
      // Only the first value of a multi-valued attribute is used; if the entry has no displayName,
      // get returns null and the resulting exception lands in the catch.
      user_name = (String)displayNames.iterator().next();
      System.out.println("user_name = "+user_name);
      Collection userRegIds = (Collection)userPersonAttrs.get("suRegID");
      regid = (String)userRegIds.iterator().next(); 
      // The object id is the registry id with a fixed prefix, for example regid "x1" gives
      // "person/x1".
      user_roid = "person/"+regid;
      System.out.println("user_roid = "+user_roid);

      System.out.println("---");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  //-------------------------------------------------------------------------
  private static void initAppResources() 
  {
    String appHome = System.getProperty("apphome");
    File confDir = new File( appHome + File.separator + "conf" );
    if( !confDir.exists() ) {
      confDir = new File( appHome + File.separator + "etc" );
    }
    if( !confDir.exists() ) {
      throw new RuntimeException("ERROR finding directory.properties in " + appHome);
    }
    Properties logProps = null;
    try {
      logProps = new Properties();
      // A failure reading unittest.properties is only printed and does not stop startup, unlike
      // the directory file below.
      InputStream lstream = new FileInputStream(confDir + File.separator + "unittest.properties");
      logProps.load(lstream);
      lstream.close();
    } catch (IOException le) {
      le.printStackTrace();            
    }
    if( logProps != null ) {
      PropertyConfigurator.configure(logProps);
    }
    Properties directoryProps = null;
    try {
      directoryProps = new Properties();
      InputStream istream = new FileInputStream(confDir + File.separator + "directory.properties");
      directoryProps.load( istream );
      istream.close();
    } catch( IOException e ) {
      e.printStackTrace();
      // directory.properties is required, so a read failure ends initialisation.
      throw new RuntimeException("ERROR reading directory.properties in UnitTest");
    }
    try {
      _directory = DirectoryFactory.getDirectory( directoryProps );
    } catch( Exception e ) {
      e.printStackTrace();
      throw new RuntimeException("ERROR instantiating Directory in UnitTest");      
    }
    System.out.println("Directory allocated by UnitTest");
  }
}
