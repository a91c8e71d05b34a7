/*
 * Cached Hibernate entity recording, per search table, the time range already loaded;
 * SearchDataForcedLoader reads a row by the table class's simple name and compares START_TIME and
 * END_TIME with the request.
 */
package com.welmerix.rubix.search;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
public class SearchDataTime {

	public String TABLE_NAME;
	public Integer START_TIME;
	public Integer END_TIME;
	
	@Id
	public String getTABLE_NAME() {
		return TABLE_NAME;
	}
	public void setTABLE_NAME(String tABLE_NAME) {
		TABLE_NAME = tABLE_NAME;
	}
	public Integer getSTART_TIME() {
		return START_TIME;
	}
	public void setSTART_TIME(Integer sTART_TIME) {
		START_TIME = sTART_TIME;
	}
	public Integer getEND_TIME() {
		return END_TIME;
	}
	public void setEND_TIME(Integer eND_TIME) {
		END_TIME = eND_TIME;
	}
}
