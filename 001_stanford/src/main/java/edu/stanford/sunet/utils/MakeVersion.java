/*
 * Generates the source of a PackageVersion class like the one in this package. A command-line run
 * writes a fixed header, then the change log as string literals, then a fixed main method, all
 * into one file. args[0] names the package, args[1] the output directory and an optional args[2]
 * the log file. Fewer than two arguments fails before anything is written.
 */
package edu.stanford.sunet.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class
MakeVersion {

    MakeVersion() {

    }

// -----------------------------------------
    // Writes a PackageVersion class for the named package that holds
    // its name, version, build date and a change log read from a file or stdin.
    public static void
        main (String[] args) {

        // The package comes from args[0] with underscores made into dots, so sunet_utils gives
        // edu.stanford.sunet.utils. The version date is computed when the generated class loads,
        // not now, and the last entry leaves log open for the literals written below.
        String[] template = {
            "package edu.stanford." + args[0].replace('_','.') +";\n",
            "import java.util.*;\n",
            "import java.text.*;\n",
            "\n",
            "public class PackageVersion\n",
            "{\n",
			"	static private String versionDate = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date());\n", 
            "	static public String getVersionDate()\n" ,
            "	{\n" ,
            "		return versionDate;\n" ,
            "	}\n",
            "	static private String version = \"$Revision: 1.1 $\";\n" ,
            "	static public String getVersion()\n" ,
            "	{\n" ,
            "		return version;\n" ,
            "	}\n",
            "	static private String name = \"" + args[0] +"\";\n",
            "	static public String getName()\n" ,
            "	{\n" ,
            "		return name;\n" ,
            "	}\n",
			"	static public String getLog()\n" ,
            "	{\n" ,
            "		return log;\n" ,
            "	}\n",
            "	static String log = " 
        };

        // Becomes the generated class's main, which prints one value chosen by its first argument,
        // or all four when none is given.
        String[] trailer = {
			"	public static void\n",
			"	main(String[] args)\n",
			"	{\n",
			"		if (args.length > 0 )\n",
			"		{\n",
			"			if (args[0].equals(\"getVersionDate\"))\n",
			"				System.out.println(getVersionDate());\n",
			"			else if (args[0].equals(\"getName\"))\n",
			"				System.out.println(getName());\n",
			"			else if (args[0].equals(\"getVersion\"))\n",
			"				System.out.println(getVersion());\n",
			"			else if (args[0].equals(\"getLog\"))\n",
			"				System.out.println(getLog());\n",
			"		} else {\n",
			"			System.out.println(getName());\n",
			"			System.out.println(getVersion());\n",
			"			System.out.println(getVersionDate());\n",
			"			System.out.println(getLog());\n",
			"		}\n",
			"		System.exit(0);\n",
			"	}\n",
            "}\n"
        };

        try {
            System.out.println ("What is up");
            // Overwrites any existing PackageVersion.java in the args[1] directory.
            BufferedWriter out = new BufferedWriter(new FileWriter(args[1] + "/PackageVersion.java"));
			
            for (int i=0; i<template.length; i++)
                out.write(template[i]);

			BufferedReader in;
			// With exactly two arguments the log comes from standard input; with three or more it
			// comes from the file args[2], and any further arguments are ignored.
			if ( args.length == 2 ) {
				in = new BufferedReader(new InputStreamReader(System.in));
			} else {
				in = new BufferedReader(new FileReader(args[2]));
			}
			StringBuffer sb = new StringBuffer();
			String line = null;
			int lineCount = 0;
			// Each line becomes a literal ending in \n, joined by "+", so lines a and b give "a\n"
			// + "b\n". Backslashes and double quotes are escaped, and no lines give "".
			while ((line = in.readLine()) != null) {
				if ( lineCount >= 1) {
					out.write("+\n");
				}
				out.write("         \"");  
				out.write(line.replace("\\", "\\\\").replace("\"", "\\\"")); 
				out.write("\\n\"");
				lineCount ++;
			}
			if ( lineCount == 0) {
				out.write("\"\"");
			}
			out.write(";\n");

			for (int k=0; k<trailer.length; k++)
				out.write(trailer[k]);
            out.flush();
            out.close();

        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }

    }

}
