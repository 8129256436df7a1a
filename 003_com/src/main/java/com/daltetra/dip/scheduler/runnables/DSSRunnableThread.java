/*
 * Runs one macro ("runnable") as a tracked future, either inside this process or as a second
 * future that is serialized and run out of core. The outer thread looks up the runnable's
 * metadata, creates an API ticket bound to itself, and arranges for an abort to reach the ticket.
 * It then takes one of two paths: it builds and runs the runnable directly, or it hands a
 * DSSRemoteRunnableThread to the FutureService and waits for its final response. The ticket is
 * deregistered and expired whichever path ran and whether it succeeded or threw. The nested remote
 * thread carries the ticket secret through its JSON adapter, so the remote side can rebuild a
 * ticket.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;

import org.jspecify.annotations.Nullable;

/**
 * Future wrapping one macro run; the payload is computed once at construction from the registry
 * metadata, so getPayload never hits the registry again.
 */
public class DSSRunnableThread extends SimpleFutureThread<DSSRunnableResult> {

    /**
     * Set only on the in-process path of compute, so getLog returns null before the run starts and
     * for the whole of an out-of-core run.
     */
    private @Nullable DSSRunnable runnable;

    private final File contextDir;
    private final String projectKey;
    private final JsonObject params;
    private final String runnableType;
    private final FuturePayload futurePayload;

    private final APITicketService apiTicketService;
    private final FutureService futureService;

    /**
     * Describes the future as a "macro" action with one RUNNABLE target; for a label "Clean logs"
     * and remote=true the display name is "Running Clean logs (out of core)", and with
     * remote=false the suffix is dropped.
     */
    static public FuturePayload buildFuturePayload(DSSRunnableMeta meta, String projectKey, boolean remote) {
        FuturePayload fp = new FuturePayload();
        fp.action = "macro";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, meta.getType(), meta.getLabel(), "RUNNABLE"));
        fp.displayName  = "Running " + meta.getLabel() + (remote ? " (out of core)" : "");
        return fp;
    }

    public DSSRunnableThread(AuthCtx authCtx, String runnableType, JsonObject params, String projectKey, File contextDir, APITicketService apiTicketService, FutureService futureService) {
        super(authCtx);
        this.runnableType = runnableType;
        this.params = params;
        this.projectKey = projectKey;
        this.contextDir = contextDir;
        this.apiTicketService = apiTicketService;
        this.futureService = futureService;
        this.futurePayload = DSSRunnableThread.buildFuturePayload(DSSRunnableRegistry.getMeta(runnableType), projectKey, false);
    }

    @Override
    protected DSSRunnableResult compute() throws Exception {
        DSSRunnableMeta meta = DSSRunnableRegistry.getMeta(runnableType);

        // The ticket is owned by the caller's auth context and tagged with the macro type; the
        // runnable receives it in both branches below.
        APITicketService.Ticket ticket = apiTicketService.createTicket(owner, "dss_macro:"+meta.getType(), this);
        apiTicketService.registerFutureUsingTicket(ticket, this);
        // The hook turns an abort of this future into an abort through the ticket;
        // try-with-resources closes it before the finally block deregisters and expires the
        // ticket.
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run() {
                apiTicketService.abortFutureUsingTicket(ticket);
            }
        })) {

            // Out of core, the work is delegated to a DSSRemoteRunnableThread that carries the
            // same ticket, and this thread blocks until that future's final response, returning
            // its result as its own.
            if (meta.runOutOfCore()) {
                DSSRemoteRunnableThread ft = new DSSRemoteRunnableThread(owner, runnableType, params, projectKey, contextDir, ticket);
                FutureResponse<DSSRunnableResult> fr = futureService.runFuture(ft, 100, new TypeToken<FutureResponse<DSSRunnableResult>>(){});
                fr = futureService.waitForFinalResponse(fr);
                return fr.result;
            } else {
                // Stored in the field rather than in a local so that getLog can read the
                // runnable's log tail while it runs.
                runnable = meta.buildRunnable(owner, projectKey, params);
                return runnable.run(contextDir, ticket);
            }
        } finally {
            // Deregistration comes before expiry, and both run even when the runnable throws, so
            // no ticket stays live after compute returns.
            apiTicketService.deregisterFutureUsingTicket(ticket, this);
            apiTicketService.expireTicket(ticket);
        }
    }

    @Override
    public SmartLogTail getLog() {
        return runnable != null ? runnable.getLogTail() : null;
    }

    public String getRunnableType() {
        return runnableType;
    }

    @Override
    public FuturePayload getPayload() {
        return futurePayload;
    }

    /**
     * Out-of-core form of the run: it holds only serializable inputs plus the ticket, and compute
     * rebuilds the runnable from the registry on whichever side deserializes it.
     */
    private static class DSSRemoteRunnableThread extends SimpleFutureThread<DSSRunnableResult> {
        private final String runnableType;
        private final JsonObject params;
        private final String projectKey;
        private final File contextDir;
        private final APITicketService.Ticket ticket;

        private final FuturePayload futurePayload;

        static {
            // The adapter is registered when this class is initialized; only the ticket secret
            // crosses the wire, not its id, description or user.
            JSON.registerAdapter(DSSRemoteRunnableThread.class, new JSON.Adapter<DSSRemoteRunnableThread>() {

                @Override
                public DSSRemoteRunnableThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) throws JsonParseException {
                    JsonObject jsonObj = jsonElement.getAsJsonObject();
                    DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                    String runnableType = jsonObj.get("runnableType").getAsString();
                    // A missing key and a JSON null both give a null project key, which matches
                    // what serialize writes when projectKey is null.
                    String projectKey = jsonObj.get("projectKey") != null && !jsonObj.get("projectKey").isJsonNull() ? jsonObj.get("projectKey").getAsString() : null;
                    String contextDirPath = jsonObj.get("contextDirPath").getAsString();
                    String ticketSecret = jsonObj.get("ticketSecret").getAsString();
                    JsonElement paramsObj = jsonObj.get("params");
                    // The params key is optional; it is absent when the serialized thread had null
                    // params, and it then deserializes back to null.
                    JsonObject params = paramsObj != null ? ctx.deserialize(paramsObj, JsonObject.class) : null;
                    // Rebuilds a ticket on the receiving side with a fresh random "Remote_" id,
                    // the original secret and the deserialized owner as user.
                    APITicketService.Ticket ticket = new APITicketService.Ticket().withId("Remote_" + SecretKeyGenerator.generate(12)).withSecret(ticketSecret).withUser(owner).withDescription("Remote ticket");
                    return new DSSRemoteRunnableThread(owner, runnableType, params, projectKey, new File(contextDirPath), ticket);
                }

                @Override
                public JsonElement serialize(DSSRemoteRunnableThread ft, Type type, JsonSerializationContext ctx) {
                    JsonObject ret = new JsonObject();
                    ret.addProperty("runnableType", ft.runnableType);
                    // Gson's addProperty stores a JSON null for a null string, which the
                    // deserializer above accepts.
                    ret.addProperty("projectKey", ft.projectKey);
                    ret.addProperty("ticketSecret", ft.ticket.getSecret());
                    ret.addProperty("contextDirPath", ft.contextDir.getAbsolutePath());
                    ret.add("owner", ctx.serialize(ft.owner));
                    if (ft.params != null) {
                        ret.add("params", ctx.serialize(ft.params));
                    }
                    return ret;
                }
            });
        }

        public DSSRemoteRunnableThread(DSSAuthCtx authCtx, String runnableType, JsonObject params, String projectKey, File contextDir, APITicketService.Ticket ticket) {
            super(authCtx);
            this.runnableType = runnableType;
            this.params = params;
            this.projectKey = projectKey;
            this.contextDir = contextDir;
            this.ticket = ticket;
            this.futurePayload = DSSRunnableThread.buildFuturePayload(DSSRunnableRegistry.getMeta(runnableType), projectKey, true);
        }

        @Override
        public double getDangerosity() {
            return 1.0;
        }

        @Override
        protected DSSRunnableResult compute() throws Exception {
            DSSRunnableMeta meta = DSSRunnableRegistry.getMeta(runnableType);
            // Same steps as the in-process branch of the outer compute, but with no log-tail
            // field, so there is nothing for a log getter here to read.
            DSSRunnable runnable = meta.buildRunnable(owner, projectKey, params);
            return runnable.run(contextDir, ticket);
        }

        public String getRunnableType() {
            return runnableType;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

    }
}
