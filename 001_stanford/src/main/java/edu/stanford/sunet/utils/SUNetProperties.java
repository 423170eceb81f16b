/*
 * A Properties table whose lookups fall back from a dotted name to ever shorter suffixes, loading
 * its entries from a named file or from standard input.
 */
package edu.stanford.sunet.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SUNetProperties extends Properties {
    /**
     * Exact match first, then drop the leading dot-separated field
     * from the property name and retry.
     */
    private String findProperty(String propName) {
	String value = null;
	int l;
	// The loop body is empty; the condition does the work. For "a.b.c" it tries "a.b.c", then
	// "b.c", then "c", and stops at the first hit or when no dot is left, so null means no suffix
	// matched.
	for (String searchString = propName;
	     searchString != null
		 && (value = super.getProperty(searchString)) == null
		 && (l = searchString.indexOf('.')) != -1;
	     searchString = searchString.substring(l + 1)) {
	}
	return value;
    }

    public String getProperty(String propName) {
	return findProperty(propName);
    }

    public String getProperty(String propName, String defVal) {
	String val;
	// The default applies only after every suffix has missed.
	return ( (val = findProperty(propName)) == null ? defVal : val);
    }

    public void load(String fileName) {
	InputStream istream = null;
	try {
	    if ( fileName != null) {
		istream = new FileInputStream(fileName);
	    } else {
		istream = System.in;
	    }
	    super.load(istream);
	} catch (Exception e) {
	    e.printStackTrace();
	    // Any read failure is printed and then turned into an unchecked exception, so callers need
	    // no throws clause.
	    throw new RuntimeException("ERROR reading properties");
	} finally {
	    // a file is closed; standard input stays open
	    if (fileName != null && istream != null)
		try { istream.close(); } catch (IOException e) { }
	}
    }

    public static void main( String[] args) {
	String s = null;
	SUNetProperties sp = new SUNetProperties();
	sp.load(args[0]);
	System.out.println("prop1= "+((s = sp.getProperty("SUNetProperty.test.prop1"))== null ? "NULL" : s));
	System.out.println("prop2= "+((s = sp.getProperty("SUNetProperty.test.prop2")) == null ? "NULL" : s));
	System.out.println("prop3= "+((s = sp.getProperty("SUNetProperty.test.prop3")) == null ? "NULL" : s));
	System.out.println("prop4= "+((s = sp.getProperty("SUNetProperty.test.prop4","Default value")) == null ? "NULL" : s));
    }
}
