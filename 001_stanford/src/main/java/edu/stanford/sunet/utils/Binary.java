/*
 * Launches an external program, reads all of its standard output into a string and spreads that
 * text over the objects held in lines, one output line per object or array element and one
 * tab-separated column per declared field. Standard error is drained on a second thread and is
 * only traced. The first entry of lines is normally the built-in ResultLine, whose columns the
 * getResult methods read back. Callers must run exec before the getters or dump show anything. A
 * nonzero exit code or a failed parse comes out as BinaryException.
 */
package edu.stanford.sunet.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 <pre>
 Runs an external command and sets the declared fields of the result
 objects from its tab separated standard output.
</pre>
 */
public class Binary
implements java.io.Serializable {

	/**
	 * Whole command line handed to Runtime.exec(String), which splits it on whitespace; when set,
	 * it wins over progArray.
	 */
	String command = null ;
	String[] progArray = null ;
	boolean debug = false ;

	protected class ResultLine 
		implements java.io.Serializable {
		protected Integer status ;
		protected Integer result ;
		protected Integer error ;
		protected String msg ;
	}


	protected ResultLine resultLine = new ResultLine()  ;
	/**
	 * Objects filled in order by set; the entry at index 0 is what the getResult methods read.
	 */
	protected List<ResultLine> lines = new ArrayList<ResultLine>();

	public Binary(String command) {
		this.lines.add(resultLine) ;
		this.command = command ;
	}

	/**
	 * With useResultLine false the list starts empty, so the getResult methods have no first entry
	 * to read.
	 */
	public Binary(String command, boolean useResultLine) {
		if(useResultLine)
			this.lines.add(resultLine) ;
		this.command = command ;
	}

	public Binary(String[] progArray, boolean useResultLine) {
		if(useResultLine)
			this.lines.add(resultLine) ;
		this.progArray = progArray ;
	}

	public Binary(String[] progArray) {
		this.lines.add(resultLine) ;
		this.progArray = progArray ;
	}

	/**
	 * Unboxes the parsed status, so the first output line must have filled that column.
	 */
	public int getResultStatus() {
		return lines.get(0).status.intValue() ;
	}

	public int getResultResult() {
		return lines.get(0).result.intValue() ;
	}

	public int getResultError() {
		return lines.get(0).error.intValue() ;
	}

	public String getResultMsg() {
		return lines.get(0).msg ;
	}

	public void setDebugOn() {
		this.debug = true ;
	}

	public void setDebugOff() {
		this.debug = false;
	}


	/**
	 * The tokenizer returns delimiters as tokens. For 0, tab, 1, tab, 0, tab, done, newline, the
	 * ResultLine gets status 0, result 1, error 0 and msg done when its fields come back in that
	 * order: a value goes to the current field, a tab moves to the next field and a line end
	 * closes the object. If the output runs out first, the remaining objects and fields keep their
	 * previous values.
	 */
	protected void set(String stdOut)
	throws BinaryException {
		StringTokenizer parser = new StringTokenizer(stdOut, "\t\n\r", true) ;
		Class          c       = null ; 
		Field[]        fields  = null ;
		Object         object  = null ;

		int    numLines     = 0 ;
		int    curLine      = 0 ; // If curObject is an array this is the object index into it
		int    fieldNum     = 0  ; // Index into the field array of the class
		boolean isArray      = false ;
		String  s            = null  ;
		Iterator it          = lines.iterator() ;
		Object curObject     = null ;

		try {

			while(it.hasNext()) {
				curObject = it.next() ;

				// An array entry takes as many lines as it has elements; its length is fixed, and
				// any surplus lines pass to the next entry.
				if (curObject.getClass().isArray()) {
					numLines    = Array.getLength(curObject) ;
					isArray     = true ;
				}
				else {
					numLines = 1 ;
					isArray  = false ;
				}

				for(curLine = 0; curLine < numLines; curLine++ ) {

					if(parser.hasMoreTokens() == false) {
						break ;
					}
					if(isArray) {
						// Could realloc in here for now its fixed
						c       = curObject.getClass().getComponentType() ;
						// Elements are built with a constructor that takes this Binary as the
						// enclosing instance, as an inner class like ResultLine requires.
						Constructor con = c.getDeclaredConstructor(new Class[] {this.getClass()}) ;
						object = con.newInstance(new Object[]{this}) ;
						Array.set(curObject, curLine, object);
					}
					else {
						object = curObject ;
					}
					fields  = object.getClass().getDeclaredFields() ;
					// Only a tab moves on to the next field, so empty values leave a field unset
					for (fieldNum=0; fieldNum <fields.length; )  {
						if(parser.hasMoreTokens() == false) {
							break ;
						}
						s = parser.nextToken() ;
						if(s.equals("\t")) {
							s = "tab" ;
							fieldNum++ ;
							continue ;
						}
						else if(s.equals("\r") || s.equals("\n")) {
							s = "ret" ;
							break ;
						}
						// Only String, Date, Integer and Boolean fields are filled; any other
						// field type stops set with BinaryException.
						c = fields[fieldNum].getType() ;

						if (c.getName().equals("java.lang.String")) {
							fields[fieldNum].set(object, new String(s)) ;
						}

						else if (c.getName().equals("java.util.Date")) {
							// A value that does not match year.month.day hour:minutes:seconds
							// makes parse return null, so the field is set to null.
							SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd H:mm:ss") ;
							ParsePosition pos = new ParsePosition(0) ;
							pos.setIndex(0) ;
							fields[fieldNum].set(object, df.parse(s,pos)) ;
						}
						else if (c.getName().equals("java.lang.Integer")) {
							// Non-numeric text throws NumberFormatException, which none of the
							// catch clauses below wrap, so it leaves set unwrapped.
							fields[fieldNum].set(object, new Integer(s)) ;
						}

						else if (c.getName().equals("java.lang.Boolean")) {
							// Only the exact value Y gives true; any other text, including y or
							// yes, gives false.
							fields[fieldNum].set(object, new Boolean(s.equals("Y")?"true" : "false")) ;
						}
						else {
							throw new BinaryException("Invalid type in input array: " + c.getName());
						}
					}
				}
			}
		} catch(InvocationTargetException e) {
			throw new BinaryException("InvocationTargetException" + e.getMessage(), e) ;
		} catch(NoSuchMethodException e) {
			throw new BinaryException("NoSuchMethodException " + e.getMessage(), e);
		} catch(InstantiationException e) {
			throw new BinaryException("InstantiationException " + e.getMessage(), e);
		} catch(NoSuchElementException e) {
			throw new BinaryException("NoSuchElementException " + e.getMessage(), e);
		} catch(IllegalAccessException e) {
			throw new BinaryException("IllegalAccessException " + e.getMessage(), e);
		} catch(SecurityException e) {
			throw new BinaryException("SecurityException " + e.getMessage(), e);
		}

	}//set

	/**
	 * Lists every declared field of every filled object as type, name and value, with null shown
	 * as the word null and a dashed rule after each object.
	 */
	public String dump() throws BinaryException {
		String name = null;
		int numLines;
		int curLine, fieldNum ;
		StringBuffer sb = new StringBuffer() ;
		Object object = null ;
		Field[] fields = null ;
		Iterator it          = lines.iterator() ;
		Object curObject     = null ;

		try {
			while(it.hasNext()) {
				curObject = it.next() ;

				if(curObject.getClass().isArray()) {
					numLines = Array.getLength(curObject) ;
					for(curLine = 0; curLine < numLines; curLine++ ) {
						object = Array.get(curObject, curLine) ;
						// Elements past the last one that set created are still null, so the first
						// null marks the end of the filled part.
						if(object == null)
							break ;
						fields = object.getClass().getDeclaredFields() ;

						for(fieldNum =0; fieldNum <fields.length ; fieldNum++) {
							Class c = fields[fieldNum].getType() ;
							name = fields[fieldNum].getName() ;
							String s = null ;

							Object o = fields[fieldNum].get(object) ;
							if (o == null) {
								s = "null" ;
							}
							else {
								s = o.toString();
							}
							sb.append(c.getName() + "   " + name + " = " + s + "\n") ;
						}
						sb.append("------------------------------------------------------" + "\n") ;
					} // for
				}
				else {
					object = curObject ;
					fields = object.getClass().getDeclaredFields() ;
					for(fieldNum =0; fieldNum <fields.length ; fieldNum++) {
						Class c = fields[fieldNum].getType() ;
						name = fields[fieldNum].getName() ;
						String s = null ;

						Object o =  fields[fieldNum].get(object) ;
						if (o == null)
							s = "null" ;
						else
							s = o.toString();
						sb.append (c.getName() + "   " + name + " = " + s + "\n") ;
					}
					sb.append("------------------------------------------------------" + "\n") ;
				}
			}//while
		} catch(IllegalArgumentException e) {
			throw new BinaryException(e.getMessage(), e);
		} catch(IllegalAccessException e) {
			throw new BinaryException(e.getMessage(), e);
		}

		return sb.toString() ;
	}


	/**
	 * Messages reach SUUtils.trace only while debug is on.
	 */
	protected void trace(String traceMsg) {
		if (debug) {
			SUUtils.trace(traceMsg) ;
		}
	}

	// --exec------------------------------------------------------------------------
	public void exec()
	throws BinaryException {

		// At least one of command and progArray must be set.
		if (command == null && progArray == null)  {
			throw new BinaryException ("Command not set") ;
		}

		Process child = null ;
		InputStream 	err 	 = null  ;
		InputStream in 		 = null  ;
		InputStreamReader inReader  = null ;

		String stdErr = null ;
		String stdOut = null ;
		int    c      = 0 ;
		int    rc     = 0 ;

		StringBuffer sb = new StringBuffer();
		try {

			if(command != null) {
				this.trace(command);
				child = Runtime.getRuntime().exec(command);
			}
			else if (progArray != null) {
				if (debug) {
					StringBuffer buf = new StringBuffer();
					for (int i=0;i<progArray.length;i++) {
						buf.append(progArray[i] + " ") ;
					}
					this.trace (buf.toString());
				}
				child = Runtime.getRuntime().exec(progArray);
			}
			Thread.yield() ;

			// --stderr--------------------------------------
			// Drained on a thread of its own while stdout is read, so that a child writing much
			// to either pipe never blocks.
			err        = child.getErrorStream();
			final InputStream errFrom = err;
			final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
			// Copies standard error into memory; a read failure only ends the copy early.
			Thread errDrain = new Thread(() -> {
				try { errFrom.transferTo(errBytes); } catch (IOException e) { }
			});
			errDrain.start();

			// --stdout--------------------------------------
			sb.setLength(0) ;
			in              = child.getInputStream();
			inReader        = new InputStreamReader(in);

			// Reads one char at a time in the platform default charset until end of stream, which
			// comes when the child closes its output.
			while(true) {
				c = inReader.read();
				if(c == -1) {
					break ;
				}
				sb.append((char)c) ;
			}
			stdOut = sb.toString() ;

			// Waiting for the exit and then joining the drain thread means errBytes holds all of
			// standard error before it is read.
			rc = child.waitFor() ;
			errDrain.join() ;

			// Standard error is only traced, in debug mode.
			if(debug) {
				stdErr = errBytes.toString() ;
				trace(stdErr) ;
			}
			trace(stdOut) ;

			// --Set instance vars from stdOut---------------
			this.set(stdOut) ;

		}catch (IOException e) {
			e.printStackTrace() ;
			throw new BinaryException ("IOException: " + e, e) ;
		}catch (InterruptedException e) {
			e.printStackTrace() ;
			throw new BinaryException ("IOException: " + e, e) ;
		}
		finally {
			try {
				if (inReader != null)
					inReader.close() ;

				if (in != null)
					in.close() ;

				if (err != null)
					err.close() ;

				if(child != null)
					child.destroy() ;

				// A nonzero exit code throws here, after the streams are closed; because this is
				// in finally, it replaces any exception already thrown from the try block, such as
				// a parse failure in set.
				if(rc != 0) {
					System.out.println("Error executing command [" + stdOut + "]") ;
					throw new BinaryException ("Error executing command " + command + " rc=" + rc) ;
				}



			} catch(IOException e) {
				e.printStackTrace() ;
				throw new BinaryException ("IOException: " + e, e) ;
			}

		}
	} // exec
}
