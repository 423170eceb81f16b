/*
 * Sends mail through SUMailer to a GreenMail SMTP server on port 25 and reads back what arrived.
 * describe flattens a received message into to, from, reply-to, subject and body, so one string
 * comparison checks every field. The tests cover a direct send, silent failure on bad input, and
 * main reading its body from a file. They also cover the package-level alert, notify and
 * correspond calls, which take their settings from apphome/etc/<package>.properties.
 */
package edu.stanford.sunet.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;

import stubs.SmtpStandIn;

/**
 * SUMailer against the SMTP stand-in on 127.0.0.1:25, the port the code always uses.
 */
public class SUMailerTest {

    private GreenMail smtp;

    @BeforeEach
    public void startSmtp() {
        // A fresh server per test keeps received-message counts independent between tests.
        smtp = SmtpStandIn.start(25);
    }

    @AfterEach
    public void stopSmtp() {
        smtp.stop();
    }

    static String describe(MimeMessage msg) throws Exception {
        // The body is trimmed so that trailing line endings added in transport do not affect
        // comparisons.
        return InternetAddress.toString(msg.getRecipients(Message.RecipientType.TO))
            + " | " + InternetAddress.toString(msg.getFrom())
            + " | " + InternetAddress.toString(msg.getReplyTo())
            + " | " + msg.getSubject() + " | " + String.valueOf(msg.getContent()).trim();
    }

    @Test
    public void sendDeliversEveryField() throws Exception {
        SUMailer.send("to@example.edu", "from@example.edu", "reply@example.edu", "127.0.0.1", "Subject", "Body text");
        MimeMessage[] got = smtp.getReceivedMessages();
        assertEquals(1, got.length);
        assertEquals("to@example.edu | from@example.edu | reply@example.edu | Subject | Body text", describe(got[0]));
    }

    @Test
    public void aBadAddressOrAnUnreachableHostSendsNothing() {
        // Neither call throws: an unparseable recipient and an address with no listener both end
        // with no message delivered.
        SUMailer.send("not an address", "from@example.edu", "reply@example.edu", "127.0.0.1", "Subject", "Body");
        SUMailer.send("to@example.edu", "from@example.edu", "reply@example.edu", "127.0.0.2", "Subject", "Body");
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    public void mainSendsABodyFile() throws Exception {
        File body = File.createTempFile("body", ".txt");
        Files.write(body.toPath(), "line one\nline two\n".getBytes());
        SUMailer.main(new String[] {"to@example.edu", "from@example.edu", "reply@example.edu", "127.0.0.1", "File", body.getPath()});
        body.delete();
        // Newlines from the file arrive as CRLF, and describe's trim removes the final line break.
        assertEquals("to@example.edu | from@example.edu | reply@example.edu | File | line one\r\nline two",
            describe(smtp.getReceivedMessages()[0]));
    }

    @Test
    public void packageMailTakesItsSettingsFromThePackageFile() throws Exception {
        File apphome = Files.createTempDirectory("apphome").toFile();
        File etc = new File(apphome, "etc");
        etc.mkdir();
        // The mailer file gives alert and notify addresses, a subject under alert, and an SMTP
        // host. The nomail file gives only an alert recipient.
        Files.write(new File(etc, "mailer.properties").toPath(), String.join("\n",
            "mailer.alert.mail_from=app@example.edu",
            "mailer.alert.mail_to=ops@example.edu",
            "mailer.alert.mail_subject=Alert from mailer",
            "mailer.notify.mail_from=app@example.edu",
            "mailer.notify.mail_to=users@example.edu",
            "mailer.mail_smtp_host=127.0.0.1").getBytes());
        Files.write(new File(etc, "nomail.properties").toPath(), "nomail.alert.mail_to=ops@example.edu\n".getBytes());
        String old = System.setProperty("apphome", apphome.getPath());
        try {
            // The alert body is the message text followed by the exception's stack trace.
            SUMailer.alert("mailer", "disk full", new Exception("boom"));
            // notify has no subject key of its own, and the received message carries the alert
            // subject, as the assertion below shows.
            SUMailer.notify("mailer", "back up", null);
            // correspond takes the from and to addresses from its arguments, while the other
            // settings come from the package file.
            SUMailer.correspond("mailer", "a@example.edu", "b@example.edu", "Direct", "hello", null);
            // Neither nomail call delivers anything, so exactly three messages arrive.
            SUMailer.alert("nomail", "never sent", null);
            SUMailer.correspond("nomail", "a@example.edu", "b@example.edu", "No host", "never sent", null);
        } finally {
            // Restores apphome exactly, clearing it if it was unset, because the property is
            // shared by the whole JVM.
            if (old == null) System.clearProperty("apphome"); else System.setProperty("apphome", old);
        }
        MimeMessage[] got = smtp.getReceivedMessages();
        assertEquals(3, got.length);
        assertTrue(describe(got[0]).startsWith("ops@example.edu | app@example.edu | app@example.edu | Alert from mailer | disk full\r\njava.lang.Exception: boom\r\n\tat "), describe(got[0]));
        assertEquals("users@example.edu | app@example.edu | app@example.edu | Alert from mailer | back up", describe(got[1]));
        // In all three package-level mails the reply-to equals the from address.
        assertEquals("b@example.edu | a@example.edu | a@example.edu | Direct | hello", describe(got[2]));
    }
}
