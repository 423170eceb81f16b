/*
 * Splits an email address at its first @ into user and host. Without an @ the whole string is the
 * user, and null leaves both empty.
 */
package edu.stanford.registry3.domain;

public class EmailParser {

    private String user = "";
    private String host = "";

    public EmailParser(final String email) {
        if (email != null) {
            final int index = email.indexOf('@');
            if (index == -1) {
                user = email;
            } else {
                user = email.substring(0, index);
                // Everything after the first @ goes to host, so "a@b@c" gives user "a" and host
                // "b@c".
                host = email.substring(index + 1, email.length());
            }
        }
    }

    /**
     * True for null, "" or "@".
     */
    public boolean isEmpty() {
        return user.length() == 0 && host.length() == 0;
    }

    public String getUser() {
        return user;
    }

    public String getHost() {
        return host;
    }
}
