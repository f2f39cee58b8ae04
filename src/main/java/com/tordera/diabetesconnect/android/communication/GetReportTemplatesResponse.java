/*
 * Response that holds the report templates the server returns, each wrapped as a ReportTemplate.
 * The list is null until setTemplates is called.
 */
package com.tordera.diabetesconnect.android.communication;

import java.util.List;

import com.tordera.diabetesconnect.android.communication.entities.ReportTemplate;

/**
 * The report templates the server offers.
 */
public class GetReportTemplatesResponse extends AbstractResponse {

	private List<ReportTemplate> templates;

	public List<ReportTemplate> getTemplates() {
		return templates;
	}

	public void setTemplates(List<ReportTemplate> templates) {
		this.templates = templates;
	}
}
