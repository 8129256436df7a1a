/*
 * Holds the fields shared by every monitored project deployment and reads one from a JSON file.
 * The PolyJSON mapping picks MonitoredProjectDeployment or MonitoredMultiNodeProjectDeployment
 * from the "type" value, with AUTOMATION_NODE named as the default type. The three status fields
 * start as NO_STATUS, and each subclass's computeUMStatuses sets them.
 */
package com.daltetra.dip.unifiedmonitoring.project;

import com.daltetra.dip.unifiedmonitoring.AbstractMonitoredThing;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringStatus;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@PolyJSON(defaultType = "AUTOMATION_NODE", //
        value = {@Mapping(type = "AUTOMATION_NODE", value = MonitoredProjectDeployment.class),
                 @Mapping(type = "MULTI_AUTOMATION_NODE", value = MonitoredMultiNodeProjectDeployment.class),
        })
@UIModel
public abstract class AbstractMonitoredProjectDeployment extends AbstractMonitoredThing {

    // The JSON layer reads this value to choose which subclass to build, so it must match one of
    // the mapped types.
    public @NonNull String type; // polymorphic json guidance (dynamic dispatch)

    public String bundleName;
    public String deployedProjectKey;
    public String publishedProjectKey;

    public @Nullable String deployedProjectName;

    public @Nullable String publishedProjectName;

    public boolean disabledInfra;

    public @NonNull UnifiedMonitoringStatus umProjectModelStatus = UnifiedMonitoringStatus.NO_STATUS;
    public @NonNull UnifiedMonitoringStatus umProjectExecutionStatus = UnifiedMonitoringStatus.NO_STATUS;
    public @NonNull UnifiedMonitoringStatus umDataQualityStatus = UnifiedMonitoringStatus.NO_STATUS;

    public static AbstractMonitoredProjectDeployment readMonitoredProjectDeployment(File deploymentFile, String deploymentId) throws IOException {
        // The cast holds because the polymorphic mapping builds one of the two subclasses.
        AbstractMonitoredProjectDeployment ret = (AbstractMonitoredProjectDeployment) JSON.parseFile(deploymentFile, AbstractMonitoredProjectDeployment.class);
        // Set after parsing, so any deploymentId stored in the file is replaced by the caller's
        // value.
        ret.deploymentId = deploymentId;
        return ret;
    }
}
