/*
 * Looks up one person in the directory by the request's enterprise id and writes that entry as
 * UTF-8 XML to the caller's stream. Lookup failures are mapped to the document service's own
 * exceptions before any output is written. A missing, ambiguous or unreachable entry therefore
 * leaves the stream untouched.
 */
package edu.stanford.registry3.docservice;

import edu.stanford.newdirectory.Directory;
import edu.stanford.newdirectory.NotFoundException;
import edu.stanford.newdirectory.NotUniqueException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the directory entry of the requested person as XML: the id, then each attribute with
 * its values, in attribute name order.
 */
public class DirectoryDocumentService implements DocumentService {

    private final Directory directory;

    public DirectoryDocumentService( final Directory directory ) {
        this.directory = directory;
    }

    public void generateDocument( OutputStream out, DocumentRequest request ) throws DocumentServiceException {
        String id = request.getEnterpriseId();
        Map person;
        try {
            // Copying into a TreeMap sorts the attributes by name, so the output order does not
            // depend on the order the directory returns them in. Any RuntimeException from the
            // lookup or from the copy is reported below as an overload.
            person = new TreeMap( this.directory.getPerson( id ) );
        } catch ( NotFoundException e ) {
            throw new DocumentNotFoundException( e.getMessage() );
        } catch ( NotUniqueException e ) {
            throw new DocumentServiceException( e.getMessage(), e );
        } catch ( RuntimeException e ) {
            // the directory could not be reached
            throw new OverloadedException( "Directory unavailable", e );
        }
        try {
            // The writer is flushed but never closed, so the encoded bytes reach out while the
            // caller's stream stays open.
            Writer writer = new OutputStreamWriter( out, "UTF-8" );
            writer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
            writer.write( "<person version=\"" + escape( request.getDocVersion() ) + "\" id=\"" + escape( id ) + "\">\n" );
            for ( Iterator i = person.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry attr = (Map.Entry) i.next();
                writer.write( "  <attribute name=\"" + escape( attr.getKey() ) + "\">\n" );
                // Each attribute's value is a Collection, and each of its items becomes one value
                // element.
                for ( Iterator v = ( (Collection) attr.getValue() ).iterator(); v.hasNext(); ) {
                    writer.write( "    <value>" + escape( v.next() ) + "</value>\n" );
                }
                writer.write( "  </attribute>\n" );
            }
            writer.write( "</person>\n" );
            writer.flush();
        } catch ( IOException e ) {
            throw new DocumentServiceException( "Error writing the document for " + id, e );
        }
    }

    /**
     * Ampersands must be replaced first; doing it last would turn the '&lt;' made from '<' into
     * '&amp;lt;'. String.valueOf makes a null value print as the text null.
     */
    private static String escape( Object value ) {
        return String.valueOf( value ).replace( "&", "&amp;" ).replace( "<", "&lt;" )
            .replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }
}
