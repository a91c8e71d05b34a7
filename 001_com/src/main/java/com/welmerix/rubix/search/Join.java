/*
 * Two ways, AND and OR, that search criteria can be joined.
 */
package com.welmerix.rubix.search;

public enum Join {
	AND, OR;
}
