/*
 * Spring controller under /publicapi that returns custom pages as JSON, either all pages or a
 * single page by id. Each handler resolves an AuthCtx from the request, passes it to the custom
 * pages service, and writes the result with the inherited writeJSON. Audit fields are declared
 * through @AuditedCall.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.services.custom_pages.ICustomPagesService;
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
public class PublicAPICustomPagesController extends PublicAPIControllerBase {
  @Autowired
  private MetaAuthService authService;
  @Autowired
  private ICustomPagesService customPagesService;


  @AuditedCall({"msgType", "custom-pages-list"})
  @RequestMapping(value = "/custom-pages", method = RequestMethod.GET)
  public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    // The context is resolved before the service call, and the service result is written directly
    // without being held in a local variable.
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);

    writeJSON(resp, customPagesService.listCustomPages(authCtx));
  }

  @AuditedCall({"msgType", "custom-page-get", "customPageId", "${customPageId}"})
  @RequestMapping(value = "/custom-page/{customPageId}", method = RequestMethod.GET)
  public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String customPageId) throws Exception {
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);

    // The customPageId path variable is passed unchanged; for example, GET
    // /publicapi/custom-page/p1 looks up "p1".
    CustomPage customPage = customPagesService.getCustomPage(authCtx, customPageId);

    writeJSON(resp, customPage);
  }

}
