/*
 * Spring service that creates and refreshes endpoint and service OpenAPI docs through
 * OpenAPIHelper. generateEndpointOpenAPIDoc builds one endpoint's swagger, definitions first and
 * then its path, and wraps the JSON in an OpenAPIDoc. updateServiceEndpointsAutomatedOpenAPIDoc
 * regenerates the docs of non-manual endpoints after resolving each endpoint's saved model with a
 * permission check. generateServiceOpenAPIDocContent merges enabled endpoint docs into the
 * service-level JSON.
 */
package com.daltetra.dip.server.openapi;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.io.swagger.models.Swagger;
import com.daltetra.dss.shadelib.io.swagger.util.Json;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSPredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.daltetra.lambda.model.studioconfig.OpenAPIDoc;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OpenAPIService {
    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    public static final String OPENAPIDOC_FILENAME = "swagger.json";

    public OpenAPIService()
    {
    }

    public void addDefaultOpenAPIDocToEndpoint(DSSLambdaEndpointConfig endpointObj, SavedModel savedModel)
            throws IOException
    {

        // New docs start disabled, and endpoint types without automated support are forced into
        // manual mode, so they get example definitions and the placeholder description.
        endpointObj.openAPI = generateEndpointOpenAPIDoc(
                endpointObj,
                savedModel,
                false /* by default disable generated doc */,
                !OpenAPIHelper.endpointTypeSupportAutomatedMode(endpointObj.type));

        logger.infoV("Create default OpenAPI Doc for Endpoint %s", endpointObj.id);
    }

    /* This function should properly handle null openAPI fields in the Endpoint objects contained
       by the provided LambdaService object, as this object may come from front-end for edition. */
    public void updateServiceEndpointsAutomatedOpenAPIDoc(HttpServletRequest req, String projectKey, LambdaService serviceObj)
            throws IOException, DKUSecurityException
    {
        for (DSSLambdaEndpointConfig epc : serviceObj.endpoints) {
            // Manual docs are left untouched; a missing doc gets a default one, and an existing
            // automated doc is regenerated with its enabled flag kept.
            if (epc.openAPI == null || !epc.openAPI.isManual) {
                // Resolving the model checks project read access, so a caller without it gets
                // DKUSecurityException here, after earlier endpoints in the loop have already been
                // updated.
                SavedModel savedModel = getSavedModelFromEndpointForOpenAPIDocGenerationOrNull_Check(req, projectKey, epc);

                if (epc.openAPI == null) {
                    addDefaultOpenAPIDocToEndpoint(epc, savedModel);
                } else {
                    // Passing isManual false lets automated definitions be used when the model
                    // qualifies; the old description survives because epc.openAPI still holds the
                    // previous doc during this call.
                    epc.openAPI = generateEndpointOpenAPIDoc(epc, savedModel, epc.openAPI.enabled, false);

                    logger.infoV("Updated OpenAPI doc for Service %s Endpoint %s",
                            serviceObj.id,
                            epc.id);
                }
            }
        }
    }

    public @Nullable SavedModel getSavedModelFromEndpointForOpenAPIDocGenerationOrNull_Check (
            HttpServletRequest req,
            String projectKey,
            DSSLambdaEndpointConfig endpointObj
    )
            throws IOException, DKUSecurityException {
        SavedModel savedModel = null;
        // Only prediction endpoints reference a saved model; every other type returns null and so
        // gets default definitions.
        switch (endpointObj.type) {
            case STD_PREDICTION:
            case STD_MULTITARGET_PREDICTION:
                /* resolves the model reference, possibly in another project, and checks read access to it */
                String modelRef = ((DSSPredictionEndpointConfig) endpointObj).modelRef;
                if (StringUtils.isNotBlank(modelRef)) {
                    // The reference is resolved against the current project and may point to
                    // another project, so the permission check uses the model's own project key.
                    AnyLoc modelLoc = AnyLoc.resolveSmart(projectKey, modelRef);
                    projectsService.checkPerm(req, modelLoc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);

                    savedModel = savedModelsDAO.getOrNullUnsafe(modelLoc);
                }
                break;
            default:
        }
        if (savedModel == null) {
            logger.debugV("No Saved Model compatible with automatic generation of OpenAPI doc found in Endpoint %s.", endpointObj.id);
        }
        return savedModel;
    }

    public String generateServiceOpenAPIDocContent (
            String serviceId,
            String version,
            String desc,
            List<OpenAPIDoc> serviceEndpointOADs)
    {
        Swagger swagger = new Swagger();
        // Service info is set first, then the endpoint definitions and paths are merged in, and
        // the result is serialised as pretty-printed JSON.
        OpenAPIHelper.enrichSwaggerWithInfo(swagger, serviceId, version, desc);
        OpenAPIHelper.enrichServiceSwaggerWithEndpointsOpenAPIDoc(swagger, serviceEndpointOADs);
        return Json.pretty(swagger);
    }

    /*
        Provide either an already existing SavedModel for automated documentation, or null for a "manual" documentation.
     */
    public OpenAPIDoc generateEndpointOpenAPIDoc(DSSLambdaEndpointConfig endpointConfig, SavedModel sm, boolean enabled, boolean isManual) throws IOException {
        Swagger swagger = new Swagger();
        // leave out the swagger version; it is added back when the service-level doc is built.
        swagger.setSwagger(null);

        // The returned name map is what lets the path's references point at the definitions just
        // added.
        Map<String, String> refMap =
                OpenAPIHelper.enrichSwaggerWithDefinitionsAndGetReferenceMap(swagger, endpointConfig, sm, isManual);

        OpenAPIHelper.enrichSwaggerWithPath(swagger, endpointConfig, refMap);

        return new OpenAPIDoc(
                endpointConfig.id,
                Json.pretty(swagger),
                enabled,
                isManual,
                endpointConfig.openAPI != null ? endpointConfig.openAPI.description : "");
    }

    private static DKULogger logger = DKULogger.getLogger("dku.openapi");
}
