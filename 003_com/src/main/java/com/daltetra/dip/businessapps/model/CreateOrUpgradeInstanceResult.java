/*
 * Extends the info message collection with the resulting project key and the app's web app id.
 */
package com.daltetra.dip.businessapps.model;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class CreateOrUpgradeInstanceResult extends InfoMessage.InfoMessages {

    public String projectKey;

    public String businessAppWebAppId;
}
