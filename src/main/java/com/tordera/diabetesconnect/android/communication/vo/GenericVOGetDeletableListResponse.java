package com.tordera.diabetesconnect.android.communication.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * List response that also carries the IDs of deleted entities.
 */
public class GenericVOGetDeletableListResponse<T> extends GenericVOGetListResponse<T> {

	/**
	 * List of IDs of deleted entities.
	 */
	protected List<Long> listDeleted = new ArrayList<>();

	/**
	 * Read together with the inherited list so that removals are applied as well as updates.
	 */
	public List<Long> getListDeleted() {
		return listDeleted;
	}

	public void setListDeleted(List<Long> listDeleted) {
		this.listDeleted = listDeleted;
	}

}
