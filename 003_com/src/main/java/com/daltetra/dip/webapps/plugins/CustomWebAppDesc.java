/*
 * Descriptor for a plugin-supplied web app, parsed from the component's JSON file by
 * CustomWebAppsService.load. That method then overwrites the inherited id with the element type
 * and rejects a blank baseType. Its validate step checks baseType against
 * CustomWebAppMeta.supportedBaseTypes. It also runs the generic parameter checks when params is
 * non-null.
 */
package com.daltetra.dip.webapps.plugins;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.webapps.WebAppTemplate;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class CustomWebAppDesc extends WebAppDesc {
    /**
     * One role the web app can take; during validation, a role whose type is null draws an
     * "Unknown webapp role" warning.
     */
    public static class WebAppRole {
        public ITaggingService.TaggableType type;
        public String contentType;
        public List<PredictionMLTask.PredictionType> predictionTypes;
        public List<MLTask.BackendType> backendTypes;
        public String targetParamsKey;
        public String pathParamsKey;
    }

    public List<WebAppRole> roles = new ArrayList<>();
    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;
    public boolean needFillParams = false;
    public List<ParamDesc> params = new ArrayList<>();
    public boolean hasBackend = false;
    public StandardWebAppMeta.BackendFramework backendFramework = StandardWebAppMeta.BackendFramework.FLASK;
    public boolean useContextualCodeEnv = false;
    public boolean enableJavascriptModules = false;
    public List<WebAppTemplate.JavaScriptLibrary> standardWebAppLibraries;

    public boolean noJSSecurity;

    /**
     * Boxed so that an unset value stays null, which is distinct from an explicit false.
     */
    public Boolean hideWebAppConfig;

    public Boolean backendAPIAccessEnabled;

    public CustomChartDesc chart;

    public boolean canReuse, perUser;
    public List<String> propertiesForReusability = Lists.newArrayList();

    public CustomWebAppDesc(String id, DkuComponentMetadataWithCategory meta) {
        super(id, meta);
    }
}
