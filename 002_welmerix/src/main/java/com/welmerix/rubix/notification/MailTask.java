/*
 * Sends one Email over SMTP as a Callable run by MailNotificationService's pool. call counts the
 * attempt, resets the error state, then builds a multipart MIME message from the mail's fields and
 * attachment files. It sends that message using host, port, partial-send and debug settings from
 * NotificationProperties. On a partial SMTP failure, only the valid unsent addresses are kept as
 * the new To list and marked as an error, so a retry targets just those. Other messaging failures
 * mark the whole mail. It returns the same MailDetails, whose error flag decides requeueing.
 */
package com.welmerix.rubix.notification;

import com.sun.mail.smtp.SMTPSendFailedException;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailTask implements Callable<MailDetails> {

	private static Logger logger = LoggerFactory.getLogger(MailTask.class);

	private MailDetails mailDetails;

	public MailTask(MailDetails mailDetails) {
		this.mailDetails = mailDetails;
	}

	public void sendEmail(Email mail) throws MessagingException {

		Properties p = new Properties();

		p.put(NotificationProperties.MailHostName.getKey(), getMailHost());
		p.put(NotificationProperties.MailPort.getKey(), getMailPort());
		p.put(NotificationProperties.SendPartial.getKey(),
				NotificationProperties.SendPartial.getValue());

		p.put(NotificationProperties.MailDebug.getKey(),
				NotificationProperties.MailDebug.getValue());

		// getDefaultInstance returns the JVM-wide default session, created from the first call's
		// properties. Later settings changes do not reach it, although connect below passes host
		// and port explicitly.
		Session session = Session.getDefaultInstance(p, null);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(mail.getFrom()));
		// The String form parses a comma-separated list, so To may hold several addresses.
		message.addRecipients(Message.RecipientType.TO, mail.getTo());
		if (mail.getCc() != null && mail.getCc().trim().length() > 0) {
			message.addRecipients(Message.RecipientType.CC, mail.getCc());
		}
		message.setSubject(mail.getSubject());

		/*
		 * This MimeBodyPart object holds the message text body.
		 */
		BodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setText(mail.getBody());

		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(messageBodyPart);

		// getFileAttachments must not return null. Each path is attached under its base name, for
		// example "/tmp/r/report.pdf" as "report.pdf".
		for (String fileName : mail.getFileAttachments()) {
			/*
			 * Create a second MimeBodyPart holding the attached file. We use a
			 * DataHandler class to attach any file type to the multipart
			 * message.
			 */
			messageBodyPart = new MimeBodyPart();
			DataSource source = new FileDataSource(fileName);
			messageBodyPart.setDataHandler(new DataHandler(source));
			messageBodyPart.setFileName(new File(fileName).getName());
			multipart.addBodyPart(messageBodyPart);
		}

		message.setContent(multipart);

		Transport t = session.getTransport("smtp");
		try {
			// Authenticates with the sender address as user and no password.
			t.connect(getMailHost(), getMailPort(), mail.getFrom(), null);

			// getAllRecipients covers both the To and CC addresses.
			t.sendMessage(message, message.getAllRecipients());
		} finally {
			// Closing in finally releases the connection even when sending throws.
			t.close();
		}
	}

	@Override
	public MailDetails call() throws Exception {
		// The state is cleared before each attempt, so a retried mail that now succeeds is not
		// requeued.
		mailDetails.incrementSendCount();
		mailDetails.setError(false);
		mailDetails.setError((String)null);
		try {
			sendEmail(mailDetails.getMail());
			logger.info("mail successfully sent to: "
					+ mailDetails.getMail().getTo());
		} catch (SMTPSendFailedException ex) {

			// This subclass of MessagingException must be caught before the general clause.
			// Example: with To "a@x,b@x", if a is accepted and b is deferred, To becomes "b@x,"
			// and the next retry goes only to b.
			String validUnsent = emailArrayToString(ex
					.getValidUnsentAddresses());
			// If no valid address is left unsent, the error flag stays false and the mail is not
			// retried.
			if (validUnsent != null && validUnsent.length() > 0) {
				logMessage("valid unsent addresses:" + validUnsent);
				mailDetails.getMail().setTo(validUnsent);
				setError(ex);
			}

			String validSent = emailArrayToString(ex.getValidSentAddresses());
			if (validSent != null && validSent.length() > 0) {
				logMessage("valid sent addresses:" + validSent);
			}

			String invalidAddress = emailArrayToString(ex.getInvalidAddresses());
			if (invalidAddress != null && invalidAddress.length() > 0) {
				logMessage("Invalid addresses:" + invalidAddress);
			}
			logException(ex);
		} catch (MessagingException e) {
			setError(e);
			logException(e);
		}
		return mailDetails;
	}

	/**
	 * Returns "" for a null or empty array; otherwise each address is followed by a comma, as in
	 * "a@x,b@x,".
	 */
	private String emailArrayToString(Address[] emailArray) {
		StringBuilder sb = new StringBuilder();
		if (emailArray != null && emailArray.length > 0) {
			for (Address address : emailArray) {
				sb.append(address + ",");
			}
		}
		return sb.toString();

	}

	private void logMessage(String message) {
		logger.error(message);
	}

	private void setError(Exception e){
		mailDetails.setError(true);
		mailDetails.setError(e.getMessage());
	}
	
	/**
	 * The logged MailDetails includes the Email and the attempt count.
	 */
	private void logException(Exception e) {
		logger.error(e.getMessage() + " Error in sending mail : "
				+ mailDetails);
	}
	
	private String getMailHost() {
		return NotificationProperties.MailHostName.getValue();
	}

	private int getMailPort() {
		return NotificationProperties.MailPort.getIntValue();
	}

}
