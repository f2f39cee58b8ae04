package com.tordera.diabetesconnect.android.communication;

/**
 * The downloaded report: the path of the local file and its MIME type.
 */
public class GetReportResponse extends AbstractResponse {

	private String reportPath;
	private String contentType;

	public String getReportPath() {
		return reportPath;
	}

	public void setReportPath(String reportPath) {
		this.reportPath = reportPath;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
