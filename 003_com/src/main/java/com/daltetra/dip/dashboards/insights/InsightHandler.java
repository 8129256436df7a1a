/*
 * Defines the contract for an insight type's handler: subclasses store and return a serialized
 * payload string, list the object permissions they require, and check whether a caller may save an
 * insight. RequiredPermission pairs an object reference, built from a taggable type and smart
 * name, with a reader authorization mode.
 */
package com.daltetra.dip.dashboards.insights;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;

import java.io.IOException;
import java.util.List;

public abstract class InsightHandler {

    public static class RequiredPermission {
        public SmartObjectRef objectRef;
        public SerializedProject.ReaderAuthorization.Mode mode;

        public RequiredPermission(SmartObjectRef objectRef, SerializedProject.ReaderAuthorization.Mode mode) {
            this.objectRef = objectRef;
            this.mode = mode;
        }

        /**
         * Shorthand factories: read and run build the same reference and differ only in the mode
         * requested.
         */
        public static RequiredPermission read(ITaggingService.TaggableType objectType, String objectSmartName) {
            return new RequiredPermission(SmartObjectRef.fromSmartName(objectType, objectSmartName), SerializedProject.ReaderAuthorization.Mode.READ);
        }

        public static RequiredPermission run(ITaggingService.TaggableType objectType, String objectSmartName) {
            return new RequiredPermission(SmartObjectRef.fromSmartName(objectType, objectSmartName), SerializedProject.ReaderAuthorization.Mode.RUN);
        }
    }

    /**
     * The DAO is passed in per call rather than held as a field.
     */
    abstract public void savePayload(String payload, InsightsDAO dao) throws IOException;
    abstract public String getPayload() throws IOException;

    abstract public List<RequiredPermission> getRequiredPermissions();
    abstract public void checkSavePermissions(AuthCtx authCtx, Insight insight) throws UnauthorizedException;

    /**
     * Not abstract, so subclasses override it only when they have work to do.
     */
    public void beforeDelete() throws IOException {
        // base implementation does nothing
    }
}
