/*
 * Tests for SMTPSender, run against an in-process SMTP server that starts fresh for each test with
 * one known login. The first test passes subject, body and content type to main and checks that
 * the To, Cc and Bcc addresses each get one copy, with Bcc left out of the headers. The second
 * checks that two arguments throw before anything is sent. The third changes the server password
 * so the sender's login is refused.
 */
package mail.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit4.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Sends through the shipped mail.properties to an in-process SMTP server on localhost:3025.
 */
public class SMTPSenderTest {

	/**
	 * Users the sender mails to are created by the server on delivery, so their inboxes can be
	 * looked up afterwards.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP)
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("sender@localhost", "secret"));

	@Test
	public void mainSendsOneMessageToEachRecipient() throws Exception {
		SMTPSender.main(new String[] { "Hello", "<b>Hi</b> there", "text/html" });

		for (String address : new String[] { "to@localhost", "cc@localhost", "bcc@localhost" }) {
			assertEquals(address, 1, greenMail.getManagers().getImapHostManager()
					.getInbox(greenMail.getUserManager().getUserByEmail(address)).getMessageCount());
		}
		// Headers are read from the first received copy.
		MimeMessage message = greenMail.getReceivedMessages()[0];
		assertEquals("Hello", message.getSubject());
		assertEquals("<b>Hi</b> there", GreenMailUtil.getBody(message));
		assertTrue(message.getContentType(), message.getContentType().startsWith("text/html"));
		assertEquals("to@localhost", message.getHeader("To", ","));
		assertEquals("cc@localhost", message.getHeader("Cc", ","));
		// The Bcc inbox got a copy, yet the header must not reveal it.
		assertNull(message.getHeader("Bcc"));
	}

	@Test
	public void mainWithFewerThanThreeArgumentsSendsNothing() throws Exception {
		try {
			SMTPSender.main(new String[] { "Hello", "body" });
			fail("expected ArrayIndexOutOfBoundsException");
		} catch (ArrayIndexOutOfBoundsException expected) {
			assertEquals(0, greenMail.getReceivedMessages().length);
		}
	}

	@Test
	public void sendFailsWhenTheServerRefusesTheLogin() throws Exception {
		// The sender still logs in with its configured password, which now fails.
		greenMail.setUser("sender@localhost", "another");
		try {
			// MailData takes subject, content type, body, unlike main's subject, body, content
			// type.
			new SMTPSender(new SMTPSender.MailData("Hello", "text/plain", "body")).send();
			fail("expected AuthenticationFailedException");
		} catch (AuthenticationFailedException expected) {
			assertEquals(0, greenMail.getReceivedMessages().length);
		}
	}
}
