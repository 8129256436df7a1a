/*
 * Feeds the inherited SSO user supplier with the SSO settings from the application's FM settings,
 * reading them at construction and swapping them in again on each general-settings-changed event.
 */
package com.daltetra.fm.server.security.auth;

import com.daltetra.dip.security.sso.SSOUserSupplier;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.fm.server.FMApp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMSSOUserSupplier extends SSOUserSupplier {

  @Autowired
  public FMSSOUserSupplier(PubSubService pubSubService){
    this.ssoSettings = FMApp.getFMSettingsUnsafe().ssoSettings;
    pubSubService.subscribe("general-settings-changed", evt -> ssoSettings = FMApp.getFMSettingsUnsafe().ssoSettings);
  }

}
