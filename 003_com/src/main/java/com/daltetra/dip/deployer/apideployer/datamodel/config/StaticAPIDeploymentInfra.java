/*
 * Holds the settings of an API deployment infrastructure made of API nodes listed by hand, each
 * with a URL, an external URL, an admin API key and a metrics prefix. It also carries default node
 * logging, health and rolling-update settings. getInfraManager hands both this object and the
 * logger to an ApiNodeStaticInfraManager. encryptFields runs the inherited encryption first, then
 * encrypts each listed node's admin key.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfraManager;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeStaticInfraManager;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class StaticAPIDeploymentInfra extends AbstractAPIDeploymentInfra {

    /**
     * Starts false by Java default and is only read back through shouldTrustAllCertificates.
     */
    private boolean trustAllSSLCertificates;

    private StaticAPIDeploymentInfra() {
    }

    public StaticAPIDeploymentInfra(String infraName, String status, String owner, AbstractDeploymentInfra.GovernCheckPolicy initialGovernCheckPolicy) {
        super(infraName, status, owner, initialGovernCheckPolicy);
    }

    @Override
    public boolean shouldTrustAllCertificates() {
        return trustAllSSLCertificates;
    }

    @Override
    public @NonNull APINodeLogging getNodeLogging() {
        // Always the infra-wide default, since this infra type defines no logging of its own per
        // node.
        return defaultApiNodeLogging;
    }

    @Override
    public InfraType getInfraType() {
        return InfraType.STATIC;
    }

    @Override
    public ApiNodeInfraManager getInfraManager(DKULogger logger) {
        return new ApiNodeStaticInfraManager(this, logger);
    }

    public static class APINodeRef {
        public String url;
        public String externalUrl;
        public String adminAPIKey;
        public String graphitePrefix;

        public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
            // The key is replaced by whatever the service returns, so a key that is already
            // encrypted goes through the same call.
            adminAPIKey = passwordEncryptionService.ensureEncryptedWithConfigKey(adminAPIKey);
        }
    }

    public List<APINodeRef> apiNodes = new ArrayList<>();

    public static class StaticAPINodeLogging extends APINodeLogging {
    }

    public StaticAPINodeLogging defaultApiNodeLogging = new StaticAPINodeLogging();

    public static class HealthSettings {
        /**
         * Defaults to 1.
         */
        public int maxFailing = 1;
    }

    public HealthSettings defaultHealthSettings = new HealthSettings();

    public static class RollingUpdateSettings {
        public boolean waitLoadBalancerTimeout;
        /**
         * Defaults to 10000 ms, that is 10 seconds. It is paired with the waitLoadBalancerTimeout
         * flag, which defaults to false.
         */
        public int loadBalancerTimeoutMS = 10000;
    }

    public RollingUpdateSettings defaultRollingUpdateSettings = new RollingUpdateSettings();


    @Override
    public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
        super.encryptFields(passwordEncryptionService);
        // Runs after the parent's encryption, so inherited secrets are handled before the per-node
        // admin keys.
        apiNodes.forEach(apiNode -> apiNode.encryptFields(passwordEncryptionService));
    }
}
