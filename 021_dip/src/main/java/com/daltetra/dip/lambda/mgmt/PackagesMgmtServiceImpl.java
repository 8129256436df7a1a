/*
 * Generates a lambda service package as a background future job. startGeneratingPackage builds and
 * initialises a ServicePackager for the target directory, wraps it in a GenerationTask and submits
 * it to the future service. The task's execute runs the packager's build, then publishes a package
 * change event whose details hold the package id, location and endpoint list. generatePackage runs
 * the same path and blocks until the job's final response.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PackagesMgmtServiceImpl implements IPackagesMgmtService {

    /**
     * Describes the job for the future service: a single target, the lambda service itself, keyed
     * by project key and service id, with the service id also used as its display name.
     */
    public static FuturePayload buildFuturePayload(LambdaService srcConfig) {
        FuturePayload fp = new FuturePayload();
        fp.action = "create_lambda_package";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(srcConfig.projectKey, srcConfig.id, srcConfig.id,
            ITaggingService.TaggableType.LAMBDA_SERVICE.name()));
        fp.displayName = "Generating DS\u039b package";
        return fp;
    }

    /**
     * done stays null until execute completes, so getResult reports no result while the build is
     * in progress or after the build throws.
     */
    class GenerationTask extends FutureThread<InfoMessage.InfoMessages> {

        ServicePackager packager;

        File destdir;

        InfoMessage.InfoMessages done = null;

        private final FuturePayload futurePayload;

        public GenerationTask(DSSAuthCtx login, ServicePackager packager, File destdir) {
            super(login);
            this.packager = packager;
            this.destdir = destdir;
            // Built once here from the packager's source config and returned unchanged by
            // getPayload.
            futurePayload = buildFuturePayload(packager.srcConfig);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public InfoMessage.InfoMessages getResult() {
            return done;
        }

        @Override
        public double getDangerosity() {
            return 0.0;
        }

        @Override
        public void execute() throws Exception {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            // Build messages collect in ret; the event is published and the result is set only
            // after the build returns without throwing.
            packager.build_NT(ret);

            JsonObject details = new JsonObject();
            // The package id is the destination directory's own name, e.g. a directory ending in
            // v3 gives packageId "v3".
            details.addProperty("packageId", destdir.getName());
            details.addProperty("location", destdir.getAbsolutePath());
            JsonArray endpoints = new JsonArray();
            for (DSSLambdaEndpointConfig ep : packager.srcConfig.endpoints) {
                JsonObject epo = new JsonObject();
                epo.addProperty("id", ep.id);
                epo.addProperty("type", ep.type.name());
                endpoints.add(epo);
            }
            details.add("endpoints", endpoints);

            String projectKey = packager.srcConfig.projectKey;

            // Published immediately, not deferred to the end of a transaction, with the job's
            // owner as the acting user.
            messagingService.publish(new TaggableObjectChangedEvent(ITaggingService.TaggableType.LAMBDA_SERVICE,
                projectKey, packager.srcConfig.id, getOwner(), TaggableObjectChangedEvent.ActionType.LAMBDA_SERVICE_PACKAGE)
                .withDetails(details));

            done = ret;
        }
    }

    @Autowired
    private FutureService futureService;

    @Autowired
    private PubSubService messagingService;

    @Override
    public FutureResponse<InfoMessage.InfoMessages> startGeneratingPackage(File destdir, String projectKey, LambdaService srcConfig,
            AuthCtx liu, boolean forDev) throws Exception {

        assert destdir.isDirectory();

        // init runs on the caller's thread before submission, so its failures are thrown from this
        // method and not from the job.
        ServicePackager sp = new ServicePackager(liu, projectKey, srcConfig, destdir, forDev);
        sp.init();

        // The cast requires the caller's AuthCtx to be a DSSAuthCtx; any other implementation
        // fails here with a ClassCastException.
        GenerationTask gt = new GenerationTask((DSSAuthCtx) liu, sp, destdir);

        // The anonymous TypeToken keeps the full generic response type available at run time.
        return futureService.runFuture(gt, 1, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {
        });
    }

    @Override
    public void generatePackage(File destdir, String projectKey, LambdaService srcConfig, AuthCtx liu) throws Exception {

        // Always builds a non-dev package. If the first response already has a result the job has
        // finished; otherwise this blocks on the job id until the final response, which is not
        // returned.
        FutureResponse<InfoMessage.InfoMessages> fr = startGeneratingPackage(destdir, projectKey, srcConfig, liu, false);
        if (!fr.hasResult) {
            fr = futureService.waitForFinalResponse(fr.jobId);
        }
    }

}
