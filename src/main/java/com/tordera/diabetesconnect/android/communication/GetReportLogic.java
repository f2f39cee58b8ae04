/*
 * Downloads one generated report and saves it as a file on external storage. getUrl asks for the
 * report of mTemplateId and adds the von and bis bounds in epoch milliseconds only when both dates
 * are set. The database overload of processResponse does nothing. The stream overload takes the
 * file name from Content-Disposition and the MIME type from Content-Type, copies the body into a
 * folder under the public Downloads directory and records the absolute path and type in the
 * response.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;

public class GetReportLogic extends AbstractGetLogic<GetReportResponse> {

    /**
     * Takes the name after "attachment;" with surrounding quotes dropped, e.g. attachment;
     * filename="report.pdf" gives report.pdf.
     */
    private static final Pattern PATTERN_CONTENT_DISPOSITION = Pattern
            .compile("attachment;\\s*filename\\s*=\\s*\"*([^\"]*)\"*");

    /**
     * Keeps the part before the first semicolon, e.g. application/pdf; charset=UTF-8 gives
     * application/pdf. A value with no semicolon is kept whole.
     */
    private static final Pattern PATTERN_CONTENT_TYPE = Pattern
            .compile("([^\";]+)(;\\s*.*)?");

    /**
     * Request inputs set through the setters before the URL is built; an unset template id is sent
     * as 0.
     */
    private long mTemplateId;
    private Date mFromDate;
    private Date mToDate;

    protected class Params {
        static final String TEMPLATE_ID = "templateId";
        static final String VON = "von";
        static final String BIS = "bis";
    }

    public GetReportLogic(final Context context) {
        super(context);

        // Replaces the inherited socket timeout with 60000 for this request.
        mSocketTimeout = 60000;
    }

    @Override
    protected GetReportResponse createResponseObject() {
        return new GetReportResponse();
    }

    @Override
    protected String getUrl() {
        final Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("report");
        appendDeviceId(builder);
        builder.appendQueryParameter(Params.TEMPLATE_ID, Long.toString(mTemplateId));
        // The dates are sent only as a pair, e.g. from 1000 and to 2000 give von=1000&bis=2000;
        // with only one set, neither is sent.
        if (mFromDate != null && mToDate != null) {
            builder.appendQueryParameter(Params.VON, Long.toString(mFromDate.getTime()));
            builder.appendQueryParameter(Params.BIS, Long.toString(mToDate.getTime()));
        }
        return builder.build().toString();
    }

    /**
     * Empty because this request writes nothing to the database.
     */
    @Override
    protected void processResponse(final InputStream inputStream, final SQLiteDatabase db) {
    }

    @Override
    protected void processResponse(final InputStream inputStream) throws Exception {
        String fileName = null;
        String mimeType = null;
        // Header names are matched exactly, case included; if a header repeats, the last match
        // wins.
        final Header[] headers = res.getHeaders();
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].getName().equals("Content-Disposition")) {
                final Matcher regexMatcher = PATTERN_CONTENT_DISPOSITION.matcher(headers[i]
                        .getValue());
                if (regexMatcher.find()) {
                    fileName = regexMatcher.group(1);
                }
            } else if (headers[i].getName().equals("Content-Type")) {
                final Matcher regexMatcher = PATTERN_CONTENT_TYPE.matcher(headers[i].getValue());
                if (regexMatcher.find()) {
                    mimeType = regexMatcher.group(1);
                }
            }
        }
        // Both values are required; without either, no file is written.
        if (fileName == null || mimeType == null) {
            throw new RuntimeException("Missing HTTP headers");
        }

        try {
            {
                final String path = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        + File.separator + "DiabetesConnect";
                final File dir = new File(path);
                // Creates the folder and any parents if absent; an existing folder is left as is.
                dir.mkdirs();
                // only the last name segment, so the file stays inside the download folder
                final File file = new File(path, new File(fileName).getName());
                // Removes an earlier file of the same name so the new download replaces it.
                if (file.isFile()) {
                    file.delete();
                }
                final OutputStream output = new FileOutputStream(file);
                try {
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    final byte[] buffer = new byte[1024];
                    int read = 0;
                    while ((read = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                } finally {
                    // A failing close is only printed, so an exception from the copy itself is not
                    // replaced by it.
                    try {
                        output.close();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
                // Path and type are recorded only after the whole body has been written.
                res.setReportPath(file.getAbsolutePath());
                res.setContentType(mimeType);
            }
        } finally {
            // The input stream is closed whether or not saving succeeded.
            inputStream.close();
        }
    }

    @Override
    protected void afterCommitSuccess() throws Exception {
    }

    public void setTemplateId(final long templateId) {
        mTemplateId = templateId;
    }

    public void setFromDate(final Date fromDate) {
        mFromDate = fromDate;
    }

    public void setToDate(final Date toDate) {
        mToDate = toDate;
    }
}
