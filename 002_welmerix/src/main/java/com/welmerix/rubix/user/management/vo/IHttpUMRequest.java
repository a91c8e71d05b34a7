package com.welmerix.rubix.user.management.vo;

/**
 * Marker interface for all HttpUMRequests 
 * 
 *
 */
public interface IHttpUMRequest {

}
