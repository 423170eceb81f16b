/*
 * Serves XML documents over HTTP GET and hands the content to a DocumentService built once at
 * startup. init reads the factory class name from the init parameters. It then puts all init
 * parameters, plus one Properties object for each .properties file in the "apphome" directory,
 * into a single map and gives that map to the factory. doGet wraps each request in a
 * DocumentRequestImpl and streams the service's output. A missing document becomes a 404 and any
 * other exception a 500, and each is logged.
 */
package edu.stanford.registry3.docservice;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocumentServlet extends HttpServlet {

    /**
     * The DAO configuration filename parameter.
     */
    public static final String DAO_CONFIG_PROPERTY = "dao.config";

    /**
     * The document service factory.
     */
    public static final String DOCUMENT_SERVICE_FACTORY =
        "document.service.factory";

    /**
     * Assigned only in init and then shared by every request thread; doGet relies on init having
     * completed, which the servlet container ensures before dispatching requests.
     */
    private DocumentService service;

    private static final Log log = LogFactory.getLog( DocumentServlet.class );

    protected void doGet( HttpServletRequest request, HttpServletResponse response )
        throws IOException {
		// Set before the service writes anything, since the content type cannot change once the
		// response is committed.
		response.setContentType( "text/xml" );
        log.info( "Begin Request:" + request.getRequestURI() );

        long beginTimestamp = System.currentTimeMillis();
        DocumentRequest docRequest = new DocumentRequestImpl( request );

        try {
            // Write the requested document to the response.
            this.service.generateDocument( response.getOutputStream(),
                                         docRequest );

            long endTimestamp = System.currentTimeMillis();
            log.info( "Time to get XML: " + ( endTimestamp - beginTimestamp ) +
                      " ms." );
        } catch ( DocumentNotFoundException se ) {
            // DocumentNotFoundException is caught before the general Exception clause because it
            // is a subclass; reordering the clauses would turn every missing document into a 500.
            String msg = "Id not found: " + docRequest.getPath();
            response.sendError( HttpServletResponse.SC_NOT_FOUND, msg );
            log.error( msg, se );
        } catch ( Exception e ) {
            String msg =
                "failed to generate document by id=" +
                docRequest.getEnterpriseId() + "\n" + e.getMessage();
            // Appends the cause's message, so "db failed" caused by "timeout" ends the text with
            // "db failed; timeout".
            if ( e.getCause() != null ) {
                msg = msg + "; " + e.getCause().getMessage();
            }
            response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                msg );
            log.fatal( msg, e );
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        try {
            log.info( "Initializing Servlet" );

            // Get the document service factory.
            String factoryName =
                config.getInitParameter( DocumentServlet.DOCUMENT_SERVICE_FACTORY );
            // Class.forName needs the factory class on the servlet's class path, and newInstance
            // needs a public no-argument constructor; a null or unknown name ends up as a
            // ServletException from the catch below.
            DocumentServiceFactory factory =
                (DocumentServiceFactory) Class.forName( factoryName ).newInstance();

            // Put all parameters into a map.
            Map map = new HashMap();
            Enumeration parms = config.getInitParameterNames();
            while ( parms.hasMoreElements() ) {
                String parmName = (String) parms.nextElement();
                String parmValue = config.getInitParameter( parmName );
                // Values here are init parameter strings; a properties file loaded later with the
                // same base name replaces the entry under that key.
                map.put( parmName, parmValue );
            }

            String appHome = System.getProperty( "apphome" );
            // Startup fails outright without the apphome system property, so no service is
            // created.
            if ( appHome == null ) {
                throw new ServletException( "Missing [apphome] property" );
            }
            this.loadFileProperties( map, appHome );

            // Create the service.
            this.service = factory.createDocumentService( map );
        } catch ( Exception e ) {
            // Every failure, checked or not, is rethrown as a ServletException, so the container
            // does not put the servlet into service.
            throw new ServletException(
                                        "Error initializing Document Service, caused by: " +
                                        e.getMessage(), e );
        }
    }

    /**
     * Loads all files from the properties directory into properties objects.
     *
     * @param map the map by key of Properties objects by filename.
     * @param propertiesDirectory the properties directory.
     */
    private void loadFileProperties( Map map, String propertiesDirectory )
        throws ServletException {
        File directory = new File( propertiesDirectory );
        if ( !directory.exists() ) {
            throw new ServletException( "Directory [" + propertiesDirectory +
                                        "] does not exist" );
        }
        if ( !directory.isDirectory() ) {
            throw new ServletException( "Directory [" +
                                        directory.getAbsolutePath() +
                                        "] is not a directory" );
        }
        log.info( "Loading parameters from apphome [" +
                  directory.getAbsolutePath() + "]" );
        // Only regular files ending in ".properties" are taken; subdirectories are not searched.
        File[] propertiesFiles = directory.listFiles( new FileFilter() {

            @Override
            public boolean accept( File pathname ) {
                return pathname.isFile() &&
                    pathname.getName().endsWith( ".properties" );
            }

        }
        );
        // listFiles gives no order, but each file name yields its own key, so the order only shows
        // in the log.
        for ( int i = 0; i < propertiesFiles.length; i++ ) {
            this.addProperties( map, propertiesFiles[i] );
        }
    }

    /**
     * Adds the given properties file to the given map.
     *
     * @param map the map by filename.
     * @param propertiesFile the properties file.
     */
    private void addProperties( Map map, File propertiesFile )
        throws ServletException {
        String name = propertiesFile.getName();
        int index = name.lastIndexOf( '.' );

        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream( propertiesFile );
            properties.load( inputStream );
            // Every accepted name ends in ".properties", so the key is the part before that
            // suffix: "db.config.properties" gives "db.config".
            String propertyName = ( index == -1 ) ? name : name.substring( 0, index );
            log.info( "loaded properies: [" + propertyName + "] from " +
                      propertiesFile.getAbsolutePath() );
            // Only the keys are logged; the values may hold credentials.
            log.debug( properties.stringPropertyNames() );
            map.put( propertyName, properties );
        } catch ( IOException e ) {
            throw new ServletException( e.getMessage(), e );
        } finally {
            // Closing in finally releases the file handle even when load fails; a close error is
            // ignored so it cannot replace the load result.
            if ( inputStream != null ) {
                try {
                    inputStream.close();
                } catch ( IOException ignored ) {
                    ;
                }
            }
        }
    }

}
