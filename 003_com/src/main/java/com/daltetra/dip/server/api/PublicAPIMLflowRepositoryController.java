/*
 * Answers a small set of MLflow model-registry REST calls under a preview path. Each handler reads
 * the project key header, checks read privilege inside a short read transaction, and logs a
 * warning naming the servlet path. It then builds an MLflow protobuf response with JsonFormat and
 * returns it as JSON text. Nothing is stored or looked up: responses echo request values and fill
 * the remaining fields with fixed placeholder values. Each call is audited with its project key.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.mlflow.api.proto.ModelRegistry;
import com.daltetra.dss.shadelib.org.mlflow_project.google.protobuf.util.JsonFormat;

import java.util.ArrayList;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The version segment must be a single digit, a dot and a single digit, so "1.0" matches but
 * "10.0" does not.
 */
@Controller
@RequestMapping("/publicapi/api/{version:\\d\\.\\d}/preview/mlflow")
public class PublicAPIMLflowRepositoryController extends PublicAPIMLflowBaseController {
    @Autowired private TransactionService transactionService;

    /**
     * Request body for registered-model creation; only name is read.
     */
    public static class DSSRegisteredModelCreation {
        String name;
    }
    @AuditedCall(value={"msgType", "create_registered_model", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/registered-models/create", method = RequestMethod.POST)
    public String createRegisteredModel(HttpServletRequest req, @RequestBody DSSRegisteredModelCreation info) throws Exception {
        // The header is read before any transaction or authentication, so a missing key fails fast
        // with IllegalArgumentException.
        String projectKey = getProjectKeyFromHeaders(req);
        // The transaction only wraps the privilege check and is closed before the response is
        // built.
        try(Transaction t = transactionService.beginRead()) {
            checkRead(req, projectKey);
        }

        logger.warnV("Calling noop registry method %s", req.getServletPath());

        // The registered model's description is set to its name.
        return JsonFormat.printer().print(ModelRegistry.CreateRegisteredModel.Response.newBuilder()
            .setRegisteredModel(ModelRegistry.RegisteredModel.newBuilder().setName(info.name).setDescription(info.name)));
    }

    /**
     * Field names mirror MLflow's snake_case JSON keys, such as run_id, so the incoming body binds
     * to them directly.
     */
    public static class DSSCreateModelVersion {
        String name;
        String source;
        String run_id;
    }
    @AuditedCall(value={"msgType", "create_registered_model_version", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/model-versions/create", method = RequestMethod.POST)
    public String createRegisteredModelVersion(HttpServletRequest req, @RequestBody DSSCreateModelVersion info) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try(Transaction t = transactionService.beginRead()) {
            checkRead(req, projectKey);
        }

        logger.warnV("Calling noop registry method %s", req.getServletPath());

        // Only name, source and run_id come from the request; the version is a fixed literal, both
        // timestamps are the current time in milliseconds, the status is READY, and the remaining
        // string fields are placeholders.
        return JsonFormat.printer().print(ModelRegistry.CreateModelVersion.Response.newBuilder()
            .setModelVersion(ModelRegistry.ModelVersion.newBuilder().setName(info.name).setVersion("42")
                .setCreationTimestamp(System.currentTimeMillis()).setLastUpdatedTimestamp(System.currentTimeMillis())
                .setUserId("dummy").setCurrentStage("dummy").setDescription("dummy").setSource(info.source)
                .setRunId(info.run_id).setStatus(ModelRegistry.ModelVersionStatus.READY).setStatusMessage("dummy")
                .addAllTags(new ArrayList<>()).setRunLink("dummy")));

    }

    @AuditedCall(value={"msgType", "get_registered_model", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/registered-models/get", method = RequestMethod.GET)
    public String getRegisteredModel(HttpServletRequest req, @RequestParam String name) throws Exception {
        // name is a required request parameter, so a call without it is rejected by Spring before
        // this body runs.
        String projectKey = getProjectKeyFromHeaders(req);
        try(Transaction t = transactionService.beginRead()) {
            checkRead(req, projectKey);
        }

        logger.warnV("Calling noop registry method %s", req.getServletPath());

        // As in createRegisteredModel, the description echoes the requested name.
        return JsonFormat.printer().print(ModelRegistry.GetRegisteredModel.Response.newBuilder()
            .setRegisteredModel(ModelRegistry.RegisteredModel.newBuilder().setName(name).setDescription(name)));
    }

    @AuditedCall(value={"msgType", "get_registered_model_version", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/model-versions/get", method = RequestMethod.GET)
    public String getRegisteredModelVersion(HttpServletRequest req, @RequestParam String name, @RequestParam String version) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try(Transaction t = transactionService.beginRead()) {
            checkRead(req, projectKey);
        }

        logger.warnV("Calling noop registry method %s", req.getServletPath());

        // The requested version string is echoed back unparsed, so any value, for example "7" or
        // "abc", yields a READY version with placeholder metadata.
        return JsonFormat.printer().print(ModelRegistry.GetModelVersion.Response.newBuilder()
            .setModelVersion(ModelRegistry.ModelVersion.newBuilder().setName(name).setVersion(version)
                .setCreationTimestamp(System.currentTimeMillis()).setLastUpdatedTimestamp(System.currentTimeMillis())
                .setUserId("dummy").setCurrentStage("dummy").setDescription("dummy").setSource("dummy")
                .setRunId("dummy").setStatus(ModelRegistry.ModelVersionStatus.READY).setStatusMessage("dummy")
                .addAllTags(new ArrayList<>()).setRunLink("dummy")));
    }

    /**
     * Shared by all handlers for the warning each one logs before answering.
     */
    public static DKULogger logger = DKULogger.getLogger("dip.publicapi.mlflow.repository");

}
