/*
 * Reports a package's name, version, date and change log, each through a static getter, and its
 * main prints them; it has the form that MakeVersion generates.
 */
package edu.stanford.sunet.utils;

import java.text.DateFormat;
import java.util.Date;

public class PackageVersion{
	/**
	 * Formatted once, when the class is initialized, in the default locale's short date and time
	 * style, so it shows when this JVM loaded the class.
	 */
	private static String versionDate = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date());
	public static String getVersionDate(){
		return versionDate;
	}
	private static String version = "$Revision: 1.1 $";
	public static String getVersion(){
		return version;
	}
	private static String name = "sunet_utils";
	public static String getName(){
		return name;
	}
	public static String getLog(){
		return log;
	}
	
	/**
	 * Log text kept as one constant built from string literals, one per line.
	 */
	static String log = "" +
	"====================================\n"+
	"\n"+
	"RCS file: /afs/ir/group/dcg/isg/cvs/pre/sunet/utils/src/Binary.java,v\n"+
	"Working file: Binary.java\n"+
	"head: 1.5\n"+
	"branch:\n"+
	"locks: strict\n"+
	"access list:\n"+
	"symbolic names:\n"+
	"	rel-1-4: 1.4\n"+
	"	rel-1-3: 1.3\n"+
	"	rel-1-2: 1.2\n"+
	"	rel-1-1: 1.1.1.1\n"+
	"	v1: 1.1.1.1\n"+
	"	ISG: 1.1.1\n"+
	"keyword substitution: kv\n"+
	"total revisions: 6;	selected revisions: 1\n"+
	"description:\n"+
	"----------------------------\n"+
	"revision 1.5\n"+
	"date: 2002/02/13 18:31:49;  author: devuser;  state: Exp;  lines: +2 -2\n"+
	"Changed getDataFields to start from 0 not 1.\n"+
	"=============================================================================\n"+
	"";
	public static void
	main(String[] args){
			// An unknown first argument prints nothing, and no argument prints name, version, date
			// and log in that order; the exit code is 0 either way.
			if (args.length > 0 ){
						if (args[0].equals("getVersionDate"))
									System.out.println(getVersionDate());
						else if (args[0].equals("getName"))
									System.out.println(getName());
						else if (args[0].equals("getVersion"))
									System.out.println(getVersion());
						else if (args[0].equals("getLog"))
									System.out.println(getLog());
			}else {
						System.out.println(getName());
						System.out.println(getVersion());
						System.out.println(getVersionDate());
						System.out.println(getLog());
			}
			System.exit(0);
	}
}
