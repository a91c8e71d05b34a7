/*
 * Storage tiers whose toString gives the lowercase name, for example HEAP prints heap.
 */
package com.welmerix.rubix.cache;

public enum DataStore {
	FLASH("flash"), HEAP("heap"), OS("os"), DISK("disk");
	
	private String  name;
	
	DataStore(String name){
		this.name =name;
	}
	
	@Override
	public String toString(){
		return name;
	}

}
