/*
 * Checks that RubixProperties constants take their values from rubix.properties rather than from
 * their defaults, that getByKey maps a key to its constant and returns null for an unknown key,
 * and that setValue updates the parsed value and notifies the observers added to the constant.
 */
package com.welmerix.rubix.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RubixPropertiesTest {

	@Test
	public void valueComesFromRubixPropertiesOverTheDefault() {
		// the constant's default is localhost; the file points at this machine
		assertEquals("127.0.0.1", RubixProperties.PSHost.getValue());
		assertEquals(RubixProperties.CachePersistToDisk, RubixProperties.getByKey("cache.persistToDisk"));
		assertNull(RubixProperties.getByKey("no.such.key"));
	}

	@Test
	public void setValueChangesTheSettingAndTellsItsObservers() {
		// The constant is shared across the JVM, so the finally block puts the old value back for
		// later tests.
		RubixProperties property = RubixProperties.getByKey("max.length");
		String old = property.getValue();
		final AtomicInteger told = new AtomicInteger();
		property.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				told.incrementAndGet();
			}
		});
		try {
			property.setValue("42");
			assertEquals(42, property.getIntValue());
			// A single setValue produced exactly one update call on the observer that was added.
			assertEquals(1, told.get());
		} finally {
			property.setValue(old);
		}
	}
}
