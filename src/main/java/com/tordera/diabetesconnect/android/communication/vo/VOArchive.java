/*
 * Archive record that Jackson can read while skipping unknown JSON properties, and that
 * toContentValues flattens into database column values. It builds on the values from the parent's
 * toContentValues and adds five archive columns. Each null field is written as an explicit column
 * NULL instead of being left out, so writing these values sets that column to NULL rather than
 * leaving it unchanged.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VOArchive extends AbstractVOSyncable {
	private Long archiveNumber;
	private Long createdDate;
	private Long datePeriodStart;
	private Long datePeriodEnd;
	private Long numberOfEntries;
	/**
	 * toContentValues writes no column for this list, so it lives only on the object.
	 */
	private List<Long> listEntryIds;

	/**
	 * The archive number
	 */
	public Long getArchiveNumber() {
		return this.archiveNumber;
	}

	/**
	 * The archive number
	 */
	public void setArchiveNumber(Long value) {
		this.archiveNumber = value;
	}

	/**
	 * Date of creation
	 */
	public Long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Long date) {
		this.createdDate = date;
	}

	/**
	 * Period start
	 */
	public Long getDatePeriodStart() {
		return datePeriodStart;
	}

	public void setDatePeriodStart(Long datePeriodStart) {
		this.datePeriodStart = datePeriodStart;
	}

	/**
	 * Period end
	 */
	public Long getDatePeriodEnd() {
		return datePeriodEnd;
	}

	public void setDatePeriodEnd(Long datePeriodEnd) {
		this.datePeriodEnd = datePeriodEnd;
	}

	/**
	 * The number of entries of this archive.
	 */
	public Long getNumberOfEntries() {
		return this.numberOfEntries;
	}

	/**
	 * The number of entries of this archive.
	 */
	public void setNumberOfEntries(Long value) {
		this.numberOfEntries = value;
	}

	/**
	 * IDs of entries contained on this archive.
	 */
	public List<Long> getListEntryIds() {
		return listEntryIds;
	}

	/**
	 * IDs of entries contained on this archive.
	 */
	public void setListEntryIds(List<Long> listEntryIds) {
		this.listEntryIds = listEntryIds;
	}

	@Override
	public ContentValues toContentValues() {
		// Starting from the parent's values keeps the inherited columns in the same ContentValues,
		// with the archive columns added on top. For example, an archive with only archiveNumber 7
		// set yields archive_number 7 and NULL for the other four archive columns.
		ContentValues values = super.toContentValues();
		if (archiveNumber != null) {
			values.put("archive_number", archiveNumber);
		} else {
			values.putNull("archive_number");
		}
		if (createdDate != null) {
			values.put("created_date", createdDate);
		} else {
			values.putNull("created_date");
		}
		if (datePeriodStart != null) {
			values.put("date_period_start", datePeriodStart);
		} else {
			values.putNull("date_period_start");
		}
		if (datePeriodEnd != null) {
			values.put("date_period_end", datePeriodEnd);
		} else {
			values.putNull("date_period_end");
		}
		if (numberOfEntries != null) {
			values.put("number_of_entries", numberOfEntries);
		} else {
			values.putNull("number_of_entries");
		}

		return values;
	}
}
