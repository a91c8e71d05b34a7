package com.welmerix.rubix.rules;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One row of the id/name table behind the relational dimensions: the id a name of a type stands
 * for. Ids are handed out across all types (TimeBasedRuleServiceUtility.generateId).
 */
@Entity
@Table(name = "idnamemap")
public class IdNameMap implements Serializable {

	private static final long serialVersionUID = -2318425026710387115L;

	private int id;
	private String name;
	private NameIdType type;

	@Id
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Column(nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	public NameIdType getType() {
		return type;
	}

	public void setType(NameIdType type) {
		this.type = type;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IdNameMap && ((IdNameMap) obj).id == id;
	}
}
