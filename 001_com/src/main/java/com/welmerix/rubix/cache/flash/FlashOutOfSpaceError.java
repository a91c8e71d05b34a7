/*
 * Error thrown when flash lacks enough free space for a request.
 */
package com.welmerix.rubix.cache.flash;

@SuppressWarnings("serial")
public class FlashOutOfSpaceError extends OutOfMemoryError {
    
	public FlashOutOfSpaceError(String message) {
		super(message);
    }
}
