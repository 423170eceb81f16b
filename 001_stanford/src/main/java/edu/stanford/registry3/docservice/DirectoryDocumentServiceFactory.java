/*
 * Builds a directory-backed document service from the registry settings file found under the
 * apphome system property. Any failure to read the file or to build the directory becomes a
 * DocumentServiceException that names the file path.
 */
package edu.stanford.registry3.docservice;

import edu.stanford.newdirectory.DirectoryFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Makes a DirectoryDocumentService over the directory that $apphome/conf/registry.properties
 * describes, the file ProxyServlet reads too. The servlet's parameter map is not needed.
 */
public class DirectoryDocumentServiceFactory implements DocumentServiceFactory {

    public DocumentService createDocumentService( Map map ) throws DocumentServiceException {
        // With apphome unset, the path begins with the text null.
        String regPropsFileName = System.getProperty( "apphome" ) + "/conf/registry.properties";
        Properties regProps = new Properties();
        try {
            InputStream istream = new FileInputStream( regPropsFileName );
            try {
                regProps.load( istream );
            } finally {
                // Closing in finally frees the file even when load throws.
                istream.close();
            }
            return new DirectoryDocumentService( DirectoryFactory.getDirectory( regProps ) );
        } catch ( Exception e ) {
            throw new DocumentServiceException( "Error creating the directory from " + regPropsFileName, e );
        }
    }
}
