package com.welmerix.rubix.notification;

import java.util.List;

/**
 * Exposes the shared mail service's error queue, as strings, to JMX clients.
 */
public class MailServiceMonitor implements MailServiceMonitorMBean {

	@Override
	public List<String> getErrorQueue() {
		return MailNotificationService.getInstance().getErrorQueueElements();
	}

}
