/*
 * InternalError subtype signalling a failed read from flash.
 */
package com.welmerix.rubix.cache.flash;

@SuppressWarnings("serial")
public class FlashReadError extends InternalError {
    
    public FlashReadError(String msg) {
        super(msg);
    }
}
