/*
 * Supplies proxy settings from ApplicationConfigurator to the inherited Azure Key Vault provider,
 * registered as a Spring service.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;

import org.springframework.stereotype.Service;

@Service
public class DSSAzureKeyVaultVaultProvider extends AzureKeyVaultVaultProvider {
    @Override
    public ProxySettings getProxySettings() {
        return ApplicationConfigurator.getProxySettings();
    }
}
