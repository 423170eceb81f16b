/*
 * Stand-in for the SMTP server (a test double, not the real service): GreenMail on 127.0.0.1,
 * printing each message it receives. Argument: the port, 25 by default.
 */
package stubs;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class SmtpStandIn {

    public static GreenMail start(int port) {
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        return mail;
    }

    public static void main(String[] args) throws Exception {
        GreenMail mail = start(args.length > 0 ? Integer.parseInt(args[0]) : 25);
        System.out.println("SMTP stand-in listening on 127.0.0.1:" + mail.getSmtp().getPort());
        for (int seen = 0; ; seen++) {
            while (!mail.waitForIncomingEmail(60000, seen + 1)) {
            }
            // Received messages stay in GreenMail's memory and are only printed here, whereas a
            // real SMTP server would deliver or relay them onward.
            MimeMessage msg = mail.getReceivedMessages()[seen];
            System.out.println("---- message " + (seen + 1));
            System.out.println("To: " + InternetAddress.toString(msg.getRecipients(Message.RecipientType.TO)));
            System.out.println("From: " + InternetAddress.toString(msg.getFrom()));
            System.out.println("Reply-To: " + InternetAddress.toString(msg.getReplyTo()));
            System.out.println("Subject: " + msg.getSubject());
            System.out.println();
            System.out.println(msg.getContent());
        }
    }
}
