package com.welmerix.rubix.RubixWebService;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A failed REST request. Jersey sends it as its HTTP answer: the given status with a JSON body
 * holding the error code, the message and, when given, the stack trace.
 */
public class BadRequestException extends WebApplicationException {

	private static final long serialVersionUID = 1L;

	private final String code;

	public BadRequestException(int status, String code, String message, String trace) {
		super(message, buildResponse(status, code, message, trace));
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	private static Response buildResponse(int status, String code, String message, String trace) {
		Map<String, Object> entity = new LinkedHashMap<String, Object>();
		entity.put("status", status);
		entity.put("code", code);
		entity.put("message", message);
		if (trace != null) {
			entity.put("trace", trace);
		}
		return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(entity).build();
	}
}
