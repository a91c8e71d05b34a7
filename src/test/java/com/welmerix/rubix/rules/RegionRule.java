package com.welmerix.rubix.rules;

import com.welmerix.rubix.core.IRelationalDimension;
import com.welmerix.rubix.core.IUnknownEntity;
import com.welmerix.rubix.query.IDimensionValueTransformer;

import java.util.Collections;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A rule of the tests (the application has no rule services): the delivery point (Pop) that serves a
 * region. Both values are stored as names of IdNameMap; clients give and get their ids. Field access, so
 * that Hibernate's property names are the dimension names the rule service queries by.
 */
@Entity
@Table(name = "rules_test_region_rule")
public class RegionRule extends AbstractRule {

	@Id
	@GeneratedValue
	private int id;
	private int startTime;
	private int endTime;
	private String Region;
	private String Pop;

	public enum Dimension implements IRelationalDimension {

		Region(NameIdType.REGION), Pop(NameIdType.POP);

		private final TableNameIdTransformer converter;

		Dimension(NameIdType type) {
			converter = new TableNameIdTransformer(type, UNKNOWN);
		}

		@Override
		public String getName() {
			return name();
		}

		@Override
		public Class getType() {
			return String.class;
		}

		@Override
		public IDimensionValueTransformer getConverter() {
			return converter;
		}

		@Override
		public Class getNameIdTable() {
			return IdNameMap.class;
		}

		@Override
		public IUnknownEntity getUnknownEntity() {
			return UNKNOWN;
		}
	}

	static final IUnknownEntity UNKNOWN = new IUnknownEntity() {

		@Override
		public String getName() {
			return "Unknown";
		}

		@Override
		public int getId() {
			return -1;
		}
	};

	@Override
	public List<IRelationalDimension> inputDimensions() {
		return Collections.<IRelationalDimension> singletonList(Dimension.Region);
	}

	@Override
	public List<IRelationalDimension> outputDimensions() {
		return Collections.<IRelationalDimension> singletonList(Dimension.Pop);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getStartTime() {
		return startTime;
	}

	@Override
	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	@Override
	public int getEndTime() {
		return endTime;
	}

	@Override
	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public String getRegion() {
		return Region;
	}

	public void setRegion(String region) {
		Region = region;
	}

	public String getPop() {
		return Pop;
	}

	public void setPop(String pop) {
		Pop = pop;
	}
}
