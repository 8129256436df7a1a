/*
 * Returns one webapp file's content prefixed with line hashes, plus an MD5 of the raw content.
 * `execute` trims the file name and checks READ_CONF inside a read transaction. It then loads the
 * webapp, validates the webapp type and file name, reads the content from `WebAppFiles` and
 * annotates it with `SimpleTextPatcher`. `getLifecycleActivities` uses a transient lifecycle, and
 * `getWt1Event` sends only a hash of the webapp id.
 */
package com.daltetra.dip.server.cobuild.tools.webapps;

import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.webapp.WebAppFiles;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.tools.common.WebAppsToolService;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.codepatch.SimpleTextPatcher;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetWebAppFileTool extends CobuildTool<CobuildGetWebAppFileTool.Request, CobuildGetWebAppFileTool.Result> {

    public static final String TOOL_NAME = "get_webapp_file";

    /**
     * Static descriptor for the tool. It requires READ_CONF and the mayWebapps profile capability,
     * and builds a new handler per buildHandler call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Return the content of a file of a webapp with line hash prefixes. Refer to the text patching skill to understand this concept.";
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
            return List.of(profile -> profile.mayWebapps);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetWebAppFileTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private WebAppsToolService webAppsToolService;

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Both fields must be non-blank. filename is trimmed again in `execute` before use.
     */
    public record Request(
            @JsonSchemaDoc("Id of the webapp.")
            @NotBlank String webAppId,

            @JsonSchemaDoc("Name of the file to retrieve.")
            @NotBlank String filename
    ) {}

    /**
     * contentWithHashLines is the annotated text. contentMd5 is computed from the raw content, not
     * from the annotated text.
     */
    public record Result(String webAppId, String filename, String contentWithHashLines, String contentMd5) {}

    /**
     * Transient lifecycle: only a start message is produced, built from the requested filename and
     * the webapp's pretty name.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        var webAppPrettyName = webAppsToolService.getWebAppPrettyName(context.projectKey(), request.webAppId());
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.GET_WEB_APP_FILE.STARTED",
                          "**Reading** %s from webapp [%s](WEB_APP:%s.%s)".formatted(
                                  request.filename(), webAppPrettyName, context.projectKey(), request.webAppId()
                          ), "file", request.filename(), "webapp", webAppPrettyName, "webappId", request.webAppId(), "projectKey", context.projectKey()
                )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // The telemetry parameters carry only a hash of the webapp id, never the file name or
        // content.
        JsonObject params = new JsonObject();
        params.addProperty("objecth", CobuildToolUtils.dkuHashCode(request.webAppId()));
        return new CobuildWt1Event("cobuild-webapp-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Trimming means a name such as " app.js " is validated, read and echoed back in the
        // result as "app.js".
        var fileName = StringUtils.trimToNull(request.filename());
        if (fileName == null) {
            throw new CobuildToolValidationException("File name is missing");
        }

        var projectKey = context.projectKey();
        // The privilege check runs in a read transaction that closes before the webapp is loaded.
        try (var ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(context.authCtx(), projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        var webAppId = request.webAppId();
        var webApp = webAppsToolService.getWebApp(projectKey, webAppId);
        if (webApp == null) {
            throw new CobuildToolValidationException("Webapp with id %s not found in project %s".formatted(webAppId, projectKey));
        }

        // The type is validated before the file name, because which file names are supported
        // depends on the type.
        WebAppFiles.validateSupportedWebAppType(webApp.type);
        WebAppFiles.validateSupportedFile(webApp.type, fileName);

        var files = WebAppFiles.from(webApp);
        var content = files.getContent(fileName);

        // Hash prefixes are added only to the returned text. The MD5 is taken from the unannotated
        // content.
        var contentWithHashLines = SimpleTextPatcher.annotateOriginalContent(content);
        return new Result(webApp.id, fileName, contentWithHashLines, SimpleTextPatcher.md5sum(content));
    }
}
