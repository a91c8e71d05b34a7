/*
 * Both lookups return null for every argument, so no id or name is ever resolved.
 */
package com.welmerix.rubix.configuration;

/*
 * For now its dummy
 */
public class PSDimensionDataSource implements IDimensionDataSource<Integer, String> {

	@Override
	public Integer getId(String name) {
		return null;
	}

	@Override
	public String getName(Integer id) {
		return null;
	}
}
