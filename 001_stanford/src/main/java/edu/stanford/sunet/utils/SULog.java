/*
 * Appends timestamped messages to a file, opened lazily in append mode, and echoes them to
 * standard output; soLog only prints.
 */
package edu.stanford.sunet.utils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class SULog{
	private PrintWriter lout = null;
	private String logPath = null;

	public SULog(String logPath){
		this.logPath = logPath;
	}

	/**
	 * Synchronized so the lazy open happens once and lines do not interleave. Each message is
	 * flushed, and a failure is printed rather than thrown, so a failed open is retried on the
	 * next call.
	 */
	public synchronized void log(Object message){
		System.out.println(logPath + " " + message);
		try{
			if (lout == null){
				lout = new PrintWriter(new BufferedOutputStream(new FileOutputStream(logPath,true)));
				System.out.println("Opening "+logPath);
			}
			String s = new Date().toString() + " : " + message.toString();
			lout.println(s);
			System.out.println(s);
			lout.flush();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public static void soLog(Object message){
		try{
			System.out.println( new Date().toString() + " : " +message.toString());
		}catch (Exception e){
			e.printStackTrace();
		}
	}

}
