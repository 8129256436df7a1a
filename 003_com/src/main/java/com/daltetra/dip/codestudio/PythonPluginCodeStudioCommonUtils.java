/*
 * Runs a plugin element's Python code for Code Studio inside a short-lived kernel, creating one
 * kernel per call. run opens a link protected by a fresh random secret within the configured port
 * range, picks the plugin's code env, and starts PythonCodeStudioKernel with the element's
 * resource and lib folders. It then loads the element's code and expanded plugin settings and
 * hands them, together with the live link, to the caller's command, whose result becomes run's
 * result. In a finally block the kernel is killed and the link closed on every path. The request
 * classes are payloads that each carry a constant type string naming the request kind.
 */
package com.daltetra.dip.codestudio;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class PythonPluginCodeStudioCommonUtils {

    /**
     * pluginId selects the code env, while elementType and service together supply the code,
     * folders and settings.
     */
    private String pluginId;
    private String elementType;
    private CustomPythonElementService<?, ?> service;

    /**
     * Implementations must finish all exchanges over the link before returning, because run kills
     * the kernel and closes the link right after.
     */
    public interface CodeStudioKernelCommand<T> {
        T run(PluginSettingsResolver.ResolvedSettings pluginSettings, String code, SingleCommandKernelLink link) throws IOException;
    }

    public static class ImageBuildSpecReq {
        public final String type = "build_spec";
        public boolean codeDefinesBlock;
        public String code;
        public JsonObject config;
        public JsonObject pluginConfig;
        public CodeStudioMeta.ImageBuildEnv env;
        public CodeStudioMeta.ImageBuildSpec in;
        public CodeStudioTemplate template;
    }

    public static class CodeStudioLaunchSpecReq {
        public final String type = "build_launch";
        public boolean codeDefinesBlock;
        public String code;
        public JsonObject config;
        public JsonObject pluginConfig;
        public CodeStudioMeta.CodeStudioLaunchEnv env;
        public CodeStudioMeta.CodeStudioLaunchSpec in;
    }

    public static class CodeStudioPostProcessSpecReq {
        public final String type = "postprocess_launch";
        public boolean codeDefinesBlock;
        public String code;
        public JsonObject config;
        public JsonObject pluginConfig;
        public CodeStudioMeta.CodeStudioLaunchEnv env;
        public CodeStudioMeta.CodeStudioLaunchSpec in;
    }

    public static class CreationSpecReq {
        public final String type = "build_creation";
        public boolean codeDefinesBlock;
        public String code;
        public JsonObject config;
        public JsonObject pluginConfig;
        public CodeStudioMeta.CreationEnv env;
        public CodeStudioMeta.CreationSpec in;
    }

    public static class CodeStudioBlockListReq {
        public final String type = "build_block_list";
        public boolean codeDefinesBlock;
        public String code;
        public JsonObject config;
        public JsonObject pluginConfig;
        public CodeStudioMeta.ImageBuildEnv buildEnv;
        /**
         * Unlike the other requests, this one carries the build, launch and creation envs together
         * instead of one env and an input spec.
         */
        public CodeStudioMeta.CodeStudioLaunchEnv launchEnv;
        public CodeStudioMeta.CreationEnv creationEnv;
    }

    public PythonPluginCodeStudioCommonUtils(String pluginId, String elementType, CustomPythonElementService<?, ?> service) {
        this.pluginId = pluginId;
        this.elementType = elementType;
        this.service = service;
    }

    public <T> T run(AuthCtx authCtx, String projectKey, File tmpDir, String ticketSecret, JsonObject config, CodeStudioKernelCommand<T> command) throws IOException {
        PythonCodeStudioKernel kernel = null;
        SingleCommandKernelLink link = null;

        try {
            // A new 16-character secret is generated for each call, so each kernel link has its
            // own key.
            String secret = SecretKeyGenerator.generate(16);

            PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
            link = new SingleCommandKernelLink(secret, dssPortRange);

            CodeEnvSelector envSelector = new CodeEnvSelector();
            String envName = envSelector.getCodeEnvNameForPlugin(pluginId);

            String resourceFolder = service.getResourceFolder(elementType);
            String libFolder = service.getLibFolder(elementType);

            kernel = new PythonCodeStudioKernel(link, ticketSecret, resourceFolder, libFolder, tmpDir, projectKey, authCtx, envName);
            // The kernel is started before the code and settings are fetched, which means a
            // failure in either step still goes through the cleanup that kills the kernel.
            kernel.start();

            String code = service.getCode(elementType);
            PluginSettingsResolver.ResolvedSettings resolvedSettings = service.getExpandedPluginSettings(elementType, authCtx, projectKey, config);

            // The command runs while the kernel is alive; its return value passes straight out of
            // the finally block.
            return command.run(resolvedSettings, code, link);
        } catch (SocketBlockLinkException e) {
            // Attaches the kernel's log tail to the error, then lets the kernel rethrow it as a
            // process-died error when that applies.
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        } catch (SocketBlockLink.SecretKernelTimeoutException e) {
            logger.error("Failure during kernel startup", e);
            throw new CustomPythonKernelException("Failure during kernel startup", e, kernel.getLogTail());
        } catch (Exception e) {
            logger.error("Generic failure during Code Studio block computation", e);
            throw new CustomPythonKernelException("Failure during Code Studio block computation", e, kernel != null ? kernel.getLogTail() : null);
        } finally {
            // Kill and close each have their own try, so a failure in one still lets the other run
            // and does not replace the exception already propagating.
            if (kernel != null) {
                try {
                    kernel.killWithoutMercy();
                } catch (Exception e) {
                    logger.error("Failed to kill kernel", e);
                }
            }
            if (link != null) {
                try {
                    link.close();
                } catch (Exception e) {
                    logger.error("Failed to close link", e);
                }
            }
        }
    }

    /**
     * Declared static at the end; as a static field it is initialised when the class loads, before
     * any run call uses it.
     */
    private static Logger logger = Logger.getLogger("dip.codestudio.python.plugin");
}
