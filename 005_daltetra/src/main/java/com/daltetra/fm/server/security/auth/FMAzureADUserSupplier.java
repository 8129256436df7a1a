/*
 * Supplies Azure AD users, taking the Azure AD and proxy settings from the application's FM
 * settings. The injected constructor reads both settings from the current FM settings and re-reads
 * them on every general-settings-changed event, then calls onRefreshSettings. The second
 * constructor takes explicit Azure AD settings and does not subscribe, so its proxy settings stay
 * as they were read at construction.
 */
package com.daltetra.fm.server.security.auth;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.azure.AzureADUserSupplier;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMAzureADUserSupplier extends AzureADUserSupplier {

  private ProxySettings proxySettings;

  @Autowired
  public FMAzureADUserSupplier(PasswordEncryptionService passwordEncryptionService, PubSubService pubSubService){
    super(passwordEncryptionService);
    FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
    this.azureADSettings = fmSettings.azureADSettings;
    this.proxySettings = fmSettings.proxySettings;
    // Both fields are replaced before onRefreshSettings runs, so the refresh sees the new Azure AD
    // and proxy settings together.
    pubSubService.subscribe("general-settings-changed", evt -> {
      FMSettings settings = FMApp.getFMSettingsUnsafe();
      azureADSettings = settings.azureADSettings;
      proxySettings = settings.proxySettings;
      onRefreshSettings();
    });
  }

  public FMAzureADUserSupplier(PasswordEncryptionService passwordEncryptionService, AzureADSettings azureADSettings) {
    super(passwordEncryptionService);
    FMSettings fmSettings = FMApp.getFMSettingsUnsafe();
    this.azureADSettings = azureADSettings;
    this.proxySettings = fmSettings.proxySettings;
  }

  @Override
  public ProxySettings getProxySetting() {
    return proxySettings;
  }
}
