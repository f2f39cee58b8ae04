/*
 * Receives a shared file as an EXTRA_STREAM URI and moves it into a DiabetesConnect folder under
 * the public Downloads directory. The file gets a PDF name built from the current date and time.
 * It shows a toast with the result and finishes at once, without ever setting a layout. The date
 * uses the locale's date format and the time follows the system's 24- or 12-hour setting. A
 * numeric suffix keeps existing files from being overwritten, and a source inside the app's own
 * data directory is not moved.
 */
package com.tordera.diabetesconnect.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.tordera.diabetesconnect.android.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ShareActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormatTimeOfDay;

		if (android.text.format.DateFormat.is24HourFormat(getApplicationContext()))
			dateFormatTimeOfDay = new SimpleDateFormat("HH:mm");
		else
			dateFormatTimeOfDay = new SimpleDateFormat("hh:mm");

		String formattedTimeOfDay = dateFormatTimeOfDay.format(c.getTime());

		SimpleDateFormat dateFormatTimeOfYear = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(getApplicationContext());
		String formattedTimeOfYear = dateFormatTimeOfYear.format(c.getTime());

		String timeStringToShow = formattedTimeOfYear + "-" + formattedTimeOfDay;
		// Slashes from the locale date format would act as path separators in the file name, so
		// they are turned into dots.
		if (timeStringToShow.contains("/"))
		{
			timeStringToShow = timeStringToShow.replaceAll("/", ".");
		}

		// The path of the shared URI is used directly as a local file path.
		String sourceFilename = ((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM)).getPath();

		String destinationFilename = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).getPath() + File.separatorChar + "DiabetesConnect" + File.separatorChar +
				"DiabetesConnect-" + timeStringToShow + ".pdf";

		// The base name is the name without ".pdf". If "DiabetesConnect-X.pdf" exists, "-1.pdf",
		// then "-2.pdf" and so on are tried until a name is free.
		String baseFilename = destinationFilename.substring(0, destinationFilename.lastIndexOf("."));
		int i = 1;
		while (new File(destinationFilename).exists())
		{
			destinationFilename = baseFilename + "-" + i++ + ".pdf";
		}
		// Creates the DiabetesConnect folder if it is missing; the result is not checked, so a
		// failure here only shows up as a failed rename.
		new File(destinationFilename).getParentFile().mkdirs();
		// The private-storage check runs first and short-circuits, so files from the app's data
		// directory are never renamed. File.renameTo returns false when the move is not possible,
		// for example across file systems, and that leads to the failure toast.
		boolean success = !isInPrivateStorage(new File(sourceFilename)) && new File(sourceFilename).renameTo(new File(destinationFilename));

		if (success)
		{
                                int index = destinationFilename.lastIndexOf(File.separatorChar);
                                String pathToShow = Environment.DIRECTORY_DOWNLOADS
                                                + File.separatorChar
                                                + "DiabetesConnect"
                                                + destinationFilename.substring(index,
                                                                destinationFilename.length());
			
			Toast.makeText(
                                getApplicationContext(),
                                getApplicationContext().getResources().getString(R.string.export_sdcard_succes)+" "
                                                + pathToShow, Toast.LENGTH_LONG)
                                .show();
		}
		else
		{
			Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.export_sdcard_failed), Toast.LENGTH_LONG).show();
		}

		// Finishes on success and on failure alike.
		finish();
	}

	/**
	 * Canonical paths resolve "..", so a path that only reaches the data directory through such
	 * steps still matches. The trailing separator keeps a sibling folder whose name starts with
	 * the data directory's name from matching. An IOException counts as private, which blocks the
	 * move.
	 */
	private boolean isInPrivateStorage(File file)
	{
		try
		{
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dataDir);
		}
		catch (IOException e)
		{
			return true;
		}
	}
}
