/*
 * Console logging helpers that print one line per call to standard output behind a timestamp. log
 * and the single-argument debug use Date.toString; debug with a messenger and trace use
 * TIMESTAMP_FORMAT. A static table of start times lets startTimer and stopTimer measure elapsed
 * milliseconds for a key object.
 */
package edu.stanford.sunet.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class SUUtils implements Config {
    static SimpleDateFormat TIMESTAMP_FORMAT;

    static {
	// Hour and seconds are not zero-padded, so 9:05:07.042 prints as 9:05:7.042.
	TIMESTAMP_FORMAT =
	    new SimpleDateFormat("MM/dd/yyyy H:mm:s.SSS");
    }

    public SUUtils() {
    }

    public static void log(Object message) {
	try {
	    // A null message fails in toString; the catch prints that failure instead of letting it
	    // reach the caller.
	    System.out.println(new Date().toString() + " : " +
			       message.toString());
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public static void log(Object message, Exception e) {
	try {
	    System.out.println(new Date().toString() + " : " +
			       message.toString());
	    if (e != null)
		e.printStackTrace(System.out);
	} catch (Exception e1) {
	    e1.printStackTrace();
	}
    }

    public static void debug(Object message) {
	try {
	    System.out.println(new Date().toString() + " : " +
			       message.toString());
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public static void debug(Object messenger, Object message) {
	try {
            // The messenger's class name tags the line; a null messenger ends up in the catch.
            String s = messenger.getClass().getName();
	    System.out.println(
             TIMESTAMP_FORMAT.format(
                             new Date()) + ":" + s + ":" + message);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public static void debug(Object message, Exception e) {
	try {
	    System.out.println(new Date().toString() + " : " +
			       message.toString());
	    if (e != null)
		e.printStackTrace(System.out);
	} catch (Exception e1) {
	    e1.printStackTrace();
	}
    }

    /** Do not call toString on message!!! */
    public static void trace(Object message) {
        String s = Thread.currentThread().getName();
	System.out.println(TIMESTAMP_FORMAT.format(
                             new Date()) +
                           " " +
                           s +
                           ": " +
			   message);
    }

    public static void assertCondition(Object object,
				       boolean condition,
				       String message) {
	if (!condition) {
	    // The RuntimeException only carries a stack trace for the log; it is never thrown, so the
	    // caller goes on.
	    log("Assertion Failed: " + message,
		new RuntimeException("Assertion Faileed: " +
				     message));
	}
    }

    /**
     * Static, so every SUUtils instance shares one table. Starting the same key again replaces its
     * earlier start time.
     */
    static Hashtable timer = new Hashtable();
    public void startTimer(Object object) {
	timer.put(object, new Long(System.currentTimeMillis()));
    }

    public long stopTimer(Object object) {
	Long start = (Long)timer.get(object);
	if (start != null) {
	    return System.currentTimeMillis() - start.longValue();
	}
	// Returns -1 when no start was recorded. The entry is kept, so repeated calls keep measuring
	// from the same start.
	return -1;
    }

}
