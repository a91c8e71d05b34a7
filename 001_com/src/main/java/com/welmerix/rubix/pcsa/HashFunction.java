/*
 * Declares a single operation that maps one long hash value to another.
 */
package com.welmerix.rubix.pcsa;

interface HashFunction {

	long hashFunc(long hashCode);

}
