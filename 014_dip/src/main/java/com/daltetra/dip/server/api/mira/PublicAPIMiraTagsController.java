/*
 * Exposes public HTTP endpoints that list, recolor, rename and delete agent management tags.
 * Listing is open to any authenticated caller and returns only the tags of agents that caller can
 * read. Each change requires admin rights and runs in a write transaction that is committed with a
 * descriptive message. Update and rename read the tag back after changing it and return its name
 * and color, built by a shared converter.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.MiraTagService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIMiraTagsController extends PublicAPIControllerBase {

  @Autowired private TransactionService transactionService;
  @Autowired private MetaAuthService authService;
  @Autowired private IPermissionsService permissionsService;
  @Autowired private MiraTagService tagService;

  @AuditedCall({"msgType", "agent-management-tags-list"})
  @RequestMapping(value = "/publicapi/agent-management/tags", method = RequestMethod.GET)
  @ResponseBody
  public List<MiraTagService.TagDefinition> listTags(HttpServletRequest req) throws Exception {
    AgentManagementUtils.failIfNotAgentManagement();
    // No admin check here; the tag service filters the result by the caller's auth context
    // instead.
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      return tagService.listTagsForReadableAgents(authCtx).stream()
          .map(PublicAPIMiraTagsController::toTagDefinition)
          .toList();
    }
  }

  @AuditedCall({"msgType", "agent-management-tag-update", "tagName", "${tagName}"})
  @RequestMapping(value = "/publicapi/agent-management/tags/{tagName}", method = RequestMethod.PUT)
  @ResponseBody
  public MiraTagService.TagDefinition updateTag(
      HttpServletRequest req,
      @PathVariable String tagName,
      @RequestBody MiraTagService.TagDefinition definition) throws Exception {
    AgentManagementUtils.failIfNotAgentManagement();
    // Validation happens before the transaction opens: a blank tag name, a missing body or a blank
    // color yields IllegalArgumentException.
    if (StringUtils.isBlank(tagName) || definition == null || StringUtils.isBlank(definition.color)) {
      throw new IllegalArgumentException("Tag name and color are required");
    }
    try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
      AuthCtx authCtx = t.getUser();
      permissionsService.checkAdmin(authCtx);
      tagService.setTagColor(tagName, definition.color);
      // Reading the tag back after setting its color means an unknown name throws
      // NotFoundException before the commit, so the transaction closes uncommitted.
      MiraTagService.TagDefinition updated = getTagDefinition(tagName);
      t.commit("Update Agent Management tag " + tagName);
      return updated;
    }
  }

  @AuditedCall({"msgType", "agent-management-tag-rename", "tagName", "${tagName}"})
  @RequestMapping(value = "/publicapi/agent-management/tags/{tagName}/actions/rename", method = RequestMethod.POST)
  @ResponseBody
  public MiraTagService.TagDefinition renameTag(
      HttpServletRequest req,
      @PathVariable String tagName,
      @RequestBody MiraTagService.TagRenameRequest request) throws Exception {
    AgentManagementUtils.failIfNotAgentManagement();
    if (request == null || StringUtils.isBlank(request.newName)) {
      throw new IllegalArgumentException("New tag name is required");
    }
    try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
      AuthCtx authCtx = t.getUser();
      permissionsService.checkAdmin(authCtx);
      // This call is only an existence check and its result is discarded; an unknown name aborts
      // the rename with NotFoundException.
      getTagDefinition(tagName);
      tagService.renameTag(authCtx, tagName, request.newName);
      // The renamed tag is looked up under the new name exactly as sent, untrimmed, and the first
      // definition is taken; get(0) throws if the lookup returns an empty list.
      MiraTagService.TagDefinition renamed = toTagDefinition(tagService.listTagDefinitions(List.of(request.newName)).get(0));
      t.commit("Rename Agent Management tag " + tagName + " to " + request.newName);
      return renamed;
    }
  }

  @AuditedCall({"msgType", "agent-management-tag-delete", "tagName", "${tagName}"})
  @RequestMapping(value = "/publicapi/agent-management/tags/{tagName}", method = RequestMethod.DELETE)
  @ResponseBody
  public ResponseMessage deleteTag(
      HttpServletRequest req,
      @PathVariable String tagName) throws Exception {
    AgentManagementUtils.failIfNotAgentManagement();
    try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
      AuthCtx authCtx = t.getUser();
      permissionsService.checkAdmin(authCtx);
      // The controller does no existence check before deleting; what happens for an unknown tag is
      // decided by deleteTag.
      tagService.deleteTag(authCtx, tagName);
      t.commit("Delete Agent Management tag " + tagName);
      return new ResponseMessage("Deleted Agent Management tag " + tagName);
    }
  }

  /**
   * Trims the name before the lookup, so " prod " resolves as "prod". A null result becomes a
   * NotFoundException that reports the trimmed name.
   */
  private MiraTagService.TagDefinition getTagDefinition(String tagName) throws Exception {
    String normalizedTagName = StringUtils.trim(tagName);
    MiraTagService.TagInfo tag = tagService.getTag(normalizedTagName);
    if (tag == null) {
      throw new NotFoundException("Unknown Agent Management tag: " + normalizedTagName);
    }
    return toTagDefinition(tag);
  }

  /**
   * Copies only the name and color, which are the fields the public API exposes.
   */
  private static MiraTagService.TagDefinition toTagDefinition(MiraTagService.TagInfo tag) {
    MiraTagService.TagDefinition definition = new MiraTagService.TagDefinition();
    definition.name = tag.name;
    definition.color = tag.color;
    return definition;
  }
}
