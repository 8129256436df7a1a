/*
 * Serves per-step signoff configuration endpoints for one blueprint version, which is addressed by
 * the blueprintId and versionId in the class-level path. Each handler resolves an AuthCtx,
 * combines the two path segments into a BlueprintVersionId, and calls the signoff configurations
 * service. The service answers with a container covering the whole version. List writes that
 * container's signoffConfigurationHolders list. Get, create and save pick out the single
 * configuration for the requested stepId through findSignoffConfigurationByStepId, which returns
 * an Optional. Delete writes an empty JSON object.
 */
package com.daltetra.gh.core.publicapi.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationHolder;
import com.daltetra.gh.core.services.signoff.IAdminBlueprintVersionSignoffConfigurationsService;
import com.daltetra.gh.security.auth.MetaAuthService;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/publicapi/admin/blueprint/{blueprintId}/version/{versionId}")
public class PublicAPIAdminSignoffConfigurationsController extends PublicAPIControllerBase {
    
    @Autowired
    private MetaAuthService authService;
    
    @Autowired
    private IAdminBlueprintVersionSignoffConfigurationsService adminBlueprintVersionSignoffConfigurationsService;

    /**
     * List signoff configurations for a blueprint version
     */
    @AuditedCall({"msgType", "admin-signoff-configurations-list", "blueprintId", "${blueprintId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/signoffs", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String blueprintId,
            @PathVariable String versionId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Both path segments go into one id, and that id selects the version every service call in
        // this class works on.
        BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(blueprintId, versionId);
        // Only the holders list is written, so the response body is a JSON array rather than the
        // whole container object.
        List<SignoffConfigurationHolder> signoffConfigurationHolders = adminBlueprintVersionSignoffConfigurationsService
            .getBlueprintVersionSignoffConfigurations(authCtx, blueprintVersionId)
            .signoffConfigurationHolders;
        
        writeJSON(resp, signoffConfigurationHolders);
    }

    /**
     * Get a blueprint version signoff configuration by step id
     */
    @AuditedCall({"msgType", "admin-signoff-configuration-get", "blueprintId", "${blueprintId}", "versionId", "${versionId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/workflow/step/{stepId}/signoff", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String blueprintId,
            @PathVariable String versionId,
            @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(blueprintId, versionId);
        // A step with no configuration raises NotFoundException. For example, a missing stepId
        // 'review' yields a message naming 'review' followed by the string form of the version id.
        SignoffConfiguration signoffConfiguration = adminBlueprintVersionSignoffConfigurationsService
            .getBlueprintVersionSignoffConfigurations(authCtx, blueprintVersionId)
            .findSignoffConfigurationByStepId(stepId)
            .orElseThrow(() -> new NotFoundException(String.format("Blueprint Version Signoff Configuration does not exist for stepId '%s': %s", stepId, blueprintVersionId)));
        
        writeJSON(resp, signoffConfiguration);
    }

    /**
     * Create a signoff configuration
     */
    @AuditedCall({"msgType", "admin-signoff-configuration-create", "blueprintId", "${blueprintId}", "versionId", "${versionId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/workflow/step/{stepId}/signoff", method = RequestMethod.POST)
    @GovernAction(ActionType.SIGNOFF_CONFIGURATIONS_CREATE)
    public void create(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String blueprintId,
            @PathVariable String versionId,
            @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        
        // The step comes from the path and is passed to the service separately from the parsed
        // body.
        SignoffConfiguration signoffConfiguration = getRequestBodyAs(req, SignoffConfiguration.class);
        BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(blueprintId, versionId);
        // The response is not the request body. It is the configuration read back by stepId from
        // the container that createSignoffConfiguration returns. Optional.get() throws
        // NoSuchElementException if that container has no entry for the step, rather than the
        // NotFoundException used by get.
        SignoffConfiguration savedSignoffConfiguration = adminBlueprintVersionSignoffConfigurationsService
            .createSignoffConfiguration(authCtx, blueprintVersionId, stepId, signoffConfiguration)
            .findSignoffConfigurationByStepId(stepId)
            .get();    
        
        writeJSON(resp, savedSignoffConfiguration);
    }

    /**
     * Save a blueprint version signoff configuration
     */
    @AuditedCall({"msgType", "admin-signoff-configuration-save", "blueprintId", "${blueprintId}", "versionId", "${versionId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/workflow/step/{stepId}/signoff", method = RequestMethod.PUT)
    @GovernAction(ActionType.SIGNOFF_CONFIGURATIONS_SAVE)
    public void save(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String blueprintId,
            @PathVariable String versionId,
            @PathVariable String stepId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        
        SignoffConfiguration signoffConfiguration = getRequestBodyAs(req, SignoffConfiguration.class);
        BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(blueprintId, versionId);
        // Like create, the response is the configuration re-read by stepId from the returned
        // container, and Optional.get() throws NoSuchElementException if the step is absent.
        SignoffConfiguration savedSignoffConfiguration = adminBlueprintVersionSignoffConfigurationsService
            .saveSignoffConfiguration(authCtx, blueprintVersionId, stepId, signoffConfiguration)
            .findSignoffConfigurationByStepId(stepId)
            .get();    
        
        writeJSON(resp, savedSignoffConfiguration);
    }

    /**
     * Delete a signoff configuration
     */
	@AuditedCall({"msgType", "admin-signoff-configuration-delete", "blueprintId", "${blueprintId}", "versionId", "${versionId}", "stepId", "${stepId}"})
	@RequestMapping(value = "/workflow/step/{stepId}/signoff", method = RequestMethod.DELETE)
	@GovernAction(ActionType.SIGNOFF_CONFIGURATIONS_DELETE)
	public void delete(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String blueprintId,
			@PathVariable String versionId,
			@PathVariable String stepId) throws Exception {
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		
		BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(blueprintId, versionId);
		// Nothing is read back after deletion, so nothing from the service result reaches the
		// response.
		adminBlueprintVersionSignoffConfigurationsService.deleteSignoffConfiguration(authCtx, blueprintVersionId, stepId);
		
        // The empty JSON object is written only after deleteSignoffConfiguration returns without
        // throwing.
        writeEmptyJSONObj(resp);
	}
    
}
