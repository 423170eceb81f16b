/*
 * Implements a directory whose only working operation is the one-argument search, which runs an
 * external command and turns its text output into entries. Every read and every other search
 * overload throws UnsupportedOperationException. search(String) calls execSearchCommand. It then
 * builds a map from each entry DN to a map of attribute names and value sets. execSearchCommand
 * builds the child's PATH from system properties, gathers its stdout lines, and on a nonzero exit
 * gathers stderr instead and throws. Checked I/O and interrupt failures are rethrown as
 * RuntimeException.
 */
package edu.stanford.newdirectory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShellDirectoryImpl extends AbstractDirectory {
    private static final Log LOG = LogFactory.getLog(ShellDirectoryImpl.class);

	protected ShellDirectoryImpl(Properties someProps) {
		super(someProps);
	}

	/**
	 * Creates a new instance on every call, so no state is shared between callers.
	 */
	public static Directory getInstance(Properties someProps) {
		return new ShellDirectoryImpl(someProps);
	}

    public Map read(String entryDN) {
        throw new UnsupportedOperationException();
    }

    protected Map read(String entryDN, String[] attrs) {
        throw new UnsupportedOperationException();
    }

    protected Map read(String entryDN, Map comparisons) {
        throw new UnsupportedOperationException();
    }

    protected Map read(String entryDN, String[] attrs, Map comparisons) {
        throw new UnsupportedOperationException();
    }

    public Map search(String filter, String base) {
        throw new UnsupportedOperationException();
    }

    public Map search(String searchFilter, String searchDN, String[] attrs) {
        throw new UnsupportedOperationException();
    }

    protected Map search(String searchFilter, String searchDN, Map comparisons) {
        throw new UnsupportedOperationException();
    }

    public Map search(String searchFilter, String searchDN, String[] attrs, Map comparisons) {
        throw new UnsupportedOperationException();
    }


    public Map search(String filter) {

        // Each row is the entry DN followed by '@'-separated attributes,
        // each attribute written as attrname$attrval1$attrval2...

        Map<String/*entryDN*/, Map> entryMap = new HashMap();

        // Any failure in the command arrives here as a RuntimeException, and nothing is returned.
        List<String> resultRows = execSearchCommand();

        StringTokenizer attrs;
        for (String row : resultRows) {
            attrs = new StringTokenizer(row, "@");

            // attribute map for this entry
            Map<String, Set<String>> attrMap = new HashMap();
            // The first '@' token is the entry DN. A later row with the same DN replaces the
            // earlier entry. An empty row makes nextToken throw NoSuchElementException. For
            // example, "dn1@cn$Ann$A@title$Dr" gives dn1 -> {cn={Ann, A}, title={Dr}}.
            entryMap.put(attrs.nextToken()/*entryDN*/, attrMap);

            while (attrs.hasMoreTokens()) {

                StringTokenizer values = new StringTokenizer(attrs.nextToken(), "$");
                Set<String> valueSet = new HashSet();
                // A repeated attribute name in one row replaces the earlier value set. A token
                // with no '$' maps its name to an empty set. The HashSet drops duplicate values
                // and keeps no order.
                attrMap.put(values.nextToken()/*attrname*/, valueSet);

                while (values.hasMoreTokens()) {

                    valueSet.add(values.nextToken()/*attrval*/);
                }
            }
        }

        return entryMap;
    }

    private static List<String> execSearchCommand() {

            Process child = null;
            InputStream in = null;
            LineNumberReader inReader = null;
            List<String> result=new LinkedList<String>();
            int rc=0;

            String[] binPath = null;
        try {

            // The properties are checked in this order: bin.path, stanford.system.app.home, then
            // apphome. Every one that is set is joined into the PATH.
            List<String> binPathList = new ArrayList<String>();
            if (null != (System.getProperty("bin.path")))
                binPathList.add(System.getProperty("bin.path"));

            if (null != (System.getProperty("stanford.system.app.home")))
                binPathList.add(System.getProperty("stanford.system.app.home"));

            if (null != (System.getProperty("apphome")))
                binPathList.add(System.getProperty("apphome"));

            if (binPathList.isEmpty()) {
                throw new RuntimeException("bin path not set in system properties.");
            }

            // the child's environment is its PATH, made of the bin path directories
            binPath = new String[] {"PATH=" + String.join(File.pathSeparator, binPathList)};

        final String cmd = "cat testfile.txt";
        System.err.println("==> " + cmd + " PATH=" + binPathList);

            // Runtime.exec splits the command on whitespace. The env array replaces the whole
            // environment, so the child sees only this PATH.
            child=Runtime.getRuntime().exec(cmd, binPath);

            // stdout is read before waiting, so the child never blocks on a full pipe
            in=child.getInputStream();
            inReader=new LineNumberReader(new InputStreamReader(in));
            String line;

            while ((line=inReader.readLine()) != null) {
                result.add(line);
            }
            // waitFor is called only after stdout reaches end of stream, so rc is the child's
            // final exit code.
            rc=child.waitFor();

            System.err.println("=== rc='" + rc + "'");

            // A nonzero exit discards the stdout lines and puts the stderr lines in the exception
            // message.
            if(rc != 0) {

                result.clear();
                in=child.getErrorStream();
                inReader=new LineNumberReader(new InputStreamReader(in));

                while ((line=inReader.readLine())!= null) {
                    result.add(line);
                }

                System.err.println("=== stderr from cmd is: " + result);
                throw new RuntimeException("Cmd:" + cmd + " -- " + result);

            }

            System.err.println("=== stdout from cmd is: " + result);
            System.err.println("<== " + result);

            return result;

        }
        catch(IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
        finally {
            // This runs on success and on every failure. Errors while closing are only printed and
            // do not replace the returned result or the thrown exception.
            try {
                if (inReader!=null)
                    inReader.close();
                if (in!=null)
                    in.close();
                if (child !=null)
                    child.destroy(); // process killed
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    } // execSearchCommand

}
