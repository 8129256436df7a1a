/*
 * Holds the bot fields that the scanner fills in, on top of the base known agent. collectionMethod
 * is not ScanManaged and always starts as DATAVERSE_API, the enum's only value.
 */
package com.daltetra.dip.mira.infras.microsoftcopilotstudio;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.ScanManaged;

public class MicrosoftCopilotStudioKnownAgent extends KnownAgent {
    @ScanManaged public String botId;
    @ScanManaged public String owner;
    @ScanManaged public String status;
    @ScanManaged public String createdOn;
    @ScanManaged public String createdBy;
    @ScanManaged public String modifiedOn;
    @ScanManaged public String modifiedBy;
    public CollectionMethod collectionMethod = CollectionMethod.DATAVERSE_API;

    public enum CollectionMethod {
        DATAVERSE_API
    }
}
