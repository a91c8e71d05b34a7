package com.welmerix.rubix.parameters;

import java.io.Serializable;

/**
 * The named filter a workflow request carries along to the requests derived from it. The requests
 * pass it on as they got it; none of them reads it.
 */
public class Filter implements Serializable {

	private static final long serialVersionUID = 1L;
}
