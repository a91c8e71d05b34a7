/*
 * Maps a saved filter to the rubix_filter table with JPA property access. The mapping annotations
 * sit on the getters, so the persistence provider reads and writes state through getters and
 * setters, not the fields. The filter rows, search request and response filters are each stored as
 * one serialized value. The owner is a link to a user row, and a version number guards concurrent
 * updates.
 */
package com.welmerix.rubix.filter;

import com.welmerix.rubix.query.remote.flex.NameValue;
import com.welmerix.rubix.query.remote.flex.ResponseFilter;
import com.welmerix.rubix.search.SearchRequest;
import com.welmerix.rubix.user.management.pojo.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Type;

/**
 * A filter a user saved for a module (a service, app or dashboard): its dimension filter rows,
 * search request and response filters, stored by FilterService. Names are unique per user and
 * module.
 */
@Entity
@Table(name = "rubix_filter")
public class Filter implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String moduleId;
	private UserInfo user;
	private String description;
	private NameValue[][] filterMap;
	private SearchRequest searchRequest;
	private ArrayList<ResponseFilter> responseFilters;
	private int version;

	/**
	 * Assigned by the provider when the entity is first saved; a new object holds the int default
	 * 0 until then.
	 */
	@Id
	@GeneratedValue
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	/**
	 * Many filters may point to one user, joined on this table's username column.
	 */
	@ManyToOne
	@JoinColumn(name = "username")
	public UserInfo getUser() {
		return user;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The Hibernate serializable type writes the whole two-dimensional array as one
	 * Java-serialized value, so changing NameValue's serialized form can leave stored rows
	 * unreadable.
	 */
	@Type(type = "serializable")
	public NameValue[][] getFilterMap() {
		return filterMap;
	}

	public void setFilterMap(NameValue[][] filterMap) {
		this.filterMap = filterMap;
	}

	@Type(type = "serializable")
	public SearchRequest getSearchRequest() {
		return searchRequest;
	}

	public void setSearchRequest(SearchRequest searchRequest) {
		this.searchRequest = searchRequest;
	}

	@Type(type = "serializable")
	public ArrayList<ResponseFilter> getResponseFilters() {
		return responseFilters;
	}

	public void setResponseFilters(ArrayList<ResponseFilter> responseFilters) {
		this.responseFilters = responseFilters;
	}

	/**
	 * Optimistic lock: the provider raises this on each update and rejects an update whose version
	 * no longer matches the stored row.
	 */
	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public String toString() {
		// deepToString prints the contents of the nested rows; the user is left out.
		return "Filter [id=" + id + ", name=" + name + ", moduleId=" + moduleId + ", description=" + description
				+ ", filterMap=" + Arrays.deepToString(filterMap) + ", searchRequest=" + searchRequest
				+ ", responseFilters=" + responseFilters + ", version=" + version + "]";
	}
}
