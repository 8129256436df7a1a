/*
 * Spring controller under /publicapi that returns blueprints as JSON, either all blueprints or a
 * single one by id. Each handler resolves an AuthCtx from the request, passes it to the blueprints
 * service, and writes the result with the inherited writeJSON. Audit fields are declared through
 * @AuditedCall, not emitted in the method body.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.models.ui.UIBlueprint;
import com.daltetra.gh.core.services.blueprints.IBlueprintsService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi")
public class PublicAPIBlueprintsController extends PublicAPIControllerBase {
  @Autowired
  private AuditTrailService auditTrailService;
  @Autowired
  private MetaAuthService authService;
  @Autowired
  private IBlueprintsService blueprintsService;

  @AuditedCall({"msgType", "blueprints-list"})
  @RequestMapping(value = "/blueprints", method = RequestMethod.GET)
  public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    // The service receives only this context, so the blueprints listed depend on the caller's
    // ticket or key.
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);

    writeJSON(resp, blueprintsService.listBlueprints(authCtx));
  }

  @AuditedCall({"msgType", "blueprint-get", "blueprintId", "${blueprintId}"})
  @RequestMapping(value = "/blueprint/{blueprintId}", method = RequestMethod.GET)
  public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String blueprintId) throws Exception {
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);

    // The blueprintId path variable is passed unchanged; for example, GET /publicapi/blueprint/abc
    // looks up "abc".
    UIBlueprint uiBlueprint = blueprintsService.getBlueprint(authCtx, blueprintId);

    writeJSON(resp, uiBlueprint);
  }
}
