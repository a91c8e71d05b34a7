package com.welmerix.rubix.rules;

import java.io.Serializable;

/**
 * An id and the name it stands for, as handed to clients.
 */
public class IdNameVO implements Serializable {

	private static final long serialVersionUID = 5861370466023498530L;

	private int id;
	private String name;

	public IdNameVO() {
	}

	public IdNameVO(int id, String name) {
		this.id = id;
		this.name = name;
	}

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

	@Override
	public String toString() {
		return id + ":" + name;
	}
}
