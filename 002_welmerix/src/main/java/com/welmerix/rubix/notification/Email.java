package com.welmerix.rubix.notification;

import java.util.Collection;

/**
 * One mail to send: "to" and "cc" hold comma-separated addresses, fileAttachments the paths of the
 * files attached (never null; empty when nothing is attached).
 */
public class Email {

	private String from;

	private String to;

	private String cc;

	private String subject;

	private String body;

	private Collection<String> fileAttachments;

	public Email(String from, String to, String cc, String subject, String body, Collection<String> fileAttachments) {
		this.from = from;
		this.to = to;
		this.cc = cc;
		this.subject = subject;
		this.body = body;
		this.fileAttachments = fileAttachments;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	/**
	 * MailTask narrows the recipients to the valid unsent ones before a retry.
	 */
	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public Collection<String> getFileAttachments() {
		return fileAttachments;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Email [from=");
		builder.append(from);
		builder.append(", to=");
		builder.append(to);
		builder.append(", cc=");
		builder.append(cc);
		builder.append(", subject=");
		builder.append(subject);
		builder.append(", fileAttachments=");
		builder.append(fileAttachments);
		builder.append("]");
		return builder.toString();
	}
}
