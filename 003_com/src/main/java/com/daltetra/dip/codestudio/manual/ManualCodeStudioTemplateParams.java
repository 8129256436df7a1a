/*
 * Holds the user-set fields of a manual code studio template, read by ManualCodeStudioMeta: build
 * inputs, the Kubernetes YAML and head object settings, exposed port with proxy and readiness
 * settings, and file sync zones.
 */
package com.daltetra.dip.codestudio.manual;

import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.template.CodeStudioTemplateParams;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.google.common.collect.Lists;

import java.util.List;

public class ManualCodeStudioTemplateParams extends CodeStudioTemplateParams {
    public String dockerfile;
    /**
     * Key is the source path, expanded with template variables; value is the destination under the
     * build directory, where a trailing "/" means a directory.
     */
    public List<SimpleKeyValue> resources = Lists.newArrayList();
    
    public String yaml;
    public String headObjectName;
    public String headObjectType = "deployment";
    public List<String> selector = Lists.newArrayList();
    public int exposedPort;
    public String proxiedUrlSuffix;
    public String proxyPrefixHeaderName;
    public String readinessProbeUrl;
    public List<SimpleKeyValue> readinessProbeHeaders = Lists.newArrayList();
    public String entrypoint;
    public List<CodeStudioMeta.SyncZoneInstance> syncedZones = Lists.newArrayList();
    public List<String> excludedFromSync = Lists.newArrayList();
    
    public String fileAdjustmentScript;

    @Override
    public List<CodeStudioMeta.SyncZoneInstance> getSyncedZones() {
        return syncedZones;
    }
}
