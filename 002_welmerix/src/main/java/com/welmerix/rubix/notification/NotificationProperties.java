/*
 * Enum of notification settings, each with a key and a default value. A static block replaces
 * defaults from notification.properties where that file has the key. Values are read as strings or
 * parsed to boolean, byte, int or long. setValue writes through to the file and notifies the
 * observers registered on that constant.
 */
package com.welmerix.rubix.notification;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum NotificationProperties {

	MailHostName("mail.smtp.host", "smtp.mail.example"), 
	MailPort("mail.smtp.port", "25"), 
	MailDefaultSender("mail.sender", "sender@mail.example"), 
	MailEntityRecipient("mail.entity.recipient", "recipient@mail.example"),
	MailDebug("mail.debug", "false"), 
	SendPartial("mail.smtp.sendpartial", "true"),
	MailErrorQueueCheckInterval("mail.error.check.interval", "3600");

	private static Logger logger = LoggerFactory.getLogger(NotificationProperties.class);
	/**
	 * Used by various externalized properties. Each property should be assigned
	 * its default value.
	 */
	private static PropertiesConfiguration properties;

	private static Map<String, NotificationProperties> key2Property;

	static {
		try {
			properties = new PropertiesConfiguration("notification.properties");
			for (NotificationProperties property : NotificationProperties.values()) {
				// Keys absent from the file keep their defaults.
				if (properties.containsKey(property.key)) {
					property.value = properties.getString(property.key);
				}
			}
		} catch (ConfigurationException e) {
			// A missing file leaves every constant at its default.
			logger.info("properties file could not be located using default values");
		} catch (Throwable e) {
			// Any other failure aborts class initialization.
			throw new RuntimeException(e);
		} finally {
			logger.info("Using Notification Properties {}",
				Arrays.toString(NotificationProperties.values()));
			// Prints the current stack trace to standard error, showing which caller loaded the
			// class.
			Thread.dumpStack();
		}
	}

	/**
	 * Observable.setChanged is protected; this subclass makes it callable from the enum, and
	 * without it notifyObservers would do nothing.
	 */
	public static class RPObservable extends Observable {

		@Override
		public void setChanged() {
			super.setChanged();
		}
	}

	private String key;

	private String value;

	private RPObservable observables;

	/**
	 * Enum constants are built before the other static fields are initialized, so the constructor
	 * must create this map lazily. A field initializer would run afterwards and replace the filled
	 * map.
	 */
	private static Map<String, NotificationProperties> getKey2Property() {
		if (key2Property == null) {
			key2Property = Maps.newHashMap();
		}
		return key2Property;
	}

	public static NotificationProperties getByKey(String key) {
		return key2Property.get(key);
	}

	private NotificationProperties(String key, String value) {
		this.key = key;
		this.value = value;
		getKey2Property().put(key, this);
		observables = new RPObservable();
	}

	public void addObserver(Observer o) {
		observables.addObserver(o);
	}

	public void deleteObserver(Observer o) {
		observables.deleteObserver(o);
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The in-memory value changes before saving. If the save fails, the exception propagates and
	 * observers are not told.
	 */
	public void setValue(String value) {
		this.value = value;
		properties.setProperty(key, value);
		try {
			properties.save();
		} catch (ConfigurationException e) {
			throw new IllegalStateException("Unable to save properties file", e);
		}
		observables.setChanged();
		observables.notifyObservers();
	}

	public boolean getBooleanValue() {
		return Boolean.parseBoolean(getValue());
	}

	public byte getByteValue() {
		return Byte.parseByte(getValue());
	}

	public int getIntValue() {
		return Integer.parseInt(getValue());
	}

	/**
	 * For example, MailErrorQueueCheckInterval "3600" gives 3600L; a non-numeric value throws
	 * NumberFormatException.
	 */
	public long getLongValue() {
		return Long.parseLong(getValue());
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
