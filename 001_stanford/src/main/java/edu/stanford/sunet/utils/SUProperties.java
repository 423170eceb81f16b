/*
 * Keeps per-package property sheets, each filled from <home>/etc/<package>.properties, where home
 * is the apphome system property, then stanford.system.app.home, then user.dir. Static lookups ask
 * SUEnv for a package's sheet, put the package name in front of the property name, and search with
 * the same suffix fallback as SUNetProperties, trimming what they find. Merging comes in two
 * kinds: add keeps keys that are already present, so the first source wins, while replace
 * overwrites them, so the last source wins.
 */
package edu.stanford.sunet.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class SUProperties extends Properties implements Config {
    /**
     * Caches sheets by package name. getPackagePropertySheet fills it on first request, so each
     * package's file is read once per instance.
     */
    Hashtable packageSheets;

    public SUProperties() {
	packageSheets = new Hashtable();
     }

    public SUProperties(String pkgName) {
	packageSheets = new Hashtable();
	load(getPackagePropertySheet(pkgName));
    }

    public SUProperties(Properties props) {
	this();
	load(props);
	// Runs after the given properties are copied in, and adding never overwrites a key, so the
	// caller's values take precedence over the PKGNAME file.
	addPackageProperties(PKGNAME);
    }

    public static String getPackageProperty(String pkgName, String propName) {
	String s;
	SUProperties props = SUEnv.getPropertySheet(pkgName);
	// Example: package "mail" and name "smtp.host" are searched as "mail.smtp.host", then
	// "smtp.host", then "host", so an unprefixed key serves every package without its own entry.
	propName = pkgName + "." + propName;
	// A found value is trimmed; a miss stays null.
	s = ((s = props.findProperty(propName)) != null ? s.trim() : s);
	return s;
    }

    public static String getPackageProperty(String pkgName,
					    String propName,
					    String defaultProp) {
	String s;
	SUProperties props = SUEnv.getPropertySheet(pkgName);
	propName = pkgName + "." + propName;
	s = ((s = props.findProperty(propName)) != null ? s.trim() : s);
	return ( s != null ? s : defaultProp);
    }

    public SUProperties getPackagePropertySheet(String pkgName) {
	SUProperties props = null;
	if ( (props = (SUProperties)packageSheets.get(pkgName)) == null ) {
	    props =  new SUProperties();
	    props.addPackageProperties(pkgName);
	    packageSheets.put(pkgName, props);
	}
	return props;
    }

    /**
     * Exact match first, then drop the leading dot-separated field
     * from the property name and retry.
     */
    private String findProperty(String propName) {
	String value = null;
	int l;
	for (String searchString = propName;
	     searchString != null
		 && (value = super.getProperty(searchString)) == null
		 && (l = searchString.indexOf('.')) != -1;
	     searchString = searchString.substring(l + 1)) {
	}
	return value;
    }

    public SUProperties replacePackageProperties(String pkgName) {
	return pkgProperties(pkgName, true);
    }

    public SUProperties addPackageProperties(String pkgName) {
	return pkgProperties(pkgName, false);
    }

    private SUProperties pkgProperties(String pkgName, boolean replace) {
	String s = null;
	String pkgHome     = System.getProperty("apphome");
	if (pkgHome == null)
	    pkgHome     = System.getProperty("stanford.system.app.home");
	
	if (pkgHome == null)
	    pkgHome     = System.getProperty("user.dir");

	// With apphome set to /opt/app and package "mail", this joins /opt/app, etc and
	// mail.properties with SEP between them.
	String pkgPropFileName = pkgHome+SEP+"etc"+SEP+pkgName+".properties";
	
	File file = new File(pkgPropFileName);
	if (file.exists()) {
	    if (replace)
		replace(pkgPropFileName);
	    else
		add(pkgPropFileName);
	} else {
	    // A missing file is only reported; the sheet stays as it was and is still returned for
	    // chaining.
	    System.out.println("Property file: "+pkgPropFileName+" Does not exist ");
	}
	return this;
    }

    public String getProperty(String propName) {
	return findProperty(propName);
    }

    public String getProperty(String propName, String defVal) {
	String val;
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
	    throw new RuntimeException("ERROR reading properties");
	} finally {
	    // a file is closed; standard input stays open
	    if (fileName != null && istream != null)
		try { istream.close(); } catch (IOException e) { }
	}
    }

    public void load(Properties props) {
	add(props);
    }

    public void add(Properties props) {
	String key = null;
	String value = null;
	for (Enumeration keys = props.keys();
	     keys.hasMoreElements();
		 ) {
	    key = (String)keys.nextElement();
	    value = props.getProperty(key);
	    // A key already present keeps its value, so of several added sources the first to supply a
	    // key wins.
	    if (!containsKey(key)) {
		put(key,value);
	    }
	}
    }

    public void add(String fileName) {
	SUProperties _props = new SUProperties();
	_props.load(fileName);
	add(_props);
    }

    public void replace(Properties props) {
	String key = null;
	String value = null;
	for (Enumeration keys = props.keys();
	     keys.hasMoreElements();
		 ) {
	    key = (String)keys.nextElement();
	    value = props.getProperty(key);
	    // Overwrites unconditionally, so the last source to supply a key wins.
	    put(key,value);
	}
    }

    public void replace(String fileName) {
	SUProperties _props = new SUProperties();
	_props.load(fileName);
	replace(_props);
    }

    public static void put(String pkgName,
			  String propName,
			  String value) {
	// Stores the name without the package prefix. A lookup that tries "pkg.name" first still
	// reaches it through the suffix fallback, unless a more specific key is present.
	SUProperties props = SUEnv.getPropertySheet(pkgName);
	props.put(propName, value);
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	for (Enumeration e = keys();
	     e.hasMoreElements();
	     ) {
	    String key = (String)e.nextElement();
	    // Reads stored values directly, so no suffix fallback applies and each key prints exactly
	    // as held.
	    String value = (String)get(key);
	    sb.append(key).append("=").append(value).append("\n");
	}
	return sb.toString();
    }

    public static void main( String[] args) {
	String s = null;
	SUEnv.getPropertySheet("test");

	System.out.println("prop1= "+((s = getPackageProperty(PKGNAME,
							      LOG))
				      == null ? "NULL" : s));
	System.out.println("prop1= "+((s = getPackageProperty("test",LOG)) == null ? "NULL" : s));
    }
}
