/*
 * Sends one email over SMTP, configured by a classpath resource named mail.properties and filled
 * from a MailData holding subject, body and MIME type. The properties are loaded while the object
 * is built, before the constructor body runs. send then derives a Session from the port, auth and
 * STARTTLS settings, builds the message from the recipient settings and MailData, and connects
 * with server, sender and password. main wires command-line arguments into MailData and calls
 * send.
 */
package mail.sender;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SMTPSender {

	public static final String PROP_MAIL_SMTP_PORT = "mail.smtp.port";
	public static final String PROP_MAIL_SMTP_AUTH = "mail.smtp.auth";
	public static final String PROP_MAIL_SMTP_STARTTLS_ENABLE = "mail.smtp.starttls.enable";

	public static final String PROP_MAIL_MSG_TO = "mail.msg.to";
	public static final String PROP_MAIL_MSG_CC = "mail.msg.cc";
	public static final String PROP_MAIL_MSG_BCC = "mail.msg.bcc";

	public static final String PROP_MAIL_AUTH_SERVER = "mail.auth.server";
	public static final String PROP_MAIL_AUTH_FROM = "mail.auth.from";
	public static final String PROP_MAIL_AUTH_PWD = "mail.auth.pwd";

	/**
	 * The initializer runs before the constructor body, so an unreadable resource fails
	 * construction with the IOException the constructor declares.
	 */
	private Properties properties = loadProperties();

	private MailData mailData;

	static Properties mailServerProperties;
	static Session getMailSession;
	static MimeMessage generateMailMessage;

	public SMTPSender(MailData mailData) throws IOException {
		super();
		this.mailData = mailData;
	}

	/**
	 * getResourceAsStream yields null when mail.properties is not on the classpath, and
	 * Properties.load then throws NullPointerException; otherwise try-with-resources closes the
	 * stream.
	 */
	private Properties loadProperties() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = SMTPSender.class.getClassLoader().getResourceAsStream("mail.properties")) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * Missing keys fall back to port 587, with authentication and STARTTLS both "true"; only these
	 * three keys reach the Session.
	 */
	private Properties getMailServerProperties() {
		Properties mailServerProperties = new Properties();

		String port = properties.getProperty(PROP_MAIL_SMTP_PORT, "587");
		String auth = properties.getProperty(PROP_MAIL_SMTP_AUTH, Boolean.TRUE.toString());
		String startTlsEnable = properties.getProperty(PROP_MAIL_SMTP_STARTTLS_ENABLE, Boolean.TRUE.toString());

		mailServerProperties.put(PROP_MAIL_SMTP_PORT, port);
		mailServerProperties.put(PROP_MAIL_SMTP_AUTH, auth);
		mailServerProperties.put(PROP_MAIL_SMTP_STARTTLS_ENABLE, startTlsEnable);
		return mailServerProperties;
	}

	/**
	 * Reads the recipients; cc falls back to "to" and bcc falls back to cc.
	 * 
	 * @return the recipient properties
	 */
	private Properties getMessageProperties() {
		// Properties rejects null values, so mail.msg.to must be set or put throws
		// NullPointerException. With only to=a@x set, cc and bcc also become a@x.
		Properties messageProperties = new Properties();
		
		String to = properties.getProperty(PROP_MAIL_MSG_TO);
	
		String cc = properties.getProperty(PROP_MAIL_MSG_CC, to);
		String bcc = properties.getProperty(PROP_MAIL_MSG_BCC, cc);
		
		messageProperties.put(PROP_MAIL_MSG_TO, to);
		messageProperties.put(PROP_MAIL_MSG_CC, cc);
		messageProperties.put(PROP_MAIL_MSG_BCC, bcc);
		
		return messageProperties;
	}

	private Properties getAuthProperties() {
		Properties authProperties = new Properties();
		// from and pwd have no defaults, so both must be present in mail.properties for the put
		// calls below to succeed.
		String server = properties.getProperty(PROP_MAIL_AUTH_SERVER, "smtp.gmail.com");
		String from = properties.getProperty(PROP_MAIL_AUTH_FROM);
		String pwd = properties.getProperty(PROP_MAIL_AUTH_PWD);
		authProperties.put(PROP_MAIL_AUTH_SERVER, server);
		authProperties.put(PROP_MAIL_AUTH_FROM, from);
		authProperties.put(PROP_MAIL_AUTH_PWD, pwd);
		return authProperties;
	}

	private Session getSession() {
		Properties mailServerProperties = getMailServerProperties();
		// getDefaultInstance returns the process-wide default Session, so the properties passed on
		// the first call are the ones it keeps.
		Session session = Session.getDefaultInstance(mailServerProperties, null);
		return session;
	}

	private MimeMessage getMimeMessage(Session session) throws MessagingException {
		Properties messageProperties = getMessageProperties();		
		String to = messageProperties.getProperty(PROP_MAIL_MSG_TO);
		String cc = messageProperties.getProperty(PROP_MAIL_MSG_CC);
		String bcc = messageProperties.getProperty(PROP_MAIL_MSG_BCC);
		
		MimeMessage mimeMessage = new MimeMessage(session);
		
		// Each header gets one address parsed by InternetAddress; a malformed string raises
		// AddressException, a MessagingException.
		mimeMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
		mimeMessage.addRecipient(Message.RecipientType.CC, new InternetAddress(cc));
		mimeMessage.addRecipient(Message.RecipientType.BCC, new InternetAddress(bcc));

		String subject = mailData.getSubject();
		String body = mailData.getBody();
		String content = mailData.getContent();

		mimeMessage.setSubject(subject);
		// content holds the MIME type of the body
		mimeMessage.setContent(body, content);
		return mimeMessage;
	}

	public void send() throws MessagingException {

		Session session = getSession();
		MimeMessage mimeMessage = getMimeMessage(session);

		Properties authProperties = getAuthProperties();
		String server = authProperties.getProperty(PROP_MAIL_AUTH_SERVER);
		String from = authProperties.getProperty(PROP_MAIL_AUTH_FROM);
		String pwd = authProperties.getProperty(PROP_MAIL_AUTH_PWD);

		// connect takes host and credentials explicitly, since the session properties carry no
		// host or user; closing in finally releases the connection even when sending fails.
		Transport transport = session.getTransport("smtp");
		try {
			transport.connect(server, from, pwd);
			// getAllRecipients gathers TO, CC and BCC, so with the fallback defaults one address
			// appears three times.
			transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
		} finally {
			transport.close();
		}
	}

	/**
	 * Arguments are subject, body, then MIME type, e.g. "Hi" "<b>x</b>" "text/html"; MailData's
	 * constructor takes subject, content, body, so the order is swapped at the call. Fewer than
	 * three arguments throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws MessagingException, IOException {
		String subject = args[0];
		String body = args[1];
		String content = args[2];

		MailData mailData = new MailData(subject, content, body);
		SMTPSender sender = new SMTPSender(mailData);
		sender.send();
	}

	/**
	 * Mutable holder; content is passed to setContent as the MIME type and body as the payload.
	 */
	public static class MailData {
		private String subject;
		private String content;
		private String body;

		public MailData(String subject, String content, String body) {
			super();
			this.subject = subject;
			this.content = content;
			this.body = body;
		}

		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}

	}

}
