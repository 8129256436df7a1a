/*
 * Spring controller that serves a blueprint's versions as JSON, either the whole list or a single
 * version. Each handler first resolves an AuthCtx from the request and then passes it, with the
 * path ids, to the blueprints service. It writes the result with the inherited writeJSON. list
 * records its own audit events in a try block. get declares its audit fields through @AuditedCall.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.ui.UIBlueprintVersion;
import com.daltetra.gh.core.services.blueprints.IBlueprintsService;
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
@RequestMapping("/publicapi/blueprint/{blueprintId}")
public class PublicAPIBlueprintVersionsController extends PublicAPIControllerBase {
  @Autowired
  private AuditTrailService auditTrailService;
  @Autowired
  private MetaAuthService authService;
  @Autowired
  private IBlueprintsService blueprintsService;


  @AuditInline
  @RequestMapping(value = "/versions", method = RequestMethod.GET)
  public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
    try {
      // Resolved before any service call, so a failure here reaches the catch and is audited as a
      // failure.
      AuthCtx authCtx = authService.getTicketOrKey_NT(req);

      List<UIBlueprintVersion> uiBlueprintVersions = blueprintsService.listBlueprintVersionsByBlueprint(authCtx, blueprintId);

      // The success event is emitted before writeJSON. If writing the response then throws, the
      // catch also emits a failure event for the same request.
      auditTrailService.generic("blueprint-versions-list").with("blueprintId", blueprintId).emit();
      writeJSON(resp, uiBlueprintVersions);
    } catch (Exception e) {
      // The exception is rethrown after auditing, so the caller still receives the original error.
      auditTrailService.failure("blueprint-versions-list", e).emit();
      throw e;
    }
  }

  @AuditedCall({"msgType", "blueprint-version-get", "blueprintId", "${blueprintId}", "versionId", "${versionId}"})
  @RequestMapping(value = "/version/{versionId}", method = RequestMethod.GET)
  public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId, @PathVariable String versionId) throws Exception {
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);

    // Both path variables form one id; for example, GET /publicapi/blueprint/b1/version/v2 builds
    // the id from "b1" and "v2".
    UIBlueprintVersion uiBlueprintVersion =
      blueprintsService.getBlueprintVersion(authCtx, BlueprintVersionId.build(blueprintId, versionId));

    writeJSON(resp, uiBlueprintVersion);
  }
}
