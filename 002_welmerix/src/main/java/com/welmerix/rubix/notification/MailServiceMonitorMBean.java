package com.welmerix.rubix.notification;

import java.util.List;

/**
 * JMX management interface; its ErrorQueue attribute lists each failed mail.
 */
public interface MailServiceMonitorMBean {
	
	public List<String> getErrorQueue();

}
