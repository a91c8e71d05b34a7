/*
 * InternalError subtype signalling a failed write to flash.
 */
package com.welmerix.rubix.cache.flash;

@SuppressWarnings("serial")
public class FlashWriteError extends InternalError {
    
    public FlashWriteError(String msg) {
        super(msg);
    }
}
