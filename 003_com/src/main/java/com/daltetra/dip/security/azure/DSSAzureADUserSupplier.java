/*
 * Supplies Azure AD users using settings taken from the global general settings. The constructor
 * Spring autowires reads the Azure AD and proxy settings once, then subscribes to the
 * general-settings-changed topic. On each event it re-reads both from the DAO and calls
 * onRefreshSettings. The second constructor takes explicit Azure AD settings, borrows only the
 * proxy settings and does not subscribe.
 */
package com.daltetra.dip.security.azure;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSAzureADUserSupplier extends AzureADUserSupplier {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    private ProxySettings proxySettings;

    @Autowired
    public DSSAzureADUserSupplier(GeneralSettingsDAO generalSettingsDao, PubSubService pubSubService, PasswordEncryptionService symetricCryptoService) {
        super(symetricCryptoService);
        GeneralSettingsDAO.GeneralSettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        this.azureADSettings = settings.azureADSettings;
        this.proxySettings = settings.proxySettings;

        final String PUBSUB_TOPIC = "general-settings-changed";
        // Both fields are replaced before onRefreshSettings runs, so the refresh sees the new
        // pair. If the DAO read throws IOException, the previous settings stay and only an error
        // is logged.
        pubSubService.subscribe(PUBSUB_TOPIC, evt -> {
            try {
                GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDao.getUnsafeAutoTXN();

                this.azureADSettings = generalSettings.azureADSettings;
                this.proxySettings = generalSettings.proxySettings;
                onRefreshSettings();
            } catch (IOException e) {
                logger.error("Could not reload modified general settings", e);
            }
        });
    }

    /**
     * This constructor does not subscribe, so these settings stay fixed for the object's lifetime.
     */
    public DSSAzureADUserSupplier(PasswordEncryptionService symetricCryptoService, AzureADSettings azureADSettings){
        super(symetricCryptoService);
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        this.azureADSettings = azureADSettings;
        this.proxySettings = generalSettings.proxySettings;
    }

    public ProxySettings getProxySetting(){
        // When useGlobalProxy is false, a new default ProxySettings is returned instead of null.
        return azureADSettings.useGlobalProxy ? proxySettings : new ProxySettings();
    }

}
