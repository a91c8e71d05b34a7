/*
 * Commons Pool factory that creates heap ByteBuffers of the size given at construction; validation
 * always succeeds, and activate, passivate and destroy do nothing.
 */
package com.welmerix.rubix.util;

import java.nio.ByteBuffer;

import org.apache.commons.pool.PoolableObjectFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ByteBufferPoolObjectFactory implements PoolableObjectFactory {

	public static Logger logger = LoggerFactory.getLogger(Utility.class);
	int bufferSize;

	public ByteBufferPoolObjectFactory(int capacity) {
		bufferSize = capacity;
	}

	public boolean validateObject(Object obj) {
		return true;
	}

	public void passivateObject(Object obj) {
		return;
	}

	public Object makeObject() {
		ByteBuffer b = ByteBuffer.allocate(bufferSize);
		// Marks position 0 so reset() on the new buffer returns to its start.
		b.mark();
		return b;
	}

	public void destroyObject(Object obj) {
		return;
	}

	public void activateObject(Object obj) {
		return;
	}

}
