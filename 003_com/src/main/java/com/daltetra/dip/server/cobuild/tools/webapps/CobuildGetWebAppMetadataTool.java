/*
 * Looks up one webapp in the current project by id and reports its name, raw type string, code env
 * selection and a backend configuration whose shape depends on the type. META describes the tool:
 * its name, request class, the CODE category, the READ_CONF project privilege and a
 * licensed-profile check on mayWebapps. buildHandler creates the handler instance. That instance
 * uses webAppsToolService, which @Autowired expects Spring to set, for three things: the activity
 * label in getLifecycleActivities, a tracking event carrying only a hash of the id, and the lookup
 * and mapping in execute.
 */
package com.daltetra.dip.server.cobuild.tools.webapps;

import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.tools.common.WebAppsToolService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.daltetra.dip.webapps.streamlit.StreamlitWebAppMeta;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetWebAppMetadataTool
        extends CobuildTool<
                CobuildGetWebAppMetadataTool.Request,
                CobuildGetWebAppMetadataTool.Result> {

    public static final String TOOL_NAME = "get_web_app_metadata";

    public record Request(
            @NotBlank String webAppId
    ) {}

    /**
     * backendConfig holds StandardBackendConfig for STANDARD webapps and DashBackendConfig for
     * STREAMLIT and DASH webapps.
     */
    public record Result(
            String webAppId, String webAppName, String type, CodeEnvSelection codeEnvSelection,
            BackendConfig backendConfig
    ) {}

    /**
     * Marker type that lets Result carry either backend record without a common field set.
     */
    public interface BackendConfig {}

    /**
     * Only the standard form reports whether the backend is enabled; the other form carries just
     * the auto-start flag.
     */
    public record StandardBackendConfig(boolean enabled, boolean autoStartWithDssInstance) implements BackendConfig {}

    /**
     * execute also uses this record for STREAMLIT webapps, because it reads only their
     * autoStartBackend flag.
     */
    public record DashBackendConfig(boolean autoStartWithDssInstance) implements BackendConfig {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Returns webapp metadata such as its type, whether the back-end is enabled or not (if applicable), the current code env selection etc.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.CODE);
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // Users whose licensed profile has mayWebapps false do not meet this requirement.
            return List.of(profile -> profile.mayWebapps);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetWebAppMetadataTool();
        }
    };

    @Autowired
    private WebAppsToolService webAppsToolService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context,
                                                                        Request request) throws Exception {
        // The pretty name is fetched only to build the activity text and its parameters, not to
        // check that the webapp exists.
        String webAppPrettyName = webAppsToolService.getWebAppPrettyName(context.projectKey(), request.webAppId());
        // The fallback text links to WEB_APP:<projectKey>.<webAppId>, for example
        // WEB_APP:SALES.abc12, and the same values are also passed as the webapp, webappId and
        // projectKey parameters.
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.GET_WEB_APP_METADATA.STARTED",
                        "**Reading** metadata for webapp [%s](WEB_APP:%s.%s)".formatted(
                                webAppPrettyName, context.projectKey(), request.webAppId()
                        ),
                        "webapp", webAppPrettyName,
                        "webappId", request.webAppId(),
                        "projectKey", context.projectKey()
                )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the webapp id goes into the event, under the key "objecth", not the id
        // itself.
        params.addProperty("objecth", CobuildToolUtils.dkuHashCode(request.webAppId()));
        return new CobuildWt1Event("cobuild-webapp-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String projectKey = context.projectKey();
        String id = request.webAppId();
        WebApp webApp = webAppsToolService.getWebApp(projectKey, id);
        // A missing webapp is reported as a validation error that names both the project and the
        // id.
        if (webApp == null) {
            throw new CobuildToolValidationException("No webapp found in project %s for webapp id %s".formatted(projectKey, id));
        }

        Result result;
        // Only STANDARD, STREAMLIT and DASH are mapped; any other type string throws
        // IllegalArgumentException instead of the validation exception used for a missing webapp.
        switch (webApp.type) {
            case "STANDARD" -> {
                // The standard params' backendEnabled and autoStartBackend become enabled and
                // autoStartWithDssInstance.
                var std = webApp.getParamsAs(StandardWebAppMeta.StandardWebAppParams.class);
                BackendConfig backendConfig = new StandardBackendConfig(std.backendEnabled, std.autoStartBackend);
                result = new Result(id, webApp.name, webApp.type, std.envSelection, backendConfig);
            }
            case "STREAMLIT" -> {
                var streamlit = webApp.getParamsAs(StreamlitWebAppMeta.StreamlitWebAppParams.class);
                BackendConfig backendConfig = new DashBackendConfig(streamlit.autoStartBackend);
                result = new Result(id, webApp.name, webApp.type, streamlit.envSelection, backendConfig);
            }
            case "DASH" -> {
                var dash = webApp.getParamsAs(DashWebAppMeta.DashWebAppParams.class);
                BackendConfig backendConfig = new DashBackendConfig(dash.autoStartBackend);
                result = new Result(id, webApp.name, webApp.type, dash.envSelection, backendConfig);
            }
            default -> throw new IllegalArgumentException("Unsupported webapp type: " + webApp.type);
        }

        // result is always assigned here, because every switch branch either sets it or throws.
        return result;
    }
}
