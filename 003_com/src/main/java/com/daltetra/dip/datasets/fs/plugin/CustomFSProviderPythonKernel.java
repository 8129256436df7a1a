/*
 * Launches the plugin's Python file-system provider server as an impersonated child process, and
 * defines the request and response shapes exchanged with it over a ResponderKernelLink. The
 * constructor stores the API ticket. createAndStartProcess copies that ticket into the child's
 * environment just before the process starts, and killWithoutMercy tries to expire it before
 * delegating the kill. StartServerRequest carries the provider code, its configuration, the plugin
 * configuration and the root. Each FSProviderRequest subclass fixes its own type tag in its
 * constructor and pairs with a response class.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FilesSelectionRules;
import com.daltetra.dip.io.AbstractImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Kernel that runs the plugin's Python module "daltetra.fsprovider.server" and answers the nested
 * request types. The child process is authenticated with the API ticket given to the constructor.
 */
@SuppressWarnings("serial")
public class CustomFSProviderPythonKernel extends AbstractImpersonatedSecretProtectedPythonKernel<ResponderKernelLink> {

    /**
     * Passes the shared data-access process type and the plugin's python-lib folder to the parent.
     * The ticket field is assigned only after the parent constructor returns, so it is read later,
     * when the process is started or killed.
     */
    public CustomFSProviderPythonKernel(ResponderKernelLink r, AuthCtx ctx, final File workDir, String pluginResourceFolderPath, String pluginPythonLibFolderPath, String projectKey, String envName, APITicketService.Ticket ticket) {
        super(r, GeneralSettingsDAO.CGrouppableProcessType.CUSTOM_PYTHON_DATA_ACCESS_COMPONENT, ctx, workDir, pluginResourceFolderPath, false, makePythonLibs("python-lib", pluginPythonLibFolderPath), projectKey, envName);
        this.ticket = ticket;
        SpringUtils.getInstance().autowire(this);
    }

    private final APITicketService.Ticket ticket;

    @Override
    protected IsolableProcess createAndStartProcess(final ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType)
            throws DKUSecurityException, IOException, InterruptedException {
        // The environment must be filled in before delegating, because ProcessBuilder applies it
        // only when the process is started; the secret is exposed to the child under the name
        // DKU_API_TICKET.
        pb.environment().put("DKU_API_TICKET", ticket.getSecret());
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }


    @Override
    public void killWithoutMercy() throws IOException, InterruptedException {
        // expire the ticket explicitly before killing the process
        try {
            // Any failure while looking up the service or expiring the ticket is only logged, so
            // the kill below still runs when expiry fails.
            APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
            apiTicketService.expireTicket(ticket);
        } catch (Exception e) {
            logger.warn("Unable to expire ticket", e);
        }

        super.killWithoutMercy();
    }

    @Override
    protected String getPythonModule() {
        // Module run by the child process, distinct from the read_server and write_server modules
        // used by the sibling kernels.
        return "daltetra.fsprovider.server";
    }

    public static class StartServerRequest {
        public StartServerRequest(String code, JsonObject config, JsonObject pluginConfig, String root) {
            this.code = code;
            this.config = config;
            this.pluginConfig = pluginConfig;
            this.root = root;
        }

        public String code;
        public JsonObject config;
        public JsonObject pluginConfig;
        public String root;
    }

    public static class StartServerResponse {
        public boolean ok;
        public String reason;
    }

    public static abstract class FSProviderRequest {
        /**
         * Tag set by each concrete subclass constructor below to name the operation: close, stat,
         * setmtime, delete, move, browse or enumerate.
         */
        public String type;
    }

    public interface FSProviderResponse {}

    public static class CloseRequest extends FSProviderRequest {
        /**
         * The request constructors are package-private, so these requests are only built from
         * within this package.
         */
        CloseRequest() {
            this.type = "close";
        }
    }

    public static class CloseResponse implements FSProviderResponse {
    }

    public static class StatRequest extends FSProviderRequest {
        public String path;

        StatRequest(String path) {
            this.path = path;
            this.type = "stat";
        }
    }

    public static class StatResponse implements FSProviderResponse {
        FSPathOrDirectory fspath;
    }

    public static class SetLastModifiedRequest extends FSProviderRequest {
        public String path;
        public long lastModified;

        SetLastModifiedRequest(String path, long lastModified) {
            this.path = path;
            this.lastModified = lastModified;
            this.type = "setmtime";
        }
    };

    public static class SetLastModifiedResponse implements FSProviderResponse {
        public boolean done;
    }

    public static class DeleteRequest extends FSProviderRequest {
        public String path;

        DeleteRequest(String path) {
            this.path = path;
            this.type = "delete";
        }
    };

    public static class DeleteResponse implements FSProviderResponse {
        int count;
    }

    public static class MoveRequest extends FSProviderRequest {
        public String fromPath;
        public String toPath;

        MoveRequest(String fromPath, String toPath) {
            this.fromPath = fromPath;
            this.toPath = toPath;
            this.type = "move";
        }
    };

    public static class MoveResponse implements FSProviderResponse {
        boolean done;
    }

    public static class BrowseRequest extends FSProviderRequest {
        public String path;

        BrowseRequest(String path) {
            this.path = path;
            this.type = "browse";
        }
    }

    public static class EnumerateRequest extends FSProviderRequest {
        public String prefix;
        public boolean firstNonEmpty;

        EnumerateRequest(String prefix, FSEnumerationSettings enumerationSettings) {
            this.prefix = prefix;
            // When we have selection rules on the folder, we cannot use firstNonEmpty.
            if (enumerationSettings.selectionRules != null && enumerationSettings.selectionRules.mode != FilesSelectionRules.Mode.ALL) {
                this.firstNonEmpty = false;
            } else {
                this.firstNonEmpty = enumerationSettings.firstNonEmpty;
            }
            this.type = "enumerate";
        }
    }

    public static class EnumerateResponse implements FSProviderResponse {
        /**
         * The successful, paths and enumerationPrefixExists fields line up with the accessors of
         * FSEnumerationResult.
         */
        public String errorMessage;
        public boolean enumerationPrefixExists;
        public boolean successful;
        public List<FSPath> paths;
    }



    private static DKULogger logger = DKULogger.getLogger("dip.fsprovider.read.kernel");
}
