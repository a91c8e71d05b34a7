/*
 * Wraps an Email with its delivery state: an attempt counter and an error flag with a message.
 * MailTask resets and sets this state on each attempt, and MailNotificationService reads the flag
 * to decide whether to requeue the mail.
 */
package com.welmerix.rubix.notification;

import java.util.Date;

public class MailDetails {
	
	private Date dateQueued;

	private int timesSent = 0;

	private Email mail;
	
	private boolean isError = false;
	
	private String error;

	public boolean isError() {
		return isError;
	}

	public void setError(boolean isError) {
		this.isError = isError;
	}

	public String getError() {
		return error;
	}

	/**
	 * Overloads setError(boolean), so a null literal needs a (String) cast to pick this one, as
	 * MailTask does.
	 */
	public void setError(String error) {
		this.error = error;
	}

	public MailDetails(Email mail) {
		this.mail = mail;
	}
	

	public int getTimesSent() {
		return timesSent;
	}

	public void setTimesSent(int timesSent) {
		this.timesSent = timesSent;
	}

	public Email getMail() {
		return mail;
	}

	public void setMail(Email mail) {
		this.mail = mail;
	}


	/**
	 * Called once per attempt by MailTask, so the count includes retries.
	 */
	public void incrementSendCount(){
		this.timesSent++;
	}


	/**
	 * Used in logs and in the MBean's error-queue listing.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MailDetails [dateQueued=");
		builder.append(dateQueued);
		builder.append(", error=");
		builder.append(error);
		builder.append(", isError=");
		builder.append(isError);
		builder.append(", mail=");
		builder.append(mail);
		builder.append(", timesSent=");
		builder.append(timesSent);
		builder.append("]");
		return builder.toString();
	}
	
	
	
}
