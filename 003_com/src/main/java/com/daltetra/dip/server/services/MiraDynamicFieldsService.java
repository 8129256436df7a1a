/*
 * Manages MIRA dynamic agent fields: it normalizes and validates their settings (a JSON field
 * list, an optional Python setup file under Global Shared Code lib/python, and a code env
 * selection) and runs that Python code to compute choices for SELECT fields. prepareDynamicChoices
 * checks the field, reads the Python file in a read transaction and resolves the code env with a
 * USE privilege check. executeDynamicChoices then sends a request through executePythonDo to a
 * pooled Python kernel session. Sessions live in a Guava cache keyed by user and code, and each
 * session counts its active leases so that an evicted session is only shut down once its in-flight
 * requests finish. A daemon timer periodically runs cache maintenance so that expired sessions
 * close even when no requests arrive.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.GlobalCodeTransactionProviderService;
import com.daltetra.dip.code.GlobalCodeZone;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.io.SocketBlockLinkIOException;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.plugins.PluginSetupPythonKernel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraDynamicFieldsService {

    /**
     * Whitelist checked by validateDynamicFieldDefinitions; any other ParamDesc type makes the
     * whole configuration invalid.
     */
    private static final List<ParamDesc.Type> SUPPORTED_DYNAMIC_FIELD_TYPES = Arrays.asList(
            ParamDesc.Type.STRING,
            ParamDesc.Type.TEXTAREA,
            ParamDesc.Type.SELECT,
            ParamDesc.Type.INT,
            ParamDesc.Type.DOUBLE,
            ParamDesc.Type.BOOLEAN,
            ParamDesc.Type.SEPARATOR,
            ParamDesc.Type.DATE_ONLY
    );

    /**
     * Gson type tokens used by parseDynamicFieldsConfig: the list form handles a bare JSON array
     * of fields, and the config form handles an object with paramsPythonSetup and params.
     */
    private static final TypeToken<List<ParamDesc>> PARAM_DESC_LIST_TYPE = new TypeToken<List<ParamDesc>>() {};
    private static final TypeToken<DynamicFieldsConfig> DYNAMIC_FIELDS_CONFIG_TYPE = new TypeToken<DynamicFieldsConfig>() {};
    /**
     * Read once in the constructor, so a change only takes effect when the service is instantiated
     * again.
     */
    private static final String PYTHON_SESSION_EXPIRATION_MINUTES_PARAM = "dku.mira.dynamicFields.pythonSessionExpirationMinutes";
    private static final long DEFAULT_PYTHON_SESSION_EXPIRATION_MINUTES = 5L;

    @Autowired
    private MiraSettingsService miraSettingsService;
    @Autowired
    private APITicketService apiTicketService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private GlobalCodeTransactionProviderService globalCodeTransactionProviderService;

    /**
     * Live Python kernels keyed by getSessionKey. Every removal, whether by expiry, by size
     * eviction past 32 entries or by invalidate, goes through DynamicFieldsPythonSessionCloser,
     * which asks the session to close.
     */
    private final Cache<String, DynamicFieldsPythonSession> pythonSessions;

    /**
     * The expiration is clamped to at least one minute. For example, a configured 0 gives max(1,
     * 0) = 1 minute, and an unset parameter gives the default of 5.
     */
    MiraDynamicFieldsService() {
        long pythonSessionExpirationMinutes = Math.max(
                1L,
                DKUApp.getParams().getLongParam(
                        PYTHON_SESSION_EXPIRATION_MINUTES_PARAM,
                        DEFAULT_PYTHON_SESSION_EXPIRATION_MINUTES));
        // Guava only evicts expired entries lazily during cache operations, which is why the timer
        // below also drives cleanUp.
        this.pythonSessions = CacheBuilder.newBuilder()
                .maximumSize(32)
                .expireAfterAccess(pythonSessionExpirationMinutes, TimeUnit.MINUTES)
                .removalListener(new DynamicFieldsPythonSessionCloser())
                .build();
        // Daemon timer, so it does not keep the JVM alive. It first fires after one expiration
        // period and then repeats at that period; for 5 minutes the delay is 300000 ms.
        Timer cacheExpirationTimer = new Timer("MiraDynamicFields-cleanup", true);
        long delay = TimeUnit.MINUTES.toMillis(pythonSessionExpirationMinutes);
        cacheExpirationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logger.info("Perform routine cleanup on MIRA dynamic field Python sessions (" + MiraDynamicFieldsService.this.pythonSessions.size() + " sessions open)");
                // cleanUp evicts expired entries, and the removal listener then requests each
                // evicted kernel to close.
                MiraDynamicFieldsService.this.pythonSessions.cleanUp();
            }
        }, delay, delay);
    }

    /**
     * Always returns settings passed through normalizeSettings, so callers see a non-null config
     * JSON string and a normalized code env selection.
     */
    public MiraSettings getSettings() throws IOException {
        return normalizeSettings(miraSettingsService.getSettings());
    }

    /**
     * Normalization runs before topic modeling families are normalized and before persisting, so
     * the stored config JSON is never null.
     */
    public MiraSettings saveSettings(AuthCtx authCtx, MiraSettings settings) throws Exception {
        MiraSettings normalized = normalizeSettings(settings);
        miraSettingsService.normalizeTopicModelingFamilies(normalized);
        return miraSettingsService.saveSettings(normalized);
    }

    public MiraSettings normalizeSettingsForSave(MiraSettings settings) {
        return normalizeSettings(settings);
    }

    /**
     * Reports problems as a message instead of throwing. It returns null when dynamic fields are
     * disabled or the definitions pass validation, and otherwise returns the validation
     * exception's message.
     */
    public @Nullable String getDynamicFieldsConfigValidationWarning(MiraSettings settings) {
        MiraSettings normalized = normalizeSettings(settings);
        if (!normalized.dynamicAgentFieldsEnabled) {
            return null;
        }
        try {
            validateDynamicFieldDefinitions(normalized.dynamicAgentFieldsConfigJson);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Checks the code env only when the config parses and names a paramsPythonSetup file. A config
     * that fails to parse yields null here, because getDynamicFieldsConfigValidationWarning
     * reports that case.
     */
    public @Nullable String getDynamicFieldsCodeEnvValidationWarning(AuthCtx authCtx, MiraSettings settings) {
        MiraSettings normalized = normalizeSettings(settings);
        if (!normalized.dynamicAgentFieldsEnabled) {
            return null;
        }
        try {
            DynamicFieldsConfig config = parseDynamicFieldsConfig(normalized.dynamicAgentFieldsConfigJson);
            if (StringUtils.isBlank(config.paramsPythonSetup)) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        try {
            // Runs the same resolution used at execution time, including the USE privilege check
            // on an explicit env, and discards the name.
            validateCodeEnvSelection(authCtx, normalized.dynamicAgentFieldsCodeEnvSelection);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Checks run in order and each throws IllegalArgumentException. Dynamic fields must be
     * enabled, the name must match a defined field, the field must be SELECT with
     * getChoicesFromPython true, and the configured Python file must exist and be non-blank.
     */
    public PreparedDynamicChoices prepareDynamicChoices(AuthCtx authCtx, String parameterName) throws Exception {
        MiraSettings settings = getSettings();
        Preconditions.checkArgument(settings.dynamicAgentFieldsEnabled, "MIRA dynamic fields are disabled");
        List<ParamDesc> fields = parseDynamicFieldDefinitions(settings.dynamicAgentFieldsConfigJson);
        ParamDesc field = fields.stream()
                .filter(candidate -> StringUtils.equals(candidate.name, parameterName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown MIRA dynamic field: " + parameterName));
        Preconditions.checkArgument(field.type == ParamDesc.Type.SELECT, "Dynamic choices are only supported for SELECT fields, got %s", field.type);
        Preconditions.checkArgument(Boolean.TRUE.equals(field.getChoicesFromPython), "Field %s is not configured to get choices from Python", parameterName);
        // The field already passed the getChoicesFromPython check, so a blank paramsPythonSetup
        // makes this call throw; otherwise it returns the validated path, never null.
        String pythonFilePath = resolveConfiguredPythonFilePath(settings, true);
        String pythonCode = getConfiguredPythonCode(pythonFilePath);
        Preconditions.checkArgument(StringUtils.isNotBlank(pythonCode), "The configured Python file %s is empty or missing", pythonFilePath);
        // The returned object carries everything executeDynamicChoices needs, so settings are not
        // reread between the two calls.
        return new PreparedDynamicChoices(field, fields, pythonCode, resolveCodeEnvName(authCtx, settings.dynamicAgentFieldsCodeEnvSelection));
    }

    public DynamicChoicesResponse executeDynamicChoices(AuthCtx authCtx, KnownAgent agent, PreparedDynamicChoices prepared) throws Exception {
        Preconditions.checkNotNull(authCtx, "authCtx is required");
        Preconditions.checkNotNull(agent, "agent is required");
        Preconditions.checkNotNull(prepared, "prepared dynamic choices are required");

        // The customChoices flag and the parameter name and type tell the Python side which field
        // it is answering for.
        JsonObject payload = new JsonObject();
        payload.addProperty("customChoices", true);
        payload.addProperty("parameterName", prepared.field.name);
        payload.addProperty("parameterType", prepared.field.type.name());

        JsonObject context = new JsonObject();
        context.add("agent", JSON.toJsonElement(agent));
        context.add("field", JSON.toJsonElement(prepared.field));
        context.add("fields", JSON.toJsonElement(prepared.fields));
        // The kernel request gets a deep copy of the agent's dynamic field values, so it does not
        // share the agent's JsonObject. A null value becomes an empty object.
        JsonObject dynamicFields = agent.dynamicFields == null ? new JsonObject() : (JsonObject) JSON.deepCopy(agent.dynamicFields);
        JsonObject result = executePythonDo(authCtx, prepared.pythonCode, prepared.codeEnvName, new PluginSetupPythonKernel.DoRequest(
                payload,
                new PluginSettingsResolver.ResolvedSettings(dynamicFields, context),
                Collections.emptyList()
        ));

        // A null parse result becomes an empty response, and normalizeChoices always leaves
        // choices as a non-null list.
        DynamicChoicesResponse response = JSON.parse(result, DynamicChoicesResponse.class);
        if (response == null) {
            response = new DynamicChoicesResponse();
        }
        response.choices = normalizeChoices(response.choices);
        return response;
    }

    /**
     * Runs one request on the cached session for this user, code and env. The lease is released by
     * try-with-resources on every path, including after the session has been invalidated below.
     */
    private JsonObject executePythonDo(AuthCtx authCtx,
                                       String pythonCode,
                                       @Nullable String codeEnvName,
                                       PluginSetupPythonKernel.DoRequest request) throws Exception {
        String sessionKey = getSessionKey(authCtx, pythonCode, codeEnvName);
        try (DynamicFieldsPythonSessionLease lease = acquireSessionLease(sessionKey, authCtx, pythonCode, codeEnvName)) {
            DynamicFieldsPythonSession session = lease.getSession();
            try {
                // The link handles one request at a time, so concurrent callers sharing a session
                // key run one after another.
                synchronized (session.link) {
                    JsonObject result = session.link.execute(request, JsonObject.class, "Failed to execute MIRA dynamic fields Python code");
                    // Keep the session hot in access order even for successful requests.
                    pythonSessions.getIfPresent(sessionKey);
                    return result;
                }
            } catch (SocketBlockLinkException e) {
                // Drops the broken session so the next call starts a fresh kernel. The removal
                // listener's close is deferred because this lease is still active, and the kernel
                // is then closed when the lease is released.
                pythonSessions.invalidate(sessionKey);
                e.withLogTail(session.kernel);
                // The log tail from the kernel is attached before the exception is possibly
                // converted into a process-died error.
                throw session.kernel.maybeRethrowAsProcessDied(e);
            } catch (IOException e) {
                pythonSessions.invalidate(sessionKey);
                // Plain IO failures are wrapped in a link exception with the kernel log tail, so
                // they are reported the same way as link failures.
                throw session.kernel.maybeRethrowAsProcessDied(
                        new SocketBlockLinkIOException("Failed to execute MIRA dynamic fields Python code", e).withLogTail(session.kernel));
            }
        }
    }

    /**
     * closeRequested is only set by the removal listener, after the entry has left the cache. So a
     * failed tryAcquireUse means the next lookup finds a different session or creates a new one,
     * and the loop moves on.
     */
    private DynamicFieldsPythonSessionLease acquireSessionLease(String sessionKey,
                                                                AuthCtx authCtx,
                                                                String pythonCode,
                                                                @Nullable String codeEnvName) throws Exception {
        // Retry when the session got closed between lookup and acquisition.
        while (true) {
            DynamicFieldsPythonSession session = getOrCreateSession(sessionKey, authCtx, pythonCode, codeEnvName);
            if (session.tryAcquireUse()) {
                return new DynamicFieldsPythonSessionLease(session);
            }
        }
    }

    /**
     * Double-checked lookup. The unsynchronized read serves the common hit, and the second read
     * under the lock prevents two threads from starting kernels for the same key. startSession
     * runs while the lock is held, so creating one session blocks session creation for every other
     * key.
     */
    private DynamicFieldsPythonSession getOrCreateSession(String sessionKey,
                                                          AuthCtx authCtx,
                                                          String pythonCode,
                                                          @Nullable String codeEnvName) throws Exception {
        DynamicFieldsPythonSession existing = pythonSessions.getIfPresent(sessionKey);
        if (existing != null) {
            return existing;
        }
        synchronized (pythonSessions) {
            existing = pythonSessions.getIfPresent(sessionKey);
            if (existing != null) {
                return existing;
            }
            DynamicFieldsPythonSession created = startSession(authCtx, pythonCode, codeEnvName);
            // Inserting can push the cache past 32 entries, and the least recently used session is
            // then evicted and closed through the removal listener.
            pythonSessions.put(sessionKey, created);
            return created;
        }
    }

    /**
     * Creates an API ticket for the kernel, starts the kernel against lib/python and the optional
     * env, and sends the user code in a StartRequest. A null or not-ok reply throws. Any failure
     * runs closeKernel, which also expires the ticket, before rethrowing, so no half-started
     * kernel is left behind.
     */
    private DynamicFieldsPythonSession startSession(AuthCtx authCtx,
                                                   String pythonCode,
                                                   @Nullable String codeEnvName) throws Exception {
        APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "mira_dynamic_fields", null);
        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
        // An 8-character random suffix keeps the ids of concurrent sessions distinct; it appears
        // in the lifecycle log lines.
        String sessionId = "mira-dynamic-fields-" + SecretKeyGenerator.generate(8);
        ResponderKernelLink link = new ResponderKernelLink(sessionId, dssPortRange);
        PluginSetupPythonKernel kernel = new PluginSetupPythonKernel(
                link,
                null,
                GlobalCodeZone.LIB_PYTHON.getPath().getAbsolutePath(),
                ticket,
                "",
                codeEnvName
        );
        try {
            kernel.start();
            PluginSetupPythonKernel.StartResponse started;
            try {
                started = link.execute(new PluginSetupPythonKernel.StartRequest(pythonCode), PluginSetupPythonKernel.StartResponse.class, "Failed to start MIRA dynamic fields Python worker");
            } catch (SocketBlockLinkException e) {
                e.withLogTail(kernel);
                throw kernel.maybeRethrowAsProcessDied(e);
            }
            if (started == null || !started.ok) {
                throw new IllegalArgumentException("Failed to start MIRA dynamic fields Python worker: " + (started == null ? "no response" : started.reason));
            }
            return new DynamicFieldsPythonSession(sessionId, ticket, link, kernel);
        } catch (Exception e) {
            closeKernel(link, kernel, ticket);
            throw e;
        }
    }

    /**
     * Format: identifier + ":" + sha256Hex(env + "\n" + code), where a null env or code counts as
     * "". For example, user u1 with the built-in env and code C maps to "u1:" + sha256Hex("\n" +
     * C). Different users never share a kernel, and edited code gets a new key while the old
     * session expires.
     */
    private String getSessionKey(AuthCtx authCtx, String pythonCode, @Nullable String codeEnvName) {
        return authCtx.getIdentifier() + ":" + DigestUtils.sha256Hex(StringUtils.defaultString(codeEnvName) + "\n" + StringUtils.defaultString(pythonCode));
    }

    /**
     * Each shutdown step is guarded separately, so a failure only logs a warning and the later
     * steps still run. The ticket is expired in a finally block even if the kill throws.
     */
    private void closeKernel(ResponderKernelLink link, PluginSetupPythonKernel kernel, APITicketService.Ticket ticket) {
        try {
            link.sendNullCommand();
        } catch (Exception e) {
            logger.warn("Failed to notify MIRA dynamic fields Python worker before shutdown", e);
        }
        try {
            link.close();
        } catch (Exception e) {
            logger.warn("Failed to close MIRA dynamic fields Python link", e);
        }
        try {
            kernel.killWithoutMercy();
        } catch (Exception e) {
            logger.warn("Failed to kill MIRA dynamic fields Python worker", e);
        } finally {
            apiTicketService.expireTicket(ticket);
        }
    }

    /**
     * A cached kernel with reference-counted use. activeUses counts open leases, closeRequested
     * marks eviction, and closed guarantees closeKernel runs once. All three change only under
     * lifecycleLock.
     */
    private class DynamicFieldsPythonSession {
        final String id;
        final APITicketService.Ticket ticket;
        final ResponderKernelLink link;
        final PluginSetupPythonKernel kernel;
        private final Object lifecycleLock = new Object();
        private int activeUses = 0;
        private boolean closeRequested = false;
        private boolean closed = false;

        private DynamicFieldsPythonSession(String id,
                                          APITicketService.Ticket ticket,
                                          ResponderKernelLink link,
                                          PluginSetupPythonKernel kernel) {
            this.id = id;
            this.ticket = ticket;
            this.link = link;
            this.kernel = kernel;
        }

        /**
         * Fails once a close has been requested, so an evicted session never takes on new work.
         */
        private boolean tryAcquireUse() {
            synchronized (lifecycleLock) {
                if (closeRequested || closed) {
                    return false;
                }
                activeUses++;
                return true;
            }
        }

        /**
         * An unbalanced release throws IllegalStateException. The last release after a close
         * request closes the kernel, and it does so outside the lock so the slow shutdown does not
         * block other lifecycle calls.
         */
        private void releaseUse() {
            boolean shouldClose = false;
            synchronized (lifecycleLock) {
                Preconditions.checkState(activeUses > 0, "No active use to release for session %s", id);
                activeUses--;
                if (closeRequested && activeUses == 0 && !closed) {
                    closed = true;
                    shouldClose = true;
                }
            }
            if (shouldClose) {
                logger.info("Destroy evicted MIRA dynamic field Python session " + id + " after in-flight requests completed");
                closeKernel(link, kernel, ticket);
            }
        }

        /**
         * Does nothing once closed. With no active uses it closes at once; otherwise the last
         * releaseUse closes it. For example, if two leases are open at eviction it logs 2, the
         * first release drops the count to 1, and the second drops it to 0 and closes.
         */
        private void requestClose() {
            boolean shouldClose = false;
            boolean deferred = false;
            int deferredActiveUses = 0;
            synchronized (lifecycleLock) {
                if (closed) {
                    return;
                }
                closeRequested = true;
                if (activeUses == 0) {
                    closed = true;
                    shouldClose = true;
                } else {
                    deferred = true;
                    deferredActiveUses = activeUses;
                }
            }
            if (deferred) {
                logger.info("Delay shutdown of MIRA dynamic field Python session " + id + " because it is still serving " + deferredActiveUses + " request(s)");
            } else {
                logger.info("Destroy idle MIRA dynamic field Python session " + id);
                closeKernel(link, kernel, ticket);
            }
        }
    }

    /**
     * Wraps one acquired use of a session so that try-with-resources always releases it. The
     * closed flag makes a repeated close a no-op, so the use count is never decremented twice.
     */
    private class DynamicFieldsPythonSessionLease implements AutoCloseable {
        private final DynamicFieldsPythonSession session;
        private boolean closed = false;

        private DynamicFieldsPythonSessionLease(DynamicFieldsPythonSession session) {
            this.session = session;
        }

        private DynamicFieldsPythonSession getSession() {
            return session;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            session.releaseUse();
            // Runs cache maintenance after each request, so expirations and evictions are
            // processed promptly.
            pythonSessions.cleanUp();
        }
    }

    /**
     * Bridges cache removal to the session lifecycle. Sessions are never closed directly by the
     * cache, only through requestClose, which honours in-flight leases.
     */
    private class DynamicFieldsPythonSessionCloser implements RemovalListener<String, DynamicFieldsPythonSession> {
        @Override
        public void onRemoval(RemovalNotification<String, DynamicFieldsPythonSession> notification) {
            // RemovalNotification.getValue may be null under Guava's contract, and there is then
            // nothing to close.
            DynamicFieldsPythonSession session = notification.getValue();
            if (session == null) {
                return;
            }
            session.requestClose();
        }
    }

    /**
     * Returns the canonical .py path when paramsPythonSetup is set. Otherwise it returns null, or
     * throws when requirePythonFileWhenDynamicChoices is set and any SELECT field uses
     * getChoicesFromPython.
     */
    private @Nullable String resolveConfiguredPythonFilePath(MiraSettings settings,
                                                             boolean requirePythonFileWhenDynamicChoices) {
        DynamicFieldsConfig config = parseDynamicFieldsConfig(settings.dynamicAgentFieldsConfigJson);
        if (StringUtils.isNotBlank(config.paramsPythonSetup)) {
            return validatePythonFilePath(config.paramsPythonSetup);
        }
        Preconditions.checkArgument(
                !requirePythonFileWhenDynamicChoices || !hasDynamicChoiceField(config.params),
                "The dynamic field configuration must define paramsPythonSetup when getChoicesFromPython is used");
        return null;
    }

    /**
     * Returns null when the path is not a file in lib/python. The read transaction is closed
     * before returning.
     */
    private @Nullable String getConfiguredPythonCode(String pythonFilePath) throws IOException {
        RelFile pythonFile = getLibPythonFile(pythonFilePath);
        try (Transaction t = beginLibPythonReadTransaction()) {
            if (!t.isFile(pythonFile)) {
                return null;
            }
            return t.readStringUTF8(pythonFile);
        }
    }

    /**
     * After normalization, the path must have at least one segment and a leaf ending in .py, in
     * any case. For example, " \\libs//helper.PY" becomes "libs/helper.PY" and is accepted, while
     * "" or "libs/readme.txt" throws.
     */
    private String validatePythonFilePath(@Nullable String pythonFilePath) {
        String normalized = normalizePythonFilePath(pythonFilePath);
        RelFile relativePath = RelFile.fromPath(normalized);
        Preconditions.checkArgument(
                relativePath.length() > 0 && StringUtils.endsWithIgnoreCase(relativePath.getLeafName(), ".py"),
                "Invalid Python file path '%s'. Use a .py file stored under Global Shared Code / lib/python",
                normalized);
        return relativePath.getFullPath();
    }

    /**
     * Backslashes are converted first so a leading "\\" is also stripped as a leading slash.
     * Repeated slashes then collapse, for example "//a//b.py" becomes "a/b.py".
     */
    private String normalizePythonFilePath(@Nullable String pythonFilePath) {
        String normalized = StringUtils.trimToEmpty(pythonFilePath).replace('\\', '/');
        normalized = normalized.replaceAll("^/+", "");
        normalized = normalized.replaceAll("/+", "/");
        return normalized;
    }

    private RelFile getLibPythonFile(String pythonFilePath) {
        return RelFile.fromPath(validatePythonFilePath(pythonFilePath));
    }

    /**
     * Used during validation, so a missing file is reported as an IllegalArgumentException naming
     * the path.
     */
    private void validateConfiguredPythonFileExists(String pythonFilePath) throws IOException {
        RelFile pythonFile = getLibPythonFile(pythonFilePath);
        try (Transaction t = beginLibPythonReadTransaction()) {
            Preconditions.checkArgument(t.isFile(pythonFile), "Python file '%s' was not found in Global Shared Code / lib/python", pythonFilePath);
        }
    }

    /**
     * Opens a read-only transaction on the lib/python zone, and callers close it with
     * try-with-resources.
     */
    private Transaction beginLibPythonReadTransaction() {
        return globalCodeTransactionProviderService.getTransactionProvider(GlobalCodeZone.LIB_PYTHON).beginRead();
    }

    /**
     * Blank input becomes "". Anything else is parsed and pretty-printed in object form, so an
     * array config comes back as an object with params, and the Python path is rewritten to its
     * canonical form.
     */
    private String normalizeDynamicFieldsConfigJson(String configJson) {
        if (StringUtils.isBlank(configJson)) {
            return "";
        }
        DynamicFieldsConfig config = parseDynamicFieldsConfig(configJson);
        if (StringUtils.isNotBlank(config.paramsPythonSetup)) {
            config.paramsPythonSetup = validatePythonFilePath(config.paramsPythonSetup);
        }
        return JSON.pretty(config);
    }

    /**
     * Applies the shared MIRA settings normalization, then turns a null config JSON into "" and
     * normalizes the code env selection.
     */
    private MiraSettings normalizeSettings(@Nullable MiraSettings settings) {
        MiraSettings normalized = miraSettingsService.normalizeSettings(settings);
        normalized.dynamicAgentFieldsConfigJson = StringUtils.defaultString(normalized.dynamicAgentFieldsConfigJson);
        normalized.dynamicAgentFieldsCodeEnvSelection = normalizePersistedCodeEnvSelection(normalized.dynamicAgentFieldsCodeEnvSelection);
        return normalized;
    }

    /**
     * Builds a new selection object. Any mode other than EXPLICIT_ENV collapses to
     * USE_BUILTIN_MODE with no env name, and an explicit env name is trimmed, with blank becoming
     * null.
     */
    private CodeEnvSelection normalizePersistedCodeEnvSelection(@Nullable CodeEnvSelection selection) {
        CodeEnvSelection normalized = selection == null ? CodeEnvSelection.builtInEnvSelection() : new CodeEnvSelection(selection);
        if (normalized.envMode != CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            normalized.envMode = CodeEnvSelection.EnvMode.USE_BUILTIN_MODE;
            normalized.envName = null;
            return normalized;
        }
        normalized.envMode = CodeEnvSelection.EnvMode.EXPLICIT_ENV;
        normalized.envName = StringUtils.trimToNull(normalized.envName);
        return normalized;
    }

    /**
     * Adds the execution rule on top of persisted normalization: EXPLICIT_ENV with no name throws,
     * while the built-in mode passes unchanged.
     */
    private CodeEnvSelection normalizeCodeEnvSelectionForExecution(@Nullable CodeEnvSelection selection) {
        CodeEnvSelection normalized = normalizePersistedCodeEnvSelection(selection);
        if (normalized.envMode != CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            return normalized;
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(normalized.envName), "A Python code env must be selected when using EXPLICIT_ENV for MIRA dynamic fields");
        return normalized;
    }

    private void validateCodeEnvSelection(AuthCtx authCtx, @Nullable CodeEnvSelection selection) throws Exception {
        resolveCodeEnvName(authCtx, selection);
    }

    /**
     * Returns null for the built-in env. For an explicit env, it checks the caller's USE privilege
     * on that Python env before returning the name.
     */
    private String resolveCodeEnvName(AuthCtx authCtx, @Nullable CodeEnvSelection selection) throws Exception {
        CodeEnvSelection normalized = normalizeCodeEnvSelectionForExecution(selection);
        if (normalized.envMode != CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            return null;
        }
        permissionsService.checkCodeEnvPrivileges(authCtx, CodeEnvModel.EnvLang.PYTHON, normalized.envName, Privileges.CodeEnvLevelPrivilegeType.USE);
        return normalized.envName;
    }

    /**
     * Enforces the configuration rules. Every field needs a supported type; fields other than
     * SEPARATOR need a unique non-blank name; a SELECT field without getChoicesFromPython needs
     * static choices; and any Python-backed choice field requires paramsPythonSetup, which must
     * name an existing file.
     */
    private void validateDynamicFieldDefinitions(String configJson) {
        DynamicFieldsConfig config = parseDynamicFieldsConfig(configJson);
        List<ParamDesc> fields = config.params;
        Set<String> fieldNames = new HashSet<>();
        for (ParamDesc field : fields) {
            Preconditions.checkArgument(field.type != null, "Each dynamic field must define a valid type");
            Preconditions.checkArgument(SUPPORTED_DYNAMIC_FIELD_TYPES.contains(field.type),
                    "Unsupported dynamic field type for %s: %s. Supported types are %s", field.name, field.type, SUPPORTED_DYNAMIC_FIELD_TYPES);
            if (field.type != ParamDesc.Type.SEPARATOR) {
                Preconditions.checkArgument(StringUtils.isNotBlank(field.name), "Each dynamic field must define a non-empty name");
                // Set.add returns false for a name already seen, which rejects duplicates.
                // Separators are skipped, so several unnamed separators are allowed.
                Preconditions.checkArgument(fieldNames.add(field.name), "Duplicate dynamic field name: %s", field.name);
            }
            if (field.type == ParamDesc.Type.SELECT && !Boolean.TRUE.equals(field.getChoicesFromPython)) {
                Preconditions.checkArgument(field.selectChoices != null && !field.selectChoices.isEmpty(),
                        "SELECT field %s must define selectChoices or set getChoicesFromPython to true", field.name);
            }
        }
        Preconditions.checkArgument(!hasDynamicChoiceField(fields) || StringUtils.isNotBlank(config.paramsPythonSetup),
                "The dynamic field configuration must define paramsPythonSetup when getChoicesFromPython is used");
        if (StringUtils.isNotBlank(config.paramsPythonSetup)) {
            try {
                validateConfiguredPythonFileExists(config.paramsPythonSetup);
            } catch (IOException e) {
                // The IO failure becomes an IllegalArgumentException, so it surfaces like the
                // other validation errors, with the cause attached.
                throw new IllegalArgumentException("Failed to validate Python file '" + config.paramsPythonSetup + "'", e);
            }
        }
    }

    private List<ParamDesc> parseDynamicFieldDefinitions(String configJson) {
        return parseDynamicFieldsConfig(configJson).params;
    }

    /**
     * Accepts either a bare array of fields or an object. A blank string or a JSON null yields an
     * empty config, and other JSON values such as numbers or strings throw. params is never null
     * in the result.
     */
    private DynamicFieldsConfig parseDynamicFieldsConfig(String configJson) {
        DynamicFieldsConfig emptyConfig = new DynamicFieldsConfig();
        if (StringUtils.isBlank(configJson)) {
            return emptyConfig;
        }
        JsonElement parsedJson = JSON.parse(configJson, JsonElement.class);
        Preconditions.checkArgument(parsedJson != null && (parsedJson.isJsonArray() || parsedJson.isJsonObject()),
                "The dynamic field configuration must be a JSON object or JSON array");
        if (parsedJson.isJsonArray()) {
            // The parsed tree is serialized back to text and reparsed with the generic list token.
            List<ParamDesc> params = JSON.parse(parsedJson.toString(), PARAM_DESC_LIST_TYPE);
            emptyConfig.params = params == null ? new ArrayList<>() : params;
            return emptyConfig;
        }
        DynamicFieldsConfig config = JSON.parse(parsedJson.toString(), DYNAMIC_FIELDS_CONFIG_TYPE);
        if (config == null) {
            return emptyConfig;
        }
        config.params = config.params == null ? new ArrayList<>() : config.params;
        return config;
    }

    /**
     * True when any SELECT field asks for its choices from Python. The lookups and validation
     * above use this to decide whether paramsPythonSetup is mandatory.
     */
    private boolean hasDynamicChoiceField(List<ParamDesc> fields) {
        return fields.stream().anyMatch(field -> field.type == ParamDesc.Type.SELECT && Boolean.TRUE.equals(field.getChoicesFromPython));
    }

    /**
     * Drops null entries and entries whose value is blank, and fills a blank label from the value;
     * the kept choice objects are modified in place. For example, value "a" with label "" becomes
     * label "a", and value " " is dropped.
     */
    private List<ParamDesc.SelectChoice> normalizeChoices(@Nullable List<ParamDesc.SelectChoice> choices) {
        if (choices == null) {
            return new ArrayList<>();
        }
        List<ParamDesc.SelectChoice> normalized = new ArrayList<>();
        for (ParamDesc.SelectChoice choice : choices) {
            if (choice == null || StringUtils.isBlank(choice.value)) {
                continue;
            }
            if (StringUtils.isBlank(choice.label)) {
                choice.label = choice.value;
            }
            normalized.add(choice);
        }
        return normalized;
    }

    /**
     * Builds a sample config with one field of each supported type. It passes
     * validateDynamicFieldDefinitions because the separator is exempt from naming and the SELECT
     * field has static choices, so no Python file is required.
     */
    private String buildDefaultDynamicFieldsConfigJson() {
        DynamicFieldsConfig config = new DynamicFieldsConfig();

        ParamDesc separator = new ParamDesc();
        separator.type = ParamDesc.Type.SEPARATOR;
        separator.label = "Agent metadata";
        separator.description = "Example fields using all supported dynamic field types.";
        config.params.add(separator);

        ParamDesc titleField = new ParamDesc("agentTitle", ParamDesc.Type.STRING);
        titleField.label = "Agent title";
        titleField.description = "A short free-form string.";
        config.params.add(titleField);

        ParamDesc freeTextField = new ParamDesc("agentNotes", ParamDesc.Type.TEXTAREA);
        freeTextField.label = "Agent notes";
        freeTextField.description = "Free-form notes shared across all MIRA agents.";
        config.params.add(freeTextField);

        ParamDesc priorityField = new ParamDesc("priority", ParamDesc.Type.INT);
        priorityField.label = "Priority";
        priorityField.description = "An integer value.";
        priorityField.defaultValue = 1;
        config.params.add(priorityField);

        ParamDesc scoreField = new ParamDesc("score", ParamDesc.Type.DOUBLE);
        scoreField.label = "Score";
        scoreField.description = "A decimal value.";
        scoreField.defaultValue = 0.5d;
        config.params.add(scoreField);

        ParamDesc enabledField = new ParamDesc("enabled", ParamDesc.Type.BOOLEAN);
        enabledField.label = "Enabled";
        enabledField.description = "A boolean toggle.";
        enabledField.defaultValue = true;
        config.params.add(enabledField);

        ParamDesc statusField = new ParamDesc("status", ParamDesc.Type.SELECT);
        statusField.label = "Status";
        statusField.description = "A static choice list.";
        statusField.selectChoices = new ArrayList<>();
        statusField.selectChoices.add(new ParamDesc.SelectChoice().withValue("draft").withLabel("Draft"));
        statusField.selectChoices.add(new ParamDesc.SelectChoice().withValue("active").withLabel("Active"));
        statusField.selectChoices.add(new ParamDesc.SelectChoice().withValue("archived").withLabel("Archived"));
        config.params.add(statusField);

        ParamDesc launchDateField = new ParamDesc("launchDate", ParamDesc.Type.DATE_ONLY);
        launchDateField.label = "Launch date";
        launchDateField.description = "A calendar date.";
        config.params.add(launchDateField);

        return JSON.pretty(config);
    }


    /**
     * Carries the result of prepareDynamicChoices (the field, the full field list, the code and
     * the resolved env name) to executeDynamicChoices. The env name is null for the built-in env.
     */
    public static class PreparedDynamicChoices {
        public final ParamDesc field;
        public final List<ParamDesc> fields;
        public final String pythonCode;
        public final @Nullable String codeEnvName;

        public PreparedDynamicChoices(ParamDesc field, List<ParamDesc> fields, String pythonCode, @Nullable String codeEnvName) {
            this.field = field;
            this.fields = fields;
            this.pythonCode = pythonCode;
            this.codeEnvName = codeEnvName;
        }
    }

    /**
     * Shape of the Python reply as parsed by executeDynamicChoices, and what it returns once the
     * choices are normalized.
     */
    public static class DynamicChoicesResponse {
        public List<ParamDesc.SelectChoice> choices = new ArrayList<>();
    }

    /**
     * Object form of the dynamic field configuration. params defaults to an empty list and
     * parseDynamicFieldsConfig keeps it non-null.
     */
    public static class DynamicFieldsConfig {
        public @Nullable String paramsPythonSetup;
        public List<ParamDesc> params = new ArrayList<>();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.dynamic-fields");

    /**
     * Parses the current settings on each call and returns a new mutable list; the definitions are
     * not validated here.
     */
    public List<ParamDesc> getAgentDynamicFieldDefinitions() throws IOException {
        final MiraSettings settings = getSettings();
        return new ArrayList<ParamDesc>(parseDynamicFieldDefinitions(settings.dynamicAgentFieldsConfigJson));
    }
}
