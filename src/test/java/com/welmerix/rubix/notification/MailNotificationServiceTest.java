/*
 * Checks that mail notifications reach an SMTP server and survive a period when none listens.
 * GreenMail is started on the host and port that NotificationProperties gives. The first test
 * starts the server and sends a mail with a CSV attachment. The second sends before any server
 * exists, waits for the mail to appear in the error queue read over JMX, then starts the server
 * and resends with sendAllInErrorQueue. Both read results by polling, so work that finishes after
 * send returns is still seen.
 */
package com.welmerix.rubix.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;

/**
 * Mails sent through the SMTP server notification.properties names, a GreenMail server on
 * loopback here.
 */
public class MailNotificationServiceTest {

	/**
	 * Set only by startServer, so it stays null in a test that never starts a server, such as the
	 * error-queue test before its resend.
	 */
	private GreenMail server;

	@After
	public void stopServer() throws InterruptedException {
		// JUnit makes a new instance per test, so null here means this test never started
		// GreenMail and there is nothing to stop.
		if (server != null) {
			// lets the client read the server's last answers before the server goes
			Thread.sleep(1000);
			server.stop();
		}
	}

	@Test
	public void mailWithAttachmentArrivesAtTheServer() throws Exception {
		startServer();
		// The attachment is a real file on disk because the mail is built from a list of file
		// paths.
		File report = File.createTempFile("report", ".csv");
		report.deleteOnExit();
		Files.write(report.toPath(), "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8));

		// Two recipients in one comma-separated string and an empty third address argument;
		// GreenMail stores one message per recipient, so the test waits for 2.
		MailNotificationService.getInstance().send(new Email("rubix@localhost", "ops@localhost,dev@localhost", "",
				"Daily report", "See the attached report.", Collections.singletonList(report.getPath())));

		MimeMessage received = received(2)[0];
		assertEquals("Daily report", received.getSubject());
		assertEquals(2, received.getRecipients(Message.RecipientType.TO).length);
		// Part 0 is the body text and part 1 the attachment, whose file name is the temp file's
		// bare name rather than its full path.
		MimeMultipart parts = (MimeMultipart) received.getContent();
		assertEquals(report.getName(), parts.getBodyPart(1).getFileName());
	}

	@Test
	public void mailWaitsInTheErrorQueueWhileTheServerIsDownAndGoesWhenItIsBack() throws Exception {
		MailNotificationService service = MailNotificationService.getInstance();
		// Sent while server is still null, so no SMTP server answers and the mail has to land in
		// the error queue.
		service.send(new Email("rubix@localhost", "ops@localhost", null, "Alarm", "Link down.",
				Collections.<String>emptyList()));

		List<String> queue = errorQueue();
		// Polls every 100 ms, at most 100 times (about ten seconds), until the queue shows an
		// entry.
		for (int i = 0; i < 100 && queue.isEmpty(); i++) {
			Thread.sleep(100);
			queue = errorQueue();
		}
		assertEquals(1, queue.size());
		// Each queue entry is a string holding the mail's fields, so the subject is matched as the
		// text subject=Alarm.
		assertTrue(queue.get(0), queue.get(0).contains("subject=Alarm"));

		startServer();
		service.sendAllInErrorQueue();
		assertEquals("Alarm", received(1)[0].getSubject());
		// Gives the service time to remove the delivered mail before the queue is checked for
		// emptiness.
		Thread.sleep(1000);
		assertTrue(errorQueue().isEmpty());
	}

	private void startServer() {
		server = new GreenMail(new ServerSetup(NotificationProperties.MailPort.getIntValue(),
				NotificationProperties.MailHostName.getValue(), ServerSetup.PROTOCOL_SMTP));
		server.start();
	}

	/**
	 * The messages the server holds once it holds the given number (one per recipient).
	 */
	private MimeMessage[] received(int count) throws InterruptedException {
		// Same polling as the error queue: up to 100 rounds of 100 ms while fewer than count
		// messages have arrived.
		for (int i = 0; i < 100 && server.getReceivedMessages().length < count; i++) {
			Thread.sleep(100);
		}
		// An exact match, so extra deliveries such as a duplicate resend fail too.
		assertEquals(count, server.getReceivedMessages().length);
		return server.getReceivedMessages();
	}

	/**
	 * The error queue as JMX shows it.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> errorQueue() throws Exception {
		// Reads the ErrorQueue attribute of the monitor MBean from the platform MBean server, the
		// same view JConsole gives.
		return (List<String>) ManagementFactory.getPlatformMBeanServer().getAttribute(
				new ObjectName("com.welmerix.rubix.notification:type=MailServiceMonitorMBean"), "ErrorQueue");
	}
}
