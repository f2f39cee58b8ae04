/*
 * Fetches the available report templates from the report/templates path and returns them in the
 * response without touching the database. The stream overload parses the body as a JSON list of
 * VOReportTemplate, wraps each in a ReportTemplate in the order received and stores the list with
 * setTemplates. The database overload and afterCommitSuccess are both empty.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.entities.ReportTemplate;
import com.tordera.diabetesconnect.android.communication.vo.VOReportTemplate;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GetReportTemplatesLogic extends AbstractGetLogic<GetReportTemplatesResponse> {

    public GetReportTemplatesLogic(Context context) {
        super(context);
    }

    @Override
    protected GetReportTemplatesResponse createResponseObject() {
        return new GetReportTemplatesResponse();
    }

    @Override
    protected String getUrl() {
        final Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("report");
        builder.appendPath("templates");
        appendDeviceId(builder);
        return builder.build().toString();
    }

    @Override
    protected void processResponse(final InputStream inputStream, final SQLiteDatabase db) {
    }

    @Override
    protected void processResponse(final InputStream inputStream) throws Exception {
        final List<VOReportTemplate> templateVOs = streamToObjectList(inputStream,
                VOReportTemplate.class);

        final List<ReportTemplate> templates = new ArrayList<ReportTemplate>();
        // One ReportTemplate per parsed entry, kept in server order.
        for (final VOReportTemplate templateVO : templateVOs) {
            final ReportTemplate template = new ReportTemplate(templateVO);
            templates.add(template);
        }
        res.setTemplates(templates);
    }

    @Override
    protected void afterCommitSuccess() throws Exception {
    }

}
