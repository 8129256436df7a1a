/*
 * Base type shared by the managed and external monitored API endpoints; the PolyJSON mapping picks
 * the concrete subclass from a type value when JSON is parsed. It adds model-status fields to the
 * inherited monitoring state, and each subclass's computeUMStatuses turns modelStatus and
 * modelStatusMessages into umModelStatus.
 */
package com.daltetra.dip.unifiedmonitoring.apiendpoint;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.unifiedmonitoring.AbstractMonitoredThing;
import com.daltetra.dip.unifiedmonitoring.ModelStatus;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringStatus;
import com.daltetra.dip.unifiedmonitoring.externalendpoint.MonitoredExternalApiEndpoint;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
@PolyJSON(value = {
        @Mapping(value = MonitoredExternalApiEndpoint.class, type = MonitoredExternalApiEndpoint.ENDPOINT_TYPE),
        @Mapping(value = MonitoredManagedApiEndpoint.class, type = MonitoredManagedApiEndpoint.ENDPOINT_TYPE)
})
public abstract class AbstractMonitoredApiEndpoint extends AbstractMonitoredThing {

    public @NonNull String type;
    // Not written to the saved file; both subclass readers rebuild it from the file name after
    // parsing.
    @JSON.FileTransient public String endpointName; // The deploymentId is the endpointName for external endpoints

    public @Nullable ModelStatus modelStatus;
    public InfoMessage.@NonNull InfoMessages modelStatusMessages;

    public @NonNull UnifiedMonitoringStatus umModelStatus;

    // Starts with an empty message set so that computeUMStatuses can read anyMessage and
    // maxSeverity without a null check.
    protected AbstractMonitoredApiEndpoint() {
        this.modelStatusMessages = new InfoMessage.InfoMessages();
        this.umModelStatus = UnifiedMonitoringStatus.NO_STATUS;
    }
}
