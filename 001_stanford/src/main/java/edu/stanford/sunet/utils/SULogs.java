/*
 * Maps names to SULog instances: put keeps the first logger made for a name and ignores later
 * paths, and log falls back to SULog.soLog for unknown names.
 */
package edu.stanford.sunet.utils;

import java.util.Hashtable;

public class
SULogs
{

	private Hashtable loggers = new Hashtable();

	public SULogs () {
	}

	public SULog get (String name) {
		return (SULog) loggers.get(name);
	}

	public SULog put (String name, String path) {
		SULog log = null;
		if ((log = get(name)) == null) {
			log = new SULog(path);
			loggers.put(name, log);
		}
		return log;
	}

	public void log ( String name, Object message) {
		SULog logger = get(name);
		if ( logger == null ) {
			SULog.soLog(message);
		} else {
			logger.log(message);
		}
	}

}
