package edu.stanford.sunet.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Mail helpers. Addresses and the SMTP host come either from the caller or from the per-package
 * properties read through SUProperties.
 */
public class SUMailer implements Config {

    /**
     * Sends email
     *
     * @param  to            mailto:
     * @param  from          mailfrom:
     * @param  replyTo       mailreplyto:
     * @param  host          mailsmtphost:
     * @param  subject       mailsubject:
     * @param  msgText       msg text
     */
    public static void send(String to,
			    String from,
			    String replyTo,
			    String host,
			    String subject,
			    String msgText) {
	boolean debug = false;

	// create some properties and get the default Session
	Properties props = new Properties();
	props.put("mail.smtp.host", host);
	if (debug)
	    props.put("mail.debug", "false");

	// A session of its own, so each call goes to the host it names.
	Session session = Session.getInstance(props, null);
	session.setDebug(debug);

	try {
	    // create a message
	    Message msg = new MimeMessage(session);

	    // set the from and to address
	    msg.setFrom(new InternetAddress(from));
	    // Each of to and replyTo must hold one address. A parse failure is an AddressException, a
	    // MessagingException, so it lands in the catch below.
	    InternetAddress[] address = {new InternetAddress(to)};
	    msg.setRecipients(Message.RecipientType.TO, address);

	    // Setting the Subject
	    msg.setSubject(subject);
	    msg.setSentDate(new Date());
	    InternetAddress[] raddress = {new InternetAddress(replyTo)};
	    msg.setReplyTo(raddress);

	    msg.setText(msgText);
	    // Transport.send connects, sends and closes in one call. Delivery failures come back as a
	    // SendFailedException.
	    Transport.send(msg);
	} catch (MessagingException mex) {
	    // Walk the chain of nested exceptions. For each SendFailedException, log its invalid,
	    // valid-unsent and valid-sent address lists. Any of these arrays may be null.
	    mex.printStackTrace();
	    Exception ex = mex;
	    do {
		if (ex instanceof SendFailedException) {
		    SendFailedException sfex = (SendFailedException)ex;
		    Address[] invalid = sfex.getInvalidAddresses();
		    if (invalid != null) {
			if (invalid != null) {
			    for (int i = 0; i < invalid.length; i++) {
				SUUtils.debug("         " + invalid[i]);
			    }
			}
		    }

		    Address[] validUnsent = sfex.getValidUnsentAddresses();
		    if (validUnsent != null) {
			SUUtils.debug("    ** ValidUnsent Addresses");
			if (validUnsent != null) {
			    for (int i = 0; i < validUnsent.length; i++) {
				SUUtils.debug("         "+validUnsent[i]);
			    }
			}
		    }
		    Address[] validSent = sfex.getValidSentAddresses();
		    if (validSent != null) {
			SUUtils.debug("    ** ValidSent Addresses");
			if (validSent != null) {
			    for (int i = 0; i < validSent.length; i++) {
				SUUtils.debug("         "+validSent[i]);
			    }
			}
		    }
		}
	    } while (ex instanceof MessagingException
		     && (ex = ((MessagingException)ex).getNextException()) != null);
	}
    }


    /**
     * Reads alert.mail_from, alert.mail_to and alert.mail_subject for the package. The log line
     * joins the three with no separator.
     */
    public static void alert(String pkgName, String msg, Exception e) {
	String mail_from =
	    SUProperties.getPackageProperty(pkgName, ALERT_MAIL_FROM);
	String mail_to =
	    SUProperties.getPackageProperty(pkgName, ALERT_MAIL_TO);
	String mail_subject =
	    SUProperties.getPackageProperty(pkgName, ALERT_MAIL_SUBJECT);
	SUUtils.log(mail_from +
		      mail_to +
		      mail_subject);
	correspond(pkgName, mail_from, mail_to, mail_subject, msg, e);
    }

    /**
     * The subject comes from alert.mail_subject, so it is shared with alert; only the addresses
     * are notify-specific.
     */
    public static void notify(String pkgName, String msg, Exception e) {
	String mail_from =
	    SUProperties.getPackageProperty(pkgName, NOTIFY_MAIL_FROM);
	String mail_to =
	    SUProperties.getPackageProperty(pkgName, NOTIFY_MAIL_TO);
	String mail_subject =
	    SUProperties.getPackageProperty(pkgName, NOTIFY_MAIL_SUBJECT);

	correspond(pkgName, mail_from, mail_to, mail_subject, msg, e);
    }

    /**
     * Sends email through the package's configured SMTP host
     *
     * @param  pkgName       package whose properties supply the SMTP host
     * @param  from          mailfrom:
     * @param  to            mailto:
     * @param  subject       mailsubject:
     * @param  msg           msg text
     * @param  e             optional exception
     */
    public static void correspond(String pkgName,
				  String from, String to,
				  String subject,
				  String msg,
				  Exception e) {
	String smtp_host =
	    SUProperties.getPackageProperty(pkgName, SMTP_HOST);

	String s = "";
	try {
	    if (e != null) {
		StringWriter sout = new StringWriter();
		PrintWriter pout = new PrintWriter(sout);
		e.printStackTrace(pout);
		pout.close();
		s = "\n" + sout.toString();
	    }
	    
	    // Mail goes out only when from, to and the package's mail_smtp_host are all set. Otherwise
	    // nothing is sent, and the nulls become "EMPTY" for the debug line. The sender address is
	    // also used as reply-to, and the exception's stack trace follows the message.
	    String _subject = (subject == null ? "Empty Subject" : subject);
	    if (from != null && to != null && smtp_host != null) {
		send( to, from, from,
			    smtp_host, _subject, msg + s);
	    } else {
		from = (from == null ? "EMPTY" : from);
		to = (to == null ? "EMPTY" : to);
		smtp_host = (smtp_host == null ? "EMPTY" : smtp_host);
	    }
	    
	} catch (Exception e1) {
	    // Only the message is logged, and the debug line below still runs.
	    SUUtils.log(e1.getMessage());
	}
	SUUtils.debug("Correspondence: SMTP="+smtp_host+
		      " From="+from+" To="+to+
		      " Subject =" + subject+" Msg="+msg);
    }

    /**
     * Arguments are: to, from, replyto, host, subject and an optional file. With exactly five
     * arguments the body is read from standard input. Fewer than five throws
     * ArrayIndexOutOfBoundsException. Lines are joined with "\n" with no trailing newline, so
     * lines "a" and "b" give "a\nb".
     */
    public static void main( String[] args) {
	String to = args[0];
	String from = args[1];
	String replyto = args[2];
	String host = args[3];
	String subject = args[4];

	StringBuffer sb = new StringBuffer();

	BufferedReader in;
	try {
	    if (args.length == 5)
		in = new BufferedReader(new InputStreamReader(System.in));
	    else
		in = new BufferedReader(new FileReader(args[5]));

	    String str = null;
	    int j = 0;
	    while( (str = in.readLine()) != null) {
		if (j > 0) {sb.append("\n");}
		sb.append(str);
		j++;
	    }
	} catch (IOException e) {
	    System.err.println(e.getMessage());
	    System.exit(1);
	}

	System.out.println("sending "+sb.toString());

	SUMailer.send(to, from, replyto, host, subject, sb.toString());
    }

}
