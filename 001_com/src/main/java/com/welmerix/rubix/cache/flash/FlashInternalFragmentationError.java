/*
 * Error thrown when a request cannot get one contiguous flash chunk.
 */
package com.welmerix.rubix.cache.flash;

@SuppressWarnings("serial")
public class FlashInternalFragmentationError extends OutOfMemoryError {

	public FlashInternalFragmentationError(String message) {
		super(message);
	}
}
