/*
 * Serves the custom agent fields in MIRA settings: it normalizes and validates their definitions,
 * and it computes choice lists for SELECT fields by running configured Python code in pooled
 * worker processes. prepareDynamicChoices resolves the field, reads the script from the lib/python
 * zone of global shared code and checks code env privileges. executeDynamicChoices then sends the
 * agent and field context to a worker and cleans up the returned choices. Workers are cached per
 * user, code env and script, and they expire after a period without access. Each request holds a
 * lease on its worker, so an evicted worker is shut down only after its in-flight requests finish.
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
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.gson.JsonObject;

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
     * Field types that validateDynamicFieldDefinitions accepts; any other type is rejected when
     * the configuration is validated.
     */
    private static final List<ParamDesc.Type> SUPPORTED_DYNAMIC_FIELD_TYPES = Arrays.asList(
        ParamDesc.Type.STRING,
        ParamDesc.Type.TEXTAREA,
        ParamDesc.Type.SELECT,
        ParamDesc.Type.INT,
        ParamDesc.Type.DOUBLE,
        ParamDesc.Type.BOOLEAN,
        ParamDesc.Type.SEPARATOR,
        ParamDesc.Type.DATE_ONLY,
        ParamDesc.Type.USER_OR_GROUP
    );

    /**
     * Platform parameter read once in the constructor; it sets both the idle expiry of cached
     * Python sessions and the interval of the cleanup timer.
     */
    private static final String PYTHON_SESSION_EXPIRATION_MINUTES_PARAM =
        "dku.mira.dynamicFields.pythonSessionExpirationMinutes";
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
     * Maps a session key from getSessionKey to a live Python worker; removals go through
     * DynamicFieldsPythonSessionCloser, which shuts the worker down once it is idle.
     */
    private final Cache<String, DynamicFieldsPythonSession> pythonSessions;

    MiraDynamicFieldsService() {
        // Values below one are raised to one minute, so a configured 0 or a negative number still
        // gives a one-minute expiry and a positive timer period.
        final long pythonSessionExpirationMinutes = Math.max(
            1L,
            DKUApp.getParams().getLongParam(
                PYTHON_SESSION_EXPIRATION_MINUTES_PARAM,
                DEFAULT_PYTHON_SESSION_EXPIRATION_MINUTES
            )
        );
        // Holds at most 32 workers; adding a 33rd evicts one, and eviction is handled by the same
        // lease-aware close path as expiry.
        this.pythonSessions = CacheBuilder.newBuilder()
            .maximumSize(32L)
            .expireAfterAccess(pythonSessionExpirationMinutes, TimeUnit.MINUTES)
            .removalListener(new DynamicFieldsPythonSessionCloser())
            .build();

        // Eviction does not run unless an operation on the cache triggers it, so
        // the cache is cleaned up periodically to close expired python sessions.
        final Timer cacheExpirationTimer = new Timer("MiraDynamicFields-cleanup", true);
        // The timer is a daemon thread, so it does not keep the JVM alive; it runs first after one
        // expiry interval and then repeats at that interval (5 minutes with the default).
        final long delay = TimeUnit.MINUTES.toMillis(pythonSessionExpirationMinutes);
        cacheExpirationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logger.info("Perform routine cleanup on MIRA dynamic field Python sessions ("
                    + pythonSessions.size() + " sessions open)");
                pythonSessions.cleanUp();
            }
        }, delay, delay);
    }

    /**
     * Always returns normalized settings, so callers see a resolved code env selection and never a
     * null one.
     */
    public MiraSettings getSettings() throws IOException {
        return normalizeSettings(miraSettingsService.getSettings_AutoTXN());
    }

    /**
     * Returns a new list, so callers can change it without touching the settings object.
     */
    public List<ParamDesc> getAgentDynamicFieldDefinitions() throws IOException {
        final MiraSettings settings = getSettings();
        return new ArrayList<ParamDesc>(settings.agentDynamicFields);
    }

    /**
     * Normalizes in two steps, here and then topic modeling families, before persisting; the
     * saved, returned object is the normalized one.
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
     * Reports problems as a message instead of throwing: null means the definitions are valid,
     * otherwise the message includes the chain of causes.
     */
    public @Nullable String getDynamicFieldsConfigValidationWarning(MiraSettings settings) {
        MiraSettings normalized = normalizeSettings(settings);
        try {
            validateDynamicFieldDefinitions(normalized);
            return null;
        } catch (Exception e) {
            return ExceptionUtils.getMessageWithCauses(e);
        }
    }

    /**
     * With no Python setup file configured, the code env is never used, so it is not checked and
     * no warning is given.
     */
    public @Nullable String getDynamicFieldsCodeEnvValidationWarning(AuthCtx authCtx, MiraSettings settings) {
        MiraSettings normalized = normalizeSettings(settings);
        if (StringUtils.isBlank(normalized.agentDynamicFieldsParamsPythonSetup)) {
            return null;
        }
        try {
            // Runs the same resolution as at execution time, so a missing explicit env name or a
            // missing USE privilege shows up here as a warning.
            validateCodeEnvSelection(authCtx, normalized.agentDynamicFieldsCodeEnvSelection);
            return null;
        } catch (Exception e) {
            return ExceptionUtils.getMessageWithCauses(e);
        }
    }

    /**
     * Resolve the dynamic-choice field, the configured Python code and the code env to run it with.
     */
    public PreparedDynamicChoices prepareDynamicChoices(AuthCtx authCtx, String parameterName) throws Exception {
        // Each call reads settings afresh, so edits to field definitions or to the script take
        // effect on the next request.
        MiraSettings settings = getSettings();
        List<ParamDesc> fields = new ArrayList<ParamDesc>(settings.agentDynamicFields);
        // Null entries are skipped, and the first field with a matching name wins; validation
        // rejects duplicate names, but settings read here are not validated.
        ParamDesc field = fields.stream()
            .filter(candidate -> candidate != null && StringUtils.equals(candidate.name, parameterName))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown MIRA dynamic field: " + parameterName));
        Preconditions.checkArgument(
            field.type == ParamDesc.Type.SELECT,
            "Dynamic choices are only supported for SELECT fields, got %s",
            field.type
        );
        Preconditions.checkArgument(
            Boolean.TRUE.equals(field.getChoicesFromPython),
            "Field %s is not configured to get choices from Python",
            parameterName
        );
        // Passing true makes a blank setup path throw. This field is itself a Python-choice
        // SELECT, so when no exception is thrown the returned path is never null.
        String pythonFilePath = resolveConfiguredPythonFilePath(settings, true);
        // Null means the file does not exist in lib/python; the check below turns both null and
        // blank content into an IllegalArgumentException.
        String pythonCode = getConfiguredPythonCode(pythonFilePath);
        Preconditions.checkArgument(
            StringUtils.isNotBlank(pythonCode),
            "The configured Python file %s is empty or missing",
            pythonFilePath
        );
        // The code env name is resolved last, after the USE privilege check; it is null when the
        // built-in env is selected.
        return new PreparedDynamicChoices(field, fields, pythonCode, resolveCodeEnvName(authCtx, settings.agentDynamicFieldsCodeEnvSelection));
    }

    public DynamicChoicesResponse executeDynamicChoices(AuthCtx authCtx, KnownAgent agent, PreparedDynamicChoices prepared) throws Exception {
        Preconditions.checkNotNull(authCtx, "authCtx is required");
        Preconditions.checkNotNull(agent, "agent is required");
        Preconditions.checkNotNull(prepared, "prepared dynamic choices are required");
        // The request payload marks this as a custom choices call and names the parameter and its
        // type, for example parameterName "region" with parameterType "SELECT".
        final JsonObject payload = new JsonObject();
        payload.addProperty("customChoices", true);
        payload.addProperty("parameterName", prepared.field.name);
        payload.addProperty("parameterType", prepared.field.type.name());
        // Context sent alongside the values: the full agent, the requested field definition and
        // all field definitions, so the script can look at sibling fields.
        final JsonObject context = new JsonObject();
        context.add("agent", JSON.toJsonElement(agent));
        context.add("field", JSON.toJsonElement(prepared.field));
        context.add("fields", JSON.toJsonElement(prepared.fields));
        // A null dynamicFields becomes an empty object; otherwise a deep copy is sent, so the
        // agent's own JSON object is not shared with the request.
        JsonObject dynamicFields = agent.dynamicFields == null ? new JsonObject() : (JsonObject) JSON.deepCopy(agent.dynamicFields);
        JsonObject result = executePythonDo(
            authCtx,
            prepared.pythonCode,
            prepared.codeEnvName,
            new PluginSetupPythonKernel.DoRequest(payload, new PluginSettingsResolver.ResolvedSettings(dynamicFields, context), Collections.emptyList())
        );
        // A null parse result becomes an empty response, and normalizeChoices always returns a
        // non-null list, so callers get a list even when the script returns nothing.
        DynamicChoicesResponse response = JSON.parse(result, DynamicChoicesResponse.class);
        if (response == null) {
            response = new DynamicChoicesResponse();
        }
        response.choices = normalizeChoices(response.choices);
        return response;
    }

    /**
     * The session key ties a worker to the user, the code env and the exact script text, so a
     * script edit or another user never reuses a worker.
     */
    private JsonObject executePythonDo(AuthCtx authCtx, String pythonCode, @Nullable String codeEnvName, PluginSetupPythonKernel.DoRequest request) throws Exception {
        final String sessionKey = getSessionKey(authCtx, pythonCode, codeEnvName);
        // The lease marks the session as in use for the whole call; closing it releases the use
        // and may trigger a deferred shutdown.
        try (DynamicFieldsPythonSessionLease lease = acquireSessionLease(sessionKey, authCtx, pythonCode, codeEnvName)) {
            DynamicFieldsPythonSession session = lease.getSession();
            try {
                // The link takes one request at a time, so concurrent callers sharing a session
                // wait here in turn instead of interleaving messages.
                synchronized (session.link) {
                    JsonObject result = session.link.execute(request, JsonObject.class, "Failed to execute MIRA dynamic fields Python code");
                    // Touch the session so that expireAfterAccess counts this use.
                    pythonSessions.getIfPresent(sessionKey);
                    return result;
                }
            } catch (SocketBlockLinkException e) {
                // After a link or IO failure the worker is assumed unusable. Invalidating it
                // removes it from the cache, and the lease keeps the actual shutdown until this
                // request releases it. The next call then starts a fresh worker.
                pythonSessions.invalidate(sessionKey);
                e.withLogTail(session.kernel);
                throw session.kernel.maybeRethrowAsProcessDied(e);
            } catch (IOException e) {
                pythonSessions.invalidate(sessionKey);
                // Plain IO failures are wrapped with the worker's log tail, so both failure kinds
                // reach the caller in the same form; it may be reported as a process death when
                // the worker has exited.
                throw session.kernel.maybeRethrowAsProcessDied(
                    new SocketBlockLinkIOException("Failed to execute MIRA dynamic fields Python code", e).withLogTail(session.kernel)
                );
            }
        }
    }

    private DynamicFieldsPythonSessionLease acquireSessionLease(
        String sessionKey,
        AuthCtx authCtx,
        String pythonCode,
        @Nullable String codeEnvName
    ) throws Exception {
        // When tryAcquireUse fails, the session is already closing and has been removed from the
        // cache, so the next pass gets or starts another session.
        while (true) {
            DynamicFieldsPythonSession session = getOrCreateSession(sessionKey, authCtx, pythonCode, codeEnvName);
            if (session.tryAcquireUse()) {
                return new DynamicFieldsPythonSessionLease(session);
            }
        }
    }

    private DynamicFieldsPythonSession getOrCreateSession(
        String sessionKey,
        AuthCtx authCtx,
        String pythonCode,
        @Nullable String codeEnvName
    ) throws Exception {
        // Lock-free fast path for the usual case where a worker already exists for this key.
        DynamicFieldsPythonSession existing = pythonSessions.getIfPresent(sessionKey);
        if (existing != null) {
            return existing;
        }

        // Checks again under a lock so that two concurrent first requests for one key start only
        // one worker. The lock covers the whole cache, so startups for different keys also run one
        // after another.
        synchronized (pythonSessions) {
            existing = pythonSessions.getIfPresent(sessionKey);
            if (existing != null) {
                return existing;
            }

            DynamicFieldsPythonSession created = startSession(authCtx, pythonCode, codeEnvName);
            pythonSessions.put(sessionKey, created);
            return created;
        }
    }

    private DynamicFieldsPythonSession startSession(AuthCtx authCtx, String pythonCode, @Nullable String codeEnvName) throws Exception {
        // Each worker gets its own API ticket for the requesting user; the ticket is expired when
        // the worker is closed or fails to start.
        APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "mira_dynamic_fields", null);
        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
        // The random suffix keeps link identifiers of concurrent workers apart.
        final String sessionId = "mira-dynamic-fields-" + SecretKeyGenerator.generate(8);
        final ResponderKernelLink link = new ResponderKernelLink(sessionId, dssPortRange);
        final PluginSetupPythonKernel kernel = new PluginSetupPythonKernel(
            link,
            null,
            GlobalCodeZone.LIB_PYTHON.getPath().getAbsolutePath(),
            ticket,
            "",
            codeEnvName
        );
        try {
            kernel.start();
            final PluginSetupPythonKernel.StartResponse started;
            try {
                // The first message sends the script to the worker, which reports whether it
                // loaded; the StartResponse carries ok and a reason.
                started = link.execute(
                    new PluginSetupPythonKernel.StartRequest(pythonCode),
                    PluginSetupPythonKernel.StartResponse.class,
                    "Failed to start MIRA dynamic fields Python worker"
                );
            } catch (SocketBlockLinkException e) {
                e.withLogTail(kernel);
                throw kernel.maybeRethrowAsProcessDied(e);
            }
            // A missing response counts as a failed start, so the message reads "no response"
            // rather than showing a null reason.
            if (started == null || !started.ok) {
                throw new IllegalArgumentException(
                    "Failed to start MIRA dynamic fields Python worker: " + (started == null ? "no response" : started.reason)
                );
            }
            return new DynamicFieldsPythonSession(sessionId, ticket, link, kernel);
        } catch (Exception e) {
            closeKernel(link, kernel, ticket);
            throw e;
        }
    }

    private String getSessionKey(AuthCtx authCtx, String pythonCode, @Nullable String codeEnvName) {
        // Hashing keeps keys short for large scripts; a null env or null code becomes "" first.
        // For example, user "u1" with the built-in env and script S gives "u1:" followed by the
        // SHA-256 hex of "\n" + S.
        return authCtx.getIdentifier() + ":" + DigestUtils.sha256Hex(StringUtils.defaultString(codeEnvName) + "\n" + StringUtils.defaultString(pythonCode));
    }

    /**
     * Shutdown steps run in a fixed order: tell the worker to stop, close the link, then kill the
     * process. Each step catches its own failure and only logs it, so a failing step never skips a
     * later one.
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
            // In finally, so the ticket is expired even if killing the process throws.
            apiTicketService.expireTicket(ticket);
        }
    }

    /**
     * The cache calls this on every removal, whether by expiry, size eviction, invalidate or
     * replacement. It only asks the session to close, because a request may still be using it.
     */
    private class DynamicFieldsPythonSessionCloser
        implements RemovalListener<String, DynamicFieldsPythonSession> {
        @Override
        public void onRemoval(RemovalNotification<String, DynamicFieldsPythonSession> notification) {
            DynamicFieldsPythonSession session = notification.getValue();
            if (session == null) {
                return;
            }
            session.requestClose();
        }
    }

    /**
     * Returns null only when no setup file is configured. The flag decides whether that is an
     * error while some SELECT field wants Python choices.
     */
    private @Nullable String resolveConfiguredPythonFilePath(MiraSettings settings, boolean requirePythonFileWhenDynamicChoices) {
        if (StringUtils.isNotBlank(settings.agentDynamicFieldsParamsPythonSetup)) {
            return validatePythonFilePath(settings.agentDynamicFieldsParamsPythonSetup);
        }
        Preconditions.checkArgument(
            !requirePythonFileWhenDynamicChoices || !hasDynamicChoiceField(settings.agentDynamicFields),
            "The dynamic field configuration must define agentDynamicFieldsParamsPythonSetup when getChoicesFromPython is used"
        );
        return null;
    }

    /**
     * Reads inside a read transaction on lib/python that is closed after the read; a path that is
     * not a file gives null rather than an error.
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
     * Rejects an empty path or a leaf without a case-insensitive ".py" suffix, so "helpers.PY"
     * passes and "helpers.txt" fails.
     */
    private String validatePythonFilePath(@Nullable String pythonFilePath) {
        final String normalized = normalizePythonFilePath(pythonFilePath);
        final RelFile relativePath = RelFile.fromPath(normalized);
        Preconditions.checkArgument(
            relativePath.length() > 0 && StringUtils.endsWithIgnoreCase(relativePath.getLeafName(), ".py"),
            "Invalid Python file path '%s'. Use a .py file stored under Global Shared Code / lib/python",
            normalized
        );
        return relativePath.getFullPath();
    }

    /**
     * Trims, turns backslashes into slashes, strips leading slashes and collapses repeated ones,
     * so "  /utils\\\\helpers.py " becomes "utils/helpers.py".
     */
    private String normalizePythonFilePath(@Nullable String pythonFilePath) {
        String normalized = StringUtils.trimToEmpty(pythonFilePath).replace('\\', '/');
        normalized = normalized.replaceAll("^/+", "");
        normalized = normalized.replaceAll("/+", "/");
        return normalized;
    }

    /**
     * Validates again, so every path that reaches a transaction has passed the .py check.
     */
    private RelFile getLibPythonFile(String pythonFilePath) {
        return RelFile.fromPath(validatePythonFilePath(pythonFilePath));
    }

    /**
     * Raises IllegalArgumentException, not IOException, when the file is absent, so validation
     * reports it as a configuration problem.
     */
    private void validateConfiguredPythonFileExists(String pythonFilePath) throws IOException {
        RelFile pythonFile = getLibPythonFile(pythonFilePath);
        try (Transaction t = beginLibPythonReadTransaction()) {
            Preconditions.checkArgument(
                t.isFile(pythonFile),
                "Python file '%s' was not found in Global Shared Code / lib/python",
                pythonFilePath
            );
        }
    }

    private Transaction beginLibPythonReadTransaction() {
        return globalCodeTransactionProviderService.getTransactionProvider(GlobalCodeZone.LIB_PYTHON).beginRead();
    }

    /**
     * Adds code env normalization on top of the settings service's own normalization; the
     * selection field is replaced on the returned object.
     */
    private MiraSettings normalizeSettings(@Nullable MiraSettings settings) {
        MiraSettings normalized = miraSettingsService.normalizeSettings(settings);
        normalized.agentDynamicFieldsCodeEnvSelection = normalizePersistedCodeEnvSelection(normalized.agentDynamicFieldsCodeEnvSelection);
        return normalized;
    }

    /**
     * Works on a new CodeEnvSelection built from the input, so the caller's selection keeps its
     * values. A null input means the built-in env.
     */
    private CodeEnvSelection normalizePersistedCodeEnvSelection(@Nullable CodeEnvSelection selection) {
        CodeEnvSelection normalized = selection == null
            ? CodeEnvSelection.builtInEnvSelection()
            : new CodeEnvSelection(selection);
        // Any mode other than EXPLICIT_ENV collapses to the built-in env and drops the env name,
        // so a stale name never survives a mode change.
        if (normalized.envMode != CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            normalized.envMode = CodeEnvSelection.EnvMode.USE_BUILTIN_MODE;
            normalized.envName = null;
            return normalized;
        }
        normalized.envMode = CodeEnvSelection.EnvMode.EXPLICIT_ENV;
        // A blank explicit name becomes null here. Saving still keeps the selection, but execution
        // rejects it.
        normalized.envName = StringUtils.trimToNull(normalized.envName);
        return normalized;
    }

    /**
     * Stricter than the persisted form: an explicit selection must name an env before any code can
     * run.
     */
    private CodeEnvSelection normalizeCodeEnvSelectionForExecution(@Nullable CodeEnvSelection selection) {
        CodeEnvSelection normalized = normalizePersistedCodeEnvSelection(selection);
        if (normalized.envMode != CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            return normalized;
        }
        Preconditions.checkArgument(
            StringUtils.isNotBlank(normalized.envName),
            "A Python code env must be selected when using EXPLICIT_ENV for MIRA dynamic fields"
        );
        return normalized;
    }

    /**
     * The resolved name is discarded; only the exceptions from resolution matter here.
     */
    private void validateCodeEnvSelection(AuthCtx authCtx, @Nullable CodeEnvSelection selection) throws Exception {
        resolveCodeEnvName(authCtx, selection);
    }

    /**
     * Returns null for the built-in env, and then skips the privilege check. For an explicit env,
     * the permissions service checks that the user has USE privilege on that Python env before the
     * name is returned.
     */
    private String resolveCodeEnvName(AuthCtx authCtx, @Nullable CodeEnvSelection selection) throws Exception {
        CodeEnvSelection normalized = normalizeCodeEnvSelectionForExecution(selection);
        if (normalized.envMode != CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            return null;
        }
        permissionsService.checkCodeEnvPrivileges(
            authCtx,
            CodeEnvModel.EnvLang.PYTHON,
            normalized.envName,
            Privileges.CodeEnvLevelPrivilegeType.USE
        );
        return normalized.envName;
    }

    /**
     * Checks run per field in a fixed order. The first failure throws IllegalArgumentException,
     * which the warning method turns into a message.
     */
    private void validateDynamicFieldDefinitions(MiraSettings settings) {
        List<? extends ParamDesc> fields = settings.agentDynamicFields;
        Set<String> fieldNames = new HashSet<String>();
        for (ParamDesc field : fields) {
            Preconditions.checkArgument(
                field != null && field.type != null,
                "Each dynamic field must define a valid type"
            );
            Preconditions.checkArgument(
                SUPPORTED_DYNAMIC_FIELD_TYPES.contains(field.type),
                "Unsupported dynamic field type for %s: %s. Supported types are %s",
                field.name,
                field.type,
                SUPPORTED_DYNAMIC_FIELD_TYPES
            );
            // Separators are layout only, so they need no name and are left out of the duplicate
            // check.
            if (field.type == ParamDesc.Type.SEPARATOR) {
                continue;
            }
            Preconditions.checkArgument(
                StringUtils.isNotBlank(field.name),
                "Each dynamic field must define a non-empty name"
            );
            // Set.add returns false for a name already seen. The match is case-sensitive, so
            // "Region" and "region" are both allowed.
            Preconditions.checkArgument(
                fieldNames.add(field.name),
                "Duplicate dynamic field name: %s",
                field.name
            );
            // A static SELECT needs at least one choice; a Python-backed SELECT gets its choices
            // at request time instead.
            if (field.type == ParamDesc.Type.SELECT && !Boolean.TRUE.equals(field.getChoicesFromPython)) {
                Preconditions.checkArgument(
                    field.selectChoices != null && !field.selectChoices.isEmpty(),
                    "SELECT field %s must define selectChoices or set getChoicesFromPython to true",
                    field.name
                );
            }
        }

        // Same rule as resolveConfiguredPythonFilePath with its flag set, applied here at
        // validation time.
        Preconditions.checkArgument(
            !hasDynamicChoiceField(fields) || StringUtils.isNotBlank(settings.agentDynamicFieldsParamsPythonSetup),
            "The dynamic field configuration must define agentDynamicFieldsParamsPythonSetup when getChoicesFromPython is used"
        );
        if (StringUtils.isNotBlank(settings.agentDynamicFieldsParamsPythonSetup)) {
            try {
                // An IOException from the transaction is wrapped, so every failure of this method
                // is an IllegalArgumentException.
                validateConfiguredPythonFileExists(settings.agentDynamicFieldsParamsPythonSetup);
            } catch (IOException e) {
                throw new IllegalArgumentException(
                    "Failed to validate Python file '" + settings.agentDynamicFieldsParamsPythonSetup + "'",
                    e
                );
            }
        }
    }

    /**
     * True when at least one non-null field is a SELECT with getChoicesFromPython set to TRUE; a
     * null flag counts as false.
     */
    private boolean hasDynamicChoiceField(List<? extends ParamDesc> fields) {
        return fields.stream().anyMatch(field -> field != null
            && field.type == ParamDesc.Type.SELECT
            && Boolean.TRUE.equals(field.getChoicesFromPython));
    }

    /**
     * Drops null choices and those with a blank value, and fills a blank label from the value. For
     * example, [{value "a", label ""}, {value " "}, null] becomes [{value "a", label "a"}]. Kept
     * choices are changed in place.
     */
    private List<ParamDesc.SelectChoice> normalizeChoices(@Nullable List<ParamDesc.SelectChoice> choices) {
        if (choices == null) {
            return new ArrayList<ParamDesc.SelectChoice>();
        }
        List<ParamDesc.SelectChoice> normalized = new ArrayList<ParamDesc.SelectChoice>();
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
     * Carries what prepareDynamicChoices resolved and checked, so executeDynamicChoices can run
     * with an agent without reading settings or checking privileges again.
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
     * Shape that the worker's JSON result is parsed into; the default empty list stands when the
     * result has no choices.
     */
    public static class DynamicChoicesResponse {
        public List<ParamDesc.SelectChoice> choices = new ArrayList<ParamDesc.SelectChoice>();

    }

    /**
     * Ties one use of a session to a try-with-resources block, so the use is released on every
     * exit path.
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
            // Closing is idempotent, so a second close does not release a use twice, which would
            // trip the activeUses check.
            if (closed) {
                return;
            }
            closed = true;
            session.releaseUse();
            // Releasing may be the moment a closed-down session can go, and running cache
            // maintenance here also processes entries that expired in the meantime.
            pythonSessions.cleanUp();
        }
    }

    /**
     * One running Python worker with its link and ticket. lifecycleLock guards activeUses,
     * closeRequested and closed, and closed makes sure closeKernel runs at most once.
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

        private DynamicFieldsPythonSession(
            String id,
            APITicketService.Ticket ticket,
            ResponderKernelLink link,
            PluginSetupPythonKernel kernel
        ) {
            this.id = id;
            this.ticket = ticket;
            this.link = link;
            this.kernel = kernel;
        }

        private boolean tryAcquireUse() {
            synchronized (lifecycleLock) {
                // After a close request no new use is granted, so the count of active uses can
                // only fall toward zero.
                if (closeRequested || closed) {
                    return false;
                }
                activeUses++;
                return true;
            }
        }

        private void releaseUse() {
            final boolean shouldClose;
            synchronized (lifecycleLock) {
                // Each release must match a granted use; an unmatched release throws
                // IllegalStateException.
                Preconditions.checkState(activeUses > 0, "No active use to release for session %s", id);
                activeUses--;
                // The last release after a close request performs the deferred shutdown; the
                // closed flag stops requestClose from doing it again.
                shouldClose = closeRequested && activeUses == 0 && !closed;
                if (shouldClose) {
                    closed = true;
                }
            }
            if (shouldClose) {
                logger.info("Destroy evicted MIRA dynamic field Python session " + id + " after in-flight requests completed");
                // The shutdown runs outside lifecycleLock, so slow process teardown does not block
                // other callers of this session's lock.
                closeKernel(link, kernel, ticket);
            }
        }

        private void requestClose() {
            final boolean shouldClose;
            final boolean deferred;
            final int deferredActiveUses;
            synchronized (lifecycleLock) {
                // A repeated removal notification, or one arriving after a deferred close, does
                // nothing.
                if (closed) {
                    return;
                }
                closeRequested = true;
                // An idle session is closed at once. Otherwise the shutdown is left to the final
                // releaseUse, and the session just logs how many requests are still running.
                if (activeUses == 0) {
                    closed = true;
                    shouldClose = true;
                    deferred = false;
                    deferredActiveUses = 0;
                } else {
                    shouldClose = false;
                    deferred = true;
                    deferredActiveUses = activeUses;
                }
            }
            if (deferred) {
                logger.info("Delay shutdown of MIRA dynamic field Python session " + id + " because it is still serving " + deferredActiveUses + " request(s)");
                return;
            }
            logger.info("Destroy idle MIRA dynamic field Python session " + id);
            closeKernel(link, kernel, ticket);
        }
    }

    /**
     * Shared by the cleanup timer, the session classes and the shutdown code.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.dynamic-fields");
}
