/*
 * Holds a list of T that starts empty rather than null, plus a currentSync value that stays null
 * until it is set.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import java.util.ArrayList;
import java.util.List;

public class GenericVOGetListResponse<T> {
	private Long currentSync;
	protected List<T> list = new ArrayList<>();

	public Long getCurrentSync() {
		return currentSync;
	}

	public void setCurrentSync(Long currentSync) {
		this.currentSync = currentSync;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}
}
