package com.welmerix.rubix.query.remote.flex;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON forms of the client objects, with the Jackson mapper the REST resources use: a request read
 * from JSON (properties by their bean names; unknown ones are ignored) and responses written as
 * JSON.
 */
public class QueryJsonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

	private QueryJsonUtil() {
	}

	/**
	 * @throws IllegalArgumentException when the text is no JSON form of a QueryRequest
	 */
	public static QueryRequest fromJsonToQueryRequest(String json) {
		try {
			return MAPPER.readValue(json, QueryRequest.class);
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid query request " + json, e);
		}
	}

	public static String aggregateResponseToJson(AggregateResponse response) {
		return toJson(response);
	}

	public static String timeseriesResponseToJson(TimeseriesResponse response) {
		return toJson(response);
	}

	private static String toJson(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}
}
