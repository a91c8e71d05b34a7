/*
 * Maps each DataStore constant's ordinal to a fixed case number, HEAP 1, OS 2 and FLASH 3, for
 * switches over DataStore. If a constant is missing at run time, the caught NoSuchFieldError skips
 * it and its slot stays zero.
 */
package com.welmerix.rubix.cache;

class RubixCache$7 {

	static final int[] $SwitchMap$com$welmerix$rubix$cache$DataStore = new int[DataStore.values().length];

	static 
	{
		try	{
			$SwitchMap$com$welmerix$rubix$cache$DataStore[DataStore.HEAP.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {}
		try	{
			$SwitchMap$com$welmerix$rubix$cache$DataStore[DataStore.OS.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {}
		try {
			$SwitchMap$com$welmerix$rubix$cache$DataStore[DataStore.FLASH.ordinal()] = 3;
		} catch(NoSuchFieldError ex) {}
	}
}
