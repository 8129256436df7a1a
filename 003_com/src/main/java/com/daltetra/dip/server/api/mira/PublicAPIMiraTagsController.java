/*
 * Serves the public DAM tag endpoints under /publicapi/dam/tags: listing tags, setting a tag's
 * color, renaming a tag and deleting one. Every handler first calls
 * MiraFeatureFlag.failIfDisabled, so nothing runs while the feature is off. The list handler works
 * in a read transaction and identifies the caller from the request's ticket or key. The three
 * write handlers open a write transaction for the API request, take the user from it, require
 * admin rights, call MiraTagService and commit with a message naming the tag. Tags are returned
 * only as TagDefinition objects built by toTagDefinition.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.dip.MiraFeatureFlag;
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
@RequestMapping("/publicapi")
public class PublicAPIMiraTagsController extends PublicAPIControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private MiraTagService tagService;

    @AuditedCall({ "msgType", "publicapi-dam-tags-list" })
    @RequestMapping(value = "/dam/tags", method = RequestMethod.GET)
    @ResponseBody
    public List<MiraTagService.TagDefinition> listTags(HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // Resolving the caller and listing the tags both happen inside the read transaction, which
        // closes when the list is returned.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Only tags the service returns for agents this caller can read are listed, whereas
            // the single-tag lookups below search listAllTags.
            return tagService.listTagsForReadableAgents(authCtx).stream().map(PublicAPIMiraTagsController::toTagDefinition).toList();
        }
    }

    @AuditedCall({ "msgType", "publicapi-dam-tag-update", "tagName", "${tagName}" })
    @RequestMapping(value = "/dam/tags/{tagName}", method = RequestMethod.PUT)
    @ResponseBody
    public MiraTagService.TagDefinition updateTag(HttpServletRequest req, @PathVariable String tagName, @RequestBody MiraTagService.TagDefinition definition) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // Input is checked before any write transaction opens; a blank name, a missing body or a
        // blank color gives IllegalArgumentException.
        if (StringUtils.isBlank(tagName) || definition == null || StringUtils.isBlank(definition.color)) {
            throw new IllegalArgumentException("Tag name and color are required");
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            permissionsService.checkAdmin(authCtx);
            tagService.setTagColor(tagName, definition.color);
            // The tag is read back before commit, so if the name cannot be found afterwards the
            // NotFoundException leaves the try block without reaching commit.
            MiraTagService.TagDefinition resource = getTagDefinition(tagName);
            t.commit("Update DAM tag " + tagName);
            return resource;
        }
    }

    @AuditedCall({ "msgType", "publicapi-dam-tag-rename", "tagName", "${tagName}" })
    @RequestMapping(value = "/dam/tags/{tagName}/actions/rename", method = RequestMethod.POST)
    @ResponseBody
    public MiraTagService.TagDefinition renameTag(HttpServletRequest req, @PathVariable String tagName, @RequestBody MiraTagService.TagRenameRequest request) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        if (request == null || StringUtils.isBlank(request.newName)) {
            throw new IllegalArgumentException("New tag name is required");
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            permissionsService.checkAdmin(authCtx);
            // Renaming an unknown tag fails here with NotFoundException before renameTag is
            // called; the returned definition is not needed.
            getTagDefinition(tagName);
            tagService.renameTag(authCtx, tagName, request.newName);
            // The response shows the tag under its new name, and that name must be found in
            // listAllTags for the call to reach commit.
            MiraTagService.TagDefinition resource = getTagDefinition(request.newName);
            t.commit("Rename DAM tag " + tagName + " to " + request.newName);
            return resource;
        }
    }

    /**
     * Looks up a tag by its trimmed name with a case-sensitive exact match among all tags. For
     * example, " red " matches a tag named red, but Red does not. No match raises
     * NotFoundException, which the write handlers rely on to stop before commit.
     */
    private MiraTagService.TagDefinition getTagDefinition(String tagName) throws Exception {
        String normalizedTagName = StringUtils.trim(tagName);
        return tagService.listAllTags().stream()
            .filter(tag -> StringUtils.equals(tag.name, normalizedTagName))
            .findFirst()
            .map(PublicAPIMiraTagsController::toTagDefinition)
            .orElseThrow(() -> new NotFoundException("Unknown DAM tag: " + normalizedTagName));
    }

    /**
     * Copies only the name and color from TagInfo into a new TagDefinition.
     */
    private static MiraTagService.TagDefinition toTagDefinition(MiraTagService.TagInfo tag) {
        MiraTagService.TagDefinition definition = new MiraTagService.TagDefinition();
        definition.name = tag.name;
        definition.color = tag.color;
        return definition;
    }

    @AuditedCall({ "msgType", "publicapi-dam-tag-delete", "tagName", "${tagName}" })
    @RequestMapping(value = "/dam/tags/{tagName}", method = RequestMethod.DELETE)
    @ResponseBody
    public ResponseMessage deleteTag(HttpServletRequest req, @PathVariable String tagName) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            permissionsService.checkAdmin(authCtx);
            // The raw path name goes straight to deleteTag, without the existence lookup used by
            // rename; the reply only echoes the name in a ResponseMessage.
            tagService.deleteTag(authCtx, tagName);
            t.commit("Delete DAM tag " + tagName);
            return new ResponseMessage("Deleted DAM tag " + tagName);
        }
    }
}
