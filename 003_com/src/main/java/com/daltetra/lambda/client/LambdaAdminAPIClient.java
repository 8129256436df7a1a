/*
 * Wraps the lambda server's admin HTTP API in typed Java calls. Each method builds a relative
 * path, adds an optional body, and hands both to a request helper inherited from
 * APIKeyAuthAPIClient, which holds the base URI, API key and timeouts given to the constructor.
 * Per-service calls build their paths through serviceURL, while audit settings, activity
 * monitoring settings and metrics use fixed paths. Calls that pass Void.class as the expected type
 * return nothing to the caller.
 */
package com.daltetra.lambda.client;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.HttpMultipartMode;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.FileBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.StringBody;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.model.serverconfig.ServiceSummaryState;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class LambdaAdminAPIClient extends APIKeyAuthAPIClient {

    /**
     * Passes every connection setting unchanged to the parent; this class declares no fields of
     * its own.
     */
    public LambdaAdminAPIClient(String baseURI, String apiKey, boolean trustAllSSLCertificates, ProxySettings proxySettings, int connectionTimeOut, int socketTimeOut) {
        super(baseURI, apiKey, trustAllSSLCertificates, proxySettings, connectionTimeOut, socketTimeOut);
    }

    @Override
    protected String getPossibleBadInfraHint() {
        // Appends the inherited baseURI to the hint text, so a message built from it names the
        // server that was contacted.
        return ", please check URL of infra (" + baseURI + ") or server version";
    }

    public List<ServiceSummaryState> listServices() throws IOException {
        // The server answers with a bare JSON array. It is written back to text and parsed again
        // with a TypeToken, because a plain Class argument cannot describe the generic
        // List<ServiceSummaryState>.
        JsonArray ret = get("admin/api/services", JsonArray.class);
        return JSON.parse(JSON.json(ret), new TypeToken<List<ServiceSummaryState>>(){});
    }

    public JsonObject isAlive(boolean checkAdmin) throws IOException {
        // The query string is added only when checkAdmin is true; otherwise the bare "isAlive"
        // path is requested.
        return get("isAlive" + (checkAdmin ? "?checkAdmin=true" : ""), JsonObject.class);
    }

    public void createService(String serviceId, boolean ignoreIfExists) throws IOException {
        // ignoreIfExists only adds a query flag to the collection URL. The body carries just the
        // id, for example {"serviceId":"svc"}.
        String url = "admin/api/services" + (ignoreIfExists ? "?ignoreIfExists=true" : "");
        JsonObject so = JF.obj().with("serviceId", serviceId).get();
        postObject(url, Void.class, so);
    }

    public void deleteService(String serviceId) throws IOException {
        // serviceId is joined into the path here without any change.
        delete("admin/api/services/" + serviceId, Void.class);
    }

    public void importGenerationFromFile(String serviceId, File packageFile) throws IOException {
        FileBody fileBody = new FileBody(packageFile, ContentType.DEFAULT_BINARY);
        MultipartEntityBuilder multiPartHelper = MultipartEntityBuilder.create();

        // The form holds two parts: the package as a binary part named "file" and the id as a text
        // part named "serviceId". The id also appears in the target URL.
        multiPartHelper.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multiPartHelper.addPart("file", fileBody);
        multiPartHelper.addPart("serviceId", new StringBody(serviceId, ContentType.MULTIPART_FORM_DATA));

        HttpEntity entity = multiPartHelper.build();

        // postAnyToJSON takes an already built HttpEntity rather than an object to serialize,
        // which is what lets the multipart body be sent.
        postAnyToJSON(serviceURL(serviceId, "generations/actions/importFromStream"), Void.class, entity);
    }

    public List<LambdaServiceGenTag.WithStatus> listGenerations(String serviceId) throws IOException {
        // The response is an object, and only its "generations" member is converted, using the
        // same write-then-parse round trip as listServices.
        JsonObject obj = getForm(serviceURL(serviceId, "generations"), JsonObject.class);
        return JSON.parse(JSON.json(obj.get("generations")), new TypeToken<List<LambdaServiceGenTag.WithStatus>>(){});
    }

    public GenerationsMapping getCurrentMapping(String serviceId) throws IOException {
        return getForm(serviceURL(serviceId, "mapping"), GenerationsMapping.class);
    }

    public void switchToNewest(String serviceId) throws IOException {
        // Action endpoints take an empty JSON object as the body. The suffix's leading slash means
        // serviceURL adds no second one.
        postObject(serviceURL(serviceId, "/actions/switchToNewest"), Void.class, new JsonObject());
    }
    
    public void setGenerationsMapping(String serviceId, GenerationsMapping mapping) throws IOException {
        postObject(serviceURL(serviceId, "/actions/setMapping"), Void.class, mapping);
    }
    
    public void resetEndpointsSettings(String serviceId) throws IOException {
        postObject(serviceURL(serviceId, "/actions/reset-endpoints-settings"), Void.class, new JsonObject());
    }
    
    public void setEndpointSettings(String serviceId, String endpointId, EndpointServerSideConfig config) throws IOException {
        postObject(serviceURL(serviceId, "/endpoints/" + endpointId + "/settings"), Void.class, config);
    }
    
    public LambdaServerConfig.AuditLog getAuditLogSettings() throws IOException {
        return get("admin/api/audit-settings", LambdaServerConfig.AuditLog.class);
    }
    
    public void setAuditLogSettings(LambdaServerConfig.AuditLog al) throws IOException {
        postObject("admin/api/audit-settings", Void.class, al);
    }
    
    public void setActivityMonitoringSettings(ActivityMonitoringSettings settings) throws IOException {
        postObject("admin/api/activity-monitoring-settings", Void.class, settings);
    }

    public void disableService(String serviceId) throws IOException {
        postObject(serviceURL(serviceId, "/actions/disable"), Void.class, new JsonObject());
    }

    public void enableService(String serviceId) throws IOException {
        postObject(serviceURL(serviceId, "/actions/enable"), Void.class, new JsonObject());
    }

    public void setServiceNotAlive(String serviceId) throws IOException {
        postObject(serviceURL(serviceId, "/actions/setNotAlive"), Void.class, new JsonObject());
    }

    public void setServiceAlive(String serviceId) throws IOException {
        postObject(serviceURL(serviceId, "/actions/setAlive"), Void.class, new JsonObject());
    }

    public String getActivityMetrics() throws IOException {
        // Unlike the other paths, these two start with a slash and go through a helper that
        // returns the response as a string.
        return postFormToStringV("/admin/api/activity-metrics");
    }

    public String getSystemMetrics() throws IOException {
        return postFormToStringV("/admin/api/system-metrics");
    }

    private String serviceURL(String serviceId, String suffix) {
        // Adds a separator only when the suffix lacks one. For example, ("svc", "mapping") gives
        // "admin/api/services/svc/mapping" and ("svc", "/actions/enable") gives
        // "admin/api/services/svc/actions/enable".
        return "admin/api/services/" + serviceId + (suffix.startsWith("/") ? "" : "/") + suffix;
    }
}
