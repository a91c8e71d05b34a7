/*
 * Names the modes a query request can run in; requests default to UI.
 */
package com.welmerix.rubix.query;

public enum QueryRequestMode {

	UI,
	SCHEDULER,
	FILLER;
}
