/*
 * An immutable value holder that the policy service returns from each operation. It carries a
 * success flag, an optional cause, a message and an optional response object such as a
 * ScheduledFuture.
 */
package com.welmerix.rubix.adaptive.impl;

import com.welmerix.rubix.adaptive.IResult;

public class Result implements IResult {

    private boolean status;
    private Throwable exception;
    private String message;
    private Object responseObject;

    /**
     * The exception and response object are null on most paths, and the message can be null when a
     * caught throwable has none.
     */
    public Result(boolean status, Throwable exception, String message, Object responseObject) {
        this.status = status;
        this.exception = exception;
        this.message = message;
        this.responseObject = responseObject;
    }
    
    @Override
    public boolean getStatus() {
        return status;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    @Override
    public String getResponseMessage() {
        return message;
    }

    @Override
    public Object getResponseObject() {
        return responseObject;
    }

}
