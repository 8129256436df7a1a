/*
 * Serves and updates the global tag catalogue that is kept in general settings. The read endpoint
 * requires a logged-in user, loads the categories inside a short read transaction, and then, after
 * the transaction closes, flattens them into two lookup maps that it writes as JSON. The update
 * endpoint checks for an admin and captures the project key list in a read transaction. It then
 * parses the JSON payload once and applies it to every project, each in its own write transaction
 * and commit. If one project throws, the projects already committed keep the update.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class GlobalTagsController extends DIPInternalControllerBase {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TaggingService taggingService;
    @Autowired
    private UIAuthService authService;

    /**
     * JSON shape for one tag: name carries the full "category:tag" name, not the bare tag name.
     */
    public static class GlobalTagInfo {
        public String globalTagsCategory;
        public String name;
        public String color;
        public GlobalTagInfo(String category, String name, String color) {
            this.globalTagsCategory = category;
            this.name = name;
            this.color = color;
        }
    }

    public static class GlobalTagsInfo {
        /**
         * Maps each category name to the taggable object types that category applies to.
         */
        public Map<String, List<ITaggingService.TaggableType>> globalTagsCategories = new HashMap<>();
        /**
         * Keyed by full tag name. If two categories produce the same full name, the later put
         * overwrites the earlier entry.
         */
        public Map<String, GlobalTagInfo> globalTags = new HashMap<>();
    }

    @RequestMapping("/api/global-tags/get-global-tags-info")
    @AuditedCall({"msgType", "admin-global-tags-info"})
    public void getGlobalTagsInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        GlobalTagsInfo globalTagsInfo = new GlobalTagsInfo();
        List<GeneralSettingsDAO.GlobalTagCategory> globalTagsCategories;
        // The transaction only covers the login check and the settings read; the category list is
        // used after it closes.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            globalTagsCategories = generalSettingsService.read().globalTagsCategories;
        }
        for (GeneralSettingsDAO.GlobalTagCategory category : globalTagsCategories) {
            globalTagsInfo.globalTagsCategories.put(category.name, category.appliesTo);
            for (GeneralSettingsDAO.GlobalTag tagInfo : category.globalTags) {
                // Category "Status" with tag "Done" gives the key and name "Status:Done", so equal
                // tag names in different categories stay distinct.
                String tagFullName = category.name + ":" + tagInfo.name;
                globalTagsInfo.globalTags.put(tagFullName, new GlobalTagInfo(category.name, tagFullName, tagInfo.color));
            }
        }
        writeJSON(resp, globalTagsInfo);
    }

    @RequestMapping("/api/admin/global-tags/update-global-tags")
    @AuditedCall({"msgType", "admin-update-global-tags"})
    public void updateGlobalTags(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String data) throws Exception {
        List<String> projectKeys;
        AuthCtx user;
        // The project key list is taken once here, so a project created after this read does not
        // receive the update.
        try (Transaction t = transactionService.beginRead()) {
            projectKeys = projectsService.listProjectKeys();
            // The user is resolved before the admin check and kept for the per-project updates,
            // which run outside this transaction.
            user = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
        }
        // The TypeToken keeps the generic map type so Gson builds GlobalTagUpdate values rather
        // than raw maps.
        Map<String, TaggingService.GlobalTagUpdate> globalTags = JSON.gson().fromJson(data, (Type) new TypeToken<Map<String, TaggingService.GlobalTagUpdate>>(){}.getType());
        for (String projectKey : projectKeys) {
            // Each project gets its own write transaction and commit, keeping every transaction
            // small but making the batch non-atomic.
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                taggingService.updateGlobalTags(projectKey, globalTags, user);
                t.commit("Updated global tags for project : " + projectKey);
            }
        }
    }

}
