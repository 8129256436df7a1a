/*
 * Shows when a dataset was last built, read from the jobs database by project key and dataset
 * name. A dataset with no recorded build gives the text No build recorded, and a database failure
 * becomes a PlaceholderExpectedException.
 */
package com.daltetra.dip.docgen.flow.placeholders.dataset.status;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;

import java.sql.SQLException;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class LastBuildPlaceholder implements FlowPlaceholder.TextPlaceholder<SerializedDataset> {

    @Autowired
    private ReadWriteJobsInternalDB jobsDBService;

    public LastBuildPlaceholder() {
        // Fills the jobs database field, which resolve needs before its first query.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Class<SerializedDataset> getInputType() {
        return SerializedDataset.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, SerializedDataset dataset) throws PlaceholderExpectedException {
        try {
            ReadOnlyJobsInternalDB.DatasetBuild lastBuild = jobsDBService.getLatestBuildForDataset(dataset.getProjectKey(), dataset.name);
            // A null lookup result is treated as the dataset having no build, rather than as an
            // error.
            if (lastBuild == null) {
                return new PlaceholderOutput.Text("No build recorded");
            }
            // buildEndTime is passed to Date(long), so it is read as milliseconds since the epoch;
            // turning it into text is left to PlaceholderOutputFactory.makeDate.
            return PlaceholderOutputFactory.makeDate(new Date(lastBuild.buildEndTime));
        } catch (SQLException e) {
            throw PlaceholderExpectedException.createWithLog("Error while trying to read last build time for dataset " + dataset.getFullName(), e);
        }
    }
}
