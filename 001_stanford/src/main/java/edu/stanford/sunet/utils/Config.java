/*
 * Holds string constants: property keys such as log, user_id, server, user, password and the alert
 * and notify mail settings, plus a package name and a path separator. SUEnv implements it, so
 * these names are in scope there without qualification.
 */
package edu.stanford.sunet.utils;

public interface Config {
	final static String PKGNAME = "sunet" ;
	final static String SEP = "/" ;
	final static String LOG = "log" ;
	final static String USER_ID = "user_id" ;
	final static String ALERT_MAIL_TO = "alert.mail_to" ;
	final static String ALERT_MAIL_FROM = "alert.mail_from" ;
	final static String ALERT_MAIL_SUBJECT = "alert.mail_subject" ;
	final static String SMTP_HOST = "mail_smtp_host";
	final static String NOTIFY_MAIL_TO = "notify.mail_to" ;
	final static String NOTIFY_MAIL_FROM = "notify.mail_from" ;
	final static String NOTIFY_MAIL_SUBJECT = "alert.mail_subject" ;
	final static String HOME = "home" ;
	final static String APP_HOME = "app.home" ;
	final static String SERVER = "server" ;
	final static String USER   = "user";
	final static String PASSWORD = "password";
}
