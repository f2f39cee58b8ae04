package com.tordera.diabetesconnect.android.communication.entities;

import com.tordera.diabetesconnect.android.communication.vo.VOReportTemplate;

/**
 * A report template as the export screen lists it: shown by its name.
 */
public class ReportTemplate {

	private final VOReportTemplate vo;

	public ReportTemplate(VOReportTemplate vo) {
		this.vo = vo;
	}

	public Long getServerId() {
		return vo.getServerId();
	}

	public String getBezeichnung() {
		return vo.getBezeichnung();
	}

	@Override
	public String toString() {
		return getBezeichnung();
	}
}
