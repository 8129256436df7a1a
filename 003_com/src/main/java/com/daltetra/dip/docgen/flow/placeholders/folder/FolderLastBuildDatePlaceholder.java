/*
 * Shows when a managed folder was last built, looked up in the jobs database by a taggable object
 * reference to the folder. A folder with no recorded build gives No build recorded, and a database
 * failure becomes a PlaceholderExpectedException that names the folder's display name.
 */
package com.daltetra.dip.docgen.flow.placeholders.folder;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsService;

import java.sql.SQLException;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class FolderLastBuildDatePlaceholder implements FlowPlaceholder.TextPlaceholder<ManagedFolder> {

    @Autowired
    private ReadWriteJobsInternalDB jobsDBService;

    public FolderLastBuildDatePlaceholder() {
        // Fills the jobs database field before resolve can query it.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Class<ManagedFolder> getInputType() {
        return ManagedFolder.class;
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, ManagedFolder folder) throws PlaceholderExpectedException {
        try {
            // Folders are keyed by a TaggableObjectRef built from the folder itself, not by
            // project key and name as datasets are, and the lookup returns an ObjectBuild record.
            ReadOnlyJobsInternalDB.ObjectBuild lastBuild = jobsDBService.getLatestBuildForObject(new TaggableObjectsService.TaggableObjectRef(folder));
            if (lastBuild == null) {
                return new PlaceholderOutput.Text("No build recorded");
            }
            // buildEndTime is passed to Date(long) and so is read as milliseconds since the epoch.
            return PlaceholderOutputFactory.makeDate(new Date(lastBuild.buildEndTime));
        } catch (SQLException e) {
            throw PlaceholderExpectedException.createWithLog("Error while trying to read last build time for managed folder " + folder.getDisplayName(), e);
        }
    }
}
