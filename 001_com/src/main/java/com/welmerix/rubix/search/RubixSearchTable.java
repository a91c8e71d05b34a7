package com.welmerix.rubix.search;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The application's search table: the combinations of the generic dimensions SERVICE_ACCOUNT_NAME
 * and DEST_DELIVERY_NODE_ID (the ids the cache keeps) seen in the loaded time range, with their
 * names SERVICE_ACCOUNT and DEST_DELIVERY_NODE. The public
 * fields are named as the generic dimensions, as the search cube matches and fills them; two rows
 * are equal when their dimension values are.
 */
@Entity
@Table(name = "rubix_search_table")
public class RubixSearchTable extends AbstractSearchTable {

	@Id
	@GeneratedValue
	private Integer id;

	public Integer SERVICE_ACCOUNT_NAME;
	public Integer DEST_DELIVERY_NODE_ID;
	public String SERVICE_ACCOUNT;
	public String DEST_DELIVERY_NODE;

	public Integer getSERVICE_ACCOUNT_NAME() {
		return SERVICE_ACCOUNT_NAME;
	}

	public void setSERVICE_ACCOUNT_NAME(Integer sERVICE_ACCOUNT_NAME) {
		SERVICE_ACCOUNT_NAME = sERVICE_ACCOUNT_NAME;
	}

	public Integer getDEST_DELIVERY_NODE_ID() {
		return DEST_DELIVERY_NODE_ID;
	}

	public void setDEST_DELIVERY_NODE_ID(Integer dEST_DELIVERY_NODE_ID) {
		DEST_DELIVERY_NODE_ID = dEST_DELIVERY_NODE_ID;
	}

	public String getSERVICE_ACCOUNT() {
		return SERVICE_ACCOUNT;
	}

	public void setSERVICE_ACCOUNT(String sERVICE_ACCOUNT) {
		SERVICE_ACCOUNT = sERVICE_ACCOUNT;
	}

	public String getDEST_DELIVERY_NODE() {
		return DEST_DELIVERY_NODE;
	}

	public void setDEST_DELIVERY_NODE(String dEST_DELIVERY_NODE) {
		DEST_DELIVERY_NODE = dEST_DELIVERY_NODE;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((DEST_DELIVERY_NODE_ID == null) ? 0 : DEST_DELIVERY_NODE_ID.hashCode());
		result = prime * result + ((SERVICE_ACCOUNT_NAME == null) ? 0 : SERVICE_ACCOUNT_NAME.hashCode());
		result = prime * result + ((DEST_DELIVERY_NODE == null) ? 0 : DEST_DELIVERY_NODE.hashCode());
		result = prime * result + ((SERVICE_ACCOUNT == null) ? 0 : SERVICE_ACCOUNT.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RubixSearchTable other = (RubixSearchTable) obj;
		return (DEST_DELIVERY_NODE_ID == null ? other.DEST_DELIVERY_NODE_ID == null : DEST_DELIVERY_NODE_ID.equals(other.DEST_DELIVERY_NODE_ID))
				&& (SERVICE_ACCOUNT_NAME == null ? other.SERVICE_ACCOUNT_NAME == null : SERVICE_ACCOUNT_NAME.equals(other.SERVICE_ACCOUNT_NAME))
				&& (DEST_DELIVERY_NODE == null ? other.DEST_DELIVERY_NODE == null : DEST_DELIVERY_NODE.equals(other.DEST_DELIVERY_NODE))
				&& (SERVICE_ACCOUNT == null ? other.SERVICE_ACCOUNT == null : SERVICE_ACCOUNT.equals(other.SERVICE_ACCOUNT));
	}

	@Override
	public String toString() {
		return "RubixSearchTable [SERVICE_ACCOUNT_NAME=" + SERVICE_ACCOUNT_NAME + ", DEST_DELIVERY_NODE_ID=" + DEST_DELIVERY_NODE_ID + ", SERVICE_ACCOUNT="
				+ SERVICE_ACCOUNT + ", DEST_DELIVERY_NODE=" + DEST_DELIVERY_NODE + "]";
	}
}
