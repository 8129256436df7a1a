/*
 * Describes an infrastructure made of a listed set of API nodes, each reached by URL with an admin
 * API key and a graphite prefix. It also holds the service-level default health, rolling-update
 * and logging settings that StaticDeployment copies unless its override mask says otherwise.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import java.util.ArrayList;
import java.util.List;

public class StaticDeploymentInfra extends AbstractAPIDeploymentInfra {

    private StaticDeploymentInfra() {
    }

    public StaticDeploymentInfra(String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
    }

    @Override
    public APINodeLogging getNodeLogging() {
        return this.defaultApiNodeLogging;
    }

    public static class APINodeRef {
        // Base URL of the API node
        public String url;
        // The API key to use for the admin queries
        public String adminAPIKey;
        // The graphite prefix to use for metrics collection
        public String graphitePrefix;
    }

    public List<APINodeRef> apiNodes = new ArrayList<>();


    /**
     * Adds no fields; the distinct subtype is the type StaticDeployment holds and casts its
     * logging copy to.
     */
    public static class StaticAPINodeLogging extends APINodeLogging {

    }

    public StaticAPINodeLogging defaultApiNodeLogging = new StaticAPINodeLogging();

    public static class HealthSettings {
        public int maxFailing = 1;
    }

    public HealthSettings defaultHealthSettings = new HealthSettings();


    public static class RollingUpdateSettings {
        public boolean waitLoadBalancerTimeout;
        /**
         * Milliseconds, so the default is ten seconds; waitLoadBalancerTimeout defaults to false.
         */
        public int loadBalancerTimeoutMS = 10000;
    }
    public RollingUpdateSettings defaultRollingUpdateSettings = new RollingUpdateSettings();
}
