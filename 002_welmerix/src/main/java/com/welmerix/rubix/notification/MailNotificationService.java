/*
 * Sends mail asynchronously through a single shared instance. send wraps the Email in MailDetails
 * and runs a MailTask on a two-thread pool. A listener on a single-thread executor adds failed
 * results to a concurrent error queue. A daemon Timer drains that queue at a fixed interval and
 * resubmits each entry, and sendAllInErrorQueue does the same on demand. The static block
 * registers a JMX MBean that lists the queue.
 */
package com.welmerix.rubix.notification;

import com.google.common.util.concurrent.ListenableFutureTask;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailNotificationService {

	private static Logger logger = LoggerFactory
			.getLogger(MailNotificationService.class);

	private ExecutorService threadPool;

	private ConcurrentLinkedQueue<MailDetails> errorQueue;

	private ExecutorService errorQueueExecutor;
	
	/**
	 * This initializer runs before the static block below, so the service exists before its MBean
	 * is registered.
	 */
	private static MailNotificationService instance = new MailNotificationService();

	static {
		MBeanServer mbs;
		try {
			MailServiceMonitor mbean = new MailServiceMonitor();
			mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName("com.welmerix.rubix.notification:type=MailServiceMonitorMBean");
			// A registration failure is only logged, so the service still works without JMX.
			mbs.registerMBean(mbean, name);
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
	}

	public static MailNotificationService getInstance() {
		return instance;
	}

	private MailNotificationService() {
		init();
	}

	private void init() {
		threadPool = Executors.newFixedThreadPool(2);

		errorQueue = new ConcurrentLinkedQueue<MailDetails>();

		errorQueueExecutor = Executors.newSingleThreadExecutor();

		Timer timer = new Timer("RubixMailErrorQueueSchedular", true);
		// Starts at once and repeats every interval converted from seconds; the default of 3600
		// gives 3,600,000 ms. The daemon timer does not keep the JVM alive.
		timer.scheduleAtFixedRate(new ErrorQueueTask(), 0, 1000 * NotificationProperties.MailErrorQueueCheckInterval.getLongValue());

	}

	public void send(Email mail) {
		MailDetails mailDetails = new MailDetails(mail);
		submitMailTask(mailDetails);
	}

	private void submitMailTask(MailDetails mailDetails) {
		Callable<MailDetails> callable = new MailTask(mailDetails);
		final ListenableFutureTask<MailDetails> listenableFutureTask = ListenableFutureTask
				.create(callable);
		threadPool.submit(listenableFutureTask);
		// The listener runs on errorQueueExecutor after the task completes, or at once if it has
		// already finished.
		listenableFutureTask.addListener(new Runnable(){
			@Override
			public void run() {
				try {
					// The task is already done here, so get returns without waiting.
					MailDetails mailDetails = listenableFutureTask.get();
					if(mailDetails.isError()){
						errorQueue.add(mailDetails);
					}
				} catch (InterruptedException e) {
					logger.error("Critical Error , cannot add to error queue failed " + e.getMessage());
				} catch (ExecutionException e) {
					logger.error("Critical Error , cannot add to error queue failed " + e.getMessage());
				}
			} 
		}, errorQueueExecutor);
	}
	
	public List<String> getErrorQueueElements(){
		List<String> result = new ArrayList<String>();
		for (MailDetails mail : errorQueue){
			result.add(mail.toString());
		}
		return result;
	}
	
	public void sendAllInErrorQueue(){
		while(!errorQueue.isEmpty()){
			submitMailTask(errorQueue.poll());
		}
	}

	public class ErrorQueueTask extends TimerTask {
		@Override
		public void run() {
			// An entry that fails again is re-added by the listener, so a failing mail is retried
			// about once per interval while timesSent keeps growing.
			while(!errorQueue.isEmpty()){
				submitMailTask(errorQueue.poll());
			}
		}
	}

}
