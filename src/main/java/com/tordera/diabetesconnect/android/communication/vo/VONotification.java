/*
 * Describes one notification received as JSON, with its text, type, time, timezone and recurrence
 * settings, and maps it to a database row through toContentValues. The base columns come from
 * AbstractVOSyncable, and the eight fields declared here are appended under their own column
 * names. Unknown JSON properties are ignored when it is read.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VONotification extends AbstractVOSyncable {
	
	private String notificationText;
	private Integer notificationType;
	/**
	 * Kept as a Long and stored unchanged in the time column; no unit or zone conversion happens
	 * here.
	 */
	private Long notificationTime;
	private String timezone;
	private Integer notificationInterval;
	private Integer intervalWeekday;
	private Integer intervalDayMonth;
	private String notificationUniqueIdentifier;

	/**
	 * Every field is written, null ones as an explicit NULL via putNull, so the result always
	 * carries all eight columns of this class and an update clears any column whose field is
	 * unset.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		if(notificationText!=null)
			cv.put("notification_text", notificationText);
		else
			cv.putNull("notification_text");
		// Column keys are shorter than the field names: notificationType goes to type, and
		// likewise time, interval, weekday and day_of_month drop their prefixes.
		if(notificationType!=null)
			cv.put("type", notificationType);
		else
			cv.putNull("type");
		if(notificationTime!=null)
			cv.put("time", notificationTime);
		else
			cv.putNull("time");
		if(timezone!=null)
			cv.put("timezone", timezone);
		else
			cv.putNull("timezone");
		if(notificationInterval!=null)
			cv.put("interval", notificationInterval);
		else
			cv.putNull("interval");
		if(intervalWeekday!=null)
			cv.put("weekday", intervalWeekday);
		else
			cv.putNull("weekday");
		if(intervalDayMonth!=null)
			cv.put("day_of_month", intervalDayMonth);
		else
			cv.putNull("day_of_month");
		// Unlike the other columns, this one uses the camelCase field name itself as the column
		// key.
		if(notificationUniqueIdentifier!=null)
			cv.put("notificationUniqueIdentifier", notificationUniqueIdentifier);
		else
			cv.putNull("notificationUniqueIdentifier");
		return cv;
	}
	
	public String getNotificationText() {
		return notificationText;
	}

	public void setNotificationText(String notificationText) {
		this.notificationText = notificationText;
	}

	public Integer getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(Integer notificationType) {
		this.notificationType = notificationType;
	}

	public Long getNotificationTime() {
		return notificationTime;
	}

	public void setNotificationTime(Long notificationTime) {
		this.notificationTime = notificationTime;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public Integer getNotificationInterval() {
		return notificationInterval;
	}

	public void setNotificationInterval(Integer notificationInterval) {
		this.notificationInterval = notificationInterval;
	}

	public Integer getIntervalWeekday() {
		return intervalWeekday;
	}

	public void setIntervalWeekday(Integer intervalWeekday) {
		this.intervalWeekday = intervalWeekday;
	}

	public Integer getIntervalDayMonth() {
		return intervalDayMonth;
	}

	public void setIntervalDayMonth(Integer intervalDayMonth) {
		this.intervalDayMonth = intervalDayMonth;
	}

	public String getNotificationUniqueIdentifier() {
		return notificationUniqueIdentifier;
	}

	public void setNotificationUniqueIdentifier(String notificationUniqueIdentifier) {
		this.notificationUniqueIdentifier = notificationUniqueIdentifier;
	}
	
}
