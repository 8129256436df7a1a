/*
 * Serves an admin-only REST API over the global tag categories held in the general settings, with
 * list, get, create, update and delete endpoints for categories and for the tags inside them. Each
 * request builds a ReadContext or ReadWriteContext, which authenticates the caller, checks admin
 * rights and loads the settings. Handlers then edit the loaded category list in place, and a
 * ReadWriteContext persists it with save. Renames and the remove or reassign deletion modes also
 * rewrite tag usage in every project: the handler builds a map from old "category:tag" keys to
 * GlobalTagUpdate values, and updateGlobalTagsForProjects applies it before the settings are
 * saved. Input is checked up front by the validate helpers, and missing tag colors are filled with
 * random hex colors.
 */
package com.daltetra.dip.server.api.admin;

import static com.daltetra.dip.utils.ErrorContext.iae;
import static com.daltetra.dip.utils.ErrorContext.iaef;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.GlobalTag;
import com.daltetra.dip.dao.GeneralSettingsDAO.GlobalTagCategory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TaggingService.GlobalTagUpdate;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Every handler below adds its own suffix to this base path, and tag routes nest under a category
 * name path variable.
 */
@Controller
@RequestMapping( { "/publicapi/admin/global-tag-categories"})
public class PublicAPIGlobalTagsController extends PublicAPIControllerBase {

    // Request body for creating or updating a category. appliesTo carries raw strings that
    // validateAppliesTo turns into taggable types. On update, a null or blank field means that
    // part is left unchanged.
    public static class GlobalTagCategoryDTO {
        public String name;
        public List<GlobalTag> globalTags;
        public List<String> appliesTo;
    }

    // Sets what a delete does to existing uses of the deleted category or tag in projects. KEEP
    // leaves projects untouched, REMOVE passes removeUsage true with an unchanged name, and
    // REASSIGN rewrites uses to another category or tag. Parsed case-insensitively from the
    // deletionMode query parameter.
    public enum DeletionMode {
        KEEP,
        REMOVE,
        REASSIGN
    }

    @AuditedCall( { "msgType", "publicapi-global-tag-categories-list"})
    @RequestMapping(value = "", method = RequestMethod.GET)
    public void listGlobalTagCategories(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Building the context already performs authentication and the admin check, so this
        // handler needs no permission code of its own.
        ReadContext context = new ReadContext(req);
        writeJSON(resp, context.globalTagsCategories);
    }

    @AuditedCall( {"msgType", "publicapi-global-tag-category-get", "categoryName", "${categoryName}"})
    @RequestMapping(value = "/{categoryName}", method = RequestMethod.GET)
    public void getGlobalTagCategory(HttpServletRequest req, HttpServletResponse resp, @PathVariable String categoryName) throws Exception {
        ReadContext context = new ReadContext(req);
        GlobalTagCategory category = context.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category with name %s does not exist", categoryName));
        }
        writeJSON(resp, category);
    }

    // The body is validated before the context is opened, so malformed input fails before settings
    // are loaded. The created category, with generated colors and the resolved appliesTo list, is
    // returned as the response body.
    @AuditedCall( { "msgType", "publicapi-global-tag-category-create"})
    @RequestMapping(value = "", method = RequestMethod.POST)
    @ResponseBody
    public GlobalTagCategory createGlobalTagCategory(HttpServletRequest req, HttpServletResponse resp, @RequestBody GlobalTagCategoryDTO dto) throws Exception {
        String categoryName = dto.name;
        require(StringUtils.isNotBlank(categoryName), "Required field 'name' is missing.");
        if (dto.globalTags != null) {
            validateTagList(dto.globalTags);
        }

        ReadWriteContext rwContext = new ReadWriteContext(req);
        // Name uniqueness is an exact, case-sensitive match through getCategoryByName, so Env and
        // env can coexist.
        if (rwContext.getCategoryByName(categoryName) != null) {
            throw iaef("Global tag category %s already exists", categoryName);
        }

        GlobalTagCategory category = new GlobalTagCategory();
        category.name = categoryName;
        // The DTO's list is stored directly, so the colors generated below are written into the
        // same objects that are returned.
        category.globalTags = dto.globalTags == null ? new ArrayList<>() : dto.globalTags;
        category.appliesTo = validateAppliesTo(dto.appliesTo);
        generateMissingColors(category.globalTags);
        // Adding to globalTagsCategories changes the loaded settings object itself, which is what
        // save persists.
        rwContext.globalTagsCategories.add(category);
        rwContext.save("Created global tag category: " + categoryName);
        return category;
    }

    // Applies up to three independent changes in this order: rename, appliesTo, then tag list. Any
    // part left null or blank in the body is kept as is.
    @AuditedCall( { "msgType", "publicapi-global-tag-category-edit", "categoryName", "${categoryName}"})
    @RequestMapping(value = "/{categoryName}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.OK)
    public void updateGlobalTagCategory(HttpServletRequest req, HttpServletResponse resp, @PathVariable String categoryName, @RequestBody GlobalTagCategoryDTO dto) throws Exception {
        if (dto.globalTags != null) {
            validateTagList(dto.globalTags);
        }
        // categoryName --> params in path. Use to identify the category to change.
        ReadWriteContext rwContext = new ReadWriteContext(req);
        GlobalTagCategory category = rwContext.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category with name %s does not exist", categoryName));
        }
        String newName = dto.name;
        // A blank name or the current name means no rename. Example: renaming Env to Stage with
        // tag prod maps Env:prod to Stage:prod in every project.
        if (StringUtils.isNotBlank(newName) && !newName.equals(categoryName)) {
            // Rename the category.
            if (rwContext.getCategoryByName(newName) != null) {
                throw iaef("Cannot rename global tag category %s to %s, a category with this name already exist", categoryName, newName);
            }
            category.name = newName;

            // Propagates category name change to tags.
            Map<String, GlobalTagUpdate> globalTagsToUpdate = buildTagsToUpdateFromCategoryChange(category.globalTags, categoryName, newName, false);

            // Projects are rewritten before the settings are saved, and each project commits on
            // its own.
            updateGlobalTagsForProjects(rwContext.authCtx, globalTagsToUpdate);
        }

        if (dto.appliesTo != null) {
            category.appliesTo = validateAppliesTo(dto.appliesTo);
        }

        if (dto.globalTags != null) {
            // The whole tag list is replaced, not merged. Tags absent from the new list are
            // dropped without touching project usage.
            category.globalTags = dto.globalTags;
            generateMissingColors(category.globalTags);
        }

        rwContext.save("Updated global category");
    }

    // With mode remove or reassign, the category's tag uses in projects are rewritten first. In
    // reassign mode, the deleted category's tags are also merged into the target by name.
    @AuditedCall( { "msgType", "publicapi-global-tag-category-delete", "categoryName", "${categoryName}"})
    @RequestMapping(value = "/{categoryName}", method = RequestMethod.DELETE)
    public void deleteGlobalTagCategory(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String categoryName,
            @RequestParam(defaultValue = "keep") String deletionMode,
            @RequestParam(defaultValue = "") String reassignTo
    ) throws Exception {
        // check deletionMode
        DeletionMode mode = validateDeletionMode(deletionMode, reassignTo);
        // Rejected because the target would be the same category that is removed at the end.
        if (mode == DeletionMode.REASSIGN && Objects.equals(categoryName, reassignTo)) {
            throw new IllegalArgumentException("Invalid reassignTo value: it cannot be the same than the category to delete.");
        }

        ReadWriteContext rwContext = new ReadWriteContext(req);
        GlobalTagCategory category = rwContext.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category with name %s does not exist", categoryName));
        }

        // Looked up in every mode, but only used when mode is REASSIGN.
        GlobalTagCategory reassignToCategory = rwContext.getCategoryByName(reassignTo);
        Set<String> reassignCategoryExistingTags = new HashSet<>();
        if (mode == DeletionMode.REASSIGN) {
            if (reassignToCategory == null) {
                throw new NotFoundException(String.format("Global tag category with name %s does not exist", reassignTo));
            }

            // Names already in the target are collected before the merge, so tags with those names
            // are skipped below.
            for (GlobalTag globalTag: reassignToCategory.globalTags) {
                reassignCategoryExistingTags.add(globalTag.name);
            }
        }

        if (mode == DeletionMode.REMOVE || mode == DeletionMode.REASSIGN) {
            if (mode == DeletionMode.REASSIGN) {
                // category.name is overwritten with the target name so it can serve as the new
                // prefix in the map below, while categoryName keeps the old prefix. Example:
                // reassigning Old to New maps Old:x to New:x.
                category.name = reassignToCategory.name;
            }
            // update for all projects
            Map<String, GlobalTagUpdate> globalTagsToUpdate = buildTagsToUpdateFromCategoryChange(category.globalTags, categoryName, category.name, mode == DeletionMode.REMOVE);

            updateGlobalTagsForProjects(rwContext.authCtx, globalTagsToUpdate);

            if (mode == DeletionMode.REASSIGN) {
                // add the tags from to-be-deleted category in target category, if not already existing
                for (GlobalTag globalTag: category.globalTags) {
                    // Only tags whose name is new to the target are appended, keeping their
                    // colors. A same-named tag already in the target keeps the target's entry.
                    if (!reassignCategoryExistingTags.contains(globalTag.name)) {
                        reassignToCategory.globalTags.add(globalTag);
                    }
                }
            }
        }

        // In KEEP mode this is the only change: the category leaves the settings, and project
        // usages stay as they were.
        rwContext.globalTagsCategories.remove(category);

        rwContext.save("Deleted global tag category " + categoryName);
    }

    // The category is checked before the tag, so the two not-found messages tell which part is
    // missing.
    @AuditedCall( { "msgType", "publicapi-global-tag-category-get", "categoryName", "${categoryName}", "tagName", "${tagName}"})
    @RequestMapping(value = "/{categoryName}/tags/{tagName}", method = RequestMethod.GET)
    public void getGlobalTag(HttpServletRequest req, HttpServletResponse resp, @PathVariable String categoryName, @PathVariable String tagName) throws Exception {
        ReadContext context = new ReadContext(req);
        GlobalTagCategory category = context.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category %s does not exist", categoryName));
        }
        GlobalTag tag = getGlobalTagByName(category, tagName);
        if (tag == null) {
            throw new NotFoundException(String.format("Global tag with category %s and name %s does not exist", categoryName, tagName));
        }
        writeJSON(resp, tag);
    }

    // A blank color is filled in before the context is opened. The tag object from the request
    // body is stored and returned as is.
    @AuditedCall( { "msgType", "publicapi-global-tag-create", "categoryName", "${categoryName}"})
    @RequestMapping(value = "/{categoryName}/tags", method = RequestMethod.POST)
    @ResponseBody
    public GlobalTag createGlobalTag(HttpServletRequest req, HttpServletResponse resp,
                        @PathVariable String categoryName,
                        @RequestBody GlobalTag newGlobalTag
    ) throws Exception {
        require(StringUtils.isNotBlank(newGlobalTag.name), "Required field 'name' is missing.");
        if (StringUtils.isBlank(newGlobalTag.color)) {
            newGlobalTag.color = generateGlobalTagColor();
        }

        ReadWriteContext rwContext = new ReadWriteContext(req);

        GlobalTagCategory category = rwContext.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category %s does not exist", categoryName));
        }

        // The duplicate check is exact and case-sensitive within this category only, so the same
        // tag name can exist in other categories.
        GlobalTag globalTag = getGlobalTagByName(category, newGlobalTag.name);
        if (globalTag != null) {
            throw iaef("Global tag %s already exists in category %s", newGlobalTag.name, categoryName);
        }

        category.globalTags.add(newGlobalTag);

        rwContext.save(String.format("Created global tag %s:%s", categoryName, newGlobalTag.name));
        return newGlobalTag;
    }

    // A null name or color in the body keeps the current value. buildTagsToUpdateFromTagChange
    // fills those nulls in globalTagUpdate before the fields are copied onto the stored tag, so
    // that call must stay ahead of the assignments.
    @AuditedCall( { "msgType", "publicapi-global-tag-edit", "categoryName", "${categoryName}", "tagName", "${tagName}"})
    @RequestMapping(value = "/{categoryName}/tags/{tagName}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.OK)
    public void updateGlobalTag(HttpServletRequest req, HttpServletResponse resp,
                        @PathVariable String categoryName, @PathVariable String tagName, @RequestBody GlobalTag globalTagUpdate) throws Exception {
        ReadWriteContext rwContext = new ReadWriteContext(req);

        GlobalTagCategory category = rwContext.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category %s does not exist", categoryName));
        }

        GlobalTag tag = getGlobalTagByName(category, tagName);
        if (tag == null) {
            throw new NotFoundException(String.format("Global tag %s does not exist in category %s", tagName, categoryName));
        }

        GlobalTag renameTag = getGlobalTagByName(category, globalTagUpdate.name);
        // A match on the current tag itself is allowed, so a body that repeats the same name, for
        // example to change only the color, passes.
        if (renameTag != null && !Objects.equals(renameTag.name, tagName)) {
            throw iaef("Cannot rename global tag %s in category %s to %s, a tag with this name already exist in the category", tagName, categoryName, globalTagUpdate.name);
        }

        Map<String, GlobalTagUpdate> globalTagsToUpdate = buildTagsToUpdateFromTagChange(categoryName, tag, globalTagUpdate, false);

        tag.name = globalTagUpdate.name;
        tag.color = globalTagUpdate.color;

        // Projects are updated only on rename; a color-only change is written to the settings
        // alone.
        if (!Objects.equals(globalTagUpdate.name, tagName)) {
            updateGlobalTagsForProjects(rwContext.authCtx, globalTagsToUpdate);
        }

        // The commit message uses the old tag name from the path.
        rwContext.save(String.format("Updated global tag %s:%s", categoryName, tagName));
    }

    @AuditedCall( { "msgType", "publicapi-global-tag-delete", "categoryName", "${categoryName}", "tagName", "${tagName}"})
    @RequestMapping(value = "/{categoryName}/tags/{tagName}", method = RequestMethod.DELETE)
    public void deleteGlobalTag(HttpServletRequest req, HttpServletResponse resp,
                                @PathVariable String categoryName,
                                @PathVariable String tagName,
                                @RequestParam(defaultValue = "keep") String deletionMode,
                                @RequestParam(defaultValue = "") String reassignTo
    ) throws Exception {
        // Same flow as category deletion, but at tag level: the reassign target must be another
        // tag in the same category.
        DeletionMode mode = validateDeletionMode(deletionMode, reassignTo);
        if (mode == DeletionMode.REASSIGN && Objects.equals(tagName, reassignTo)) {
            throw new IllegalArgumentException("Invalid reassignTo value: it cannot be the same than the tag to delete.");
        }

        ReadWriteContext context = new ReadWriteContext(req);
        GlobalTagCategory category = context.getCategoryByName(categoryName);
        if (category == null) {
            throw new NotFoundException(String.format("Global tag category with name %s does not exist", categoryName));
        }
        GlobalTag tag = getGlobalTagByName(category, tagName);
        if (tag == null) {
            throw new NotFoundException(String.format("Global tag with name %s in category %s does not exist", tagName, categoryName));
        }
        // Looked up in every mode, used only for REASSIGN.
        GlobalTag reassignToTag = getGlobalTagByName(category, reassignTo);

        if (mode == DeletionMode.REASSIGN && reassignToTag == null) {
            throw new NotFoundException(String.format("Cannot reassign tag %s to %s, tag does not exist in category %s", tagName, reassignTo, categoryName));
        }

        if (mode == DeletionMode.REMOVE || mode == DeletionMode.REASSIGN) {
            // In REMOVE mode the key maps to itself with removeUsage true. In REASSIGN mode it
            // maps to the target tag but carries the deleted tag's color. Example: reassigning a
            // to b in category C maps C:a to C:b.
            String newTagName = mode == DeletionMode.REASSIGN ? reassignToTag.name : tag.name; // 'remove' mode => newTagName = tag.name
            GlobalTag globalTagUpdate = new GlobalTag();
            globalTagUpdate.name = newTagName;
            globalTagUpdate.color = tag.color;

            Map<String, GlobalTagUpdate> globalTagsToUpdate = buildTagsToUpdateFromTagChange(categoryName, tag, globalTagUpdate, mode == DeletionMode.REMOVE);

            updateGlobalTagsForProjects(context.authCtx, globalTagsToUpdate);
        }

        // In KEEP mode only the settings entry is removed.
        category.globalTags.remove(tag);
        context.save(String.format("Deleted global tag %s:%s", categoryName, tagName));
    }

    // Linear scan that returns the first Objects.equals match, or null when there is none. A null
    // tagName matches a tag whose name is null.
    private static GlobalTag getGlobalTagByName(GlobalTagCategory globalTagCategory, String tagName) {
        for (GlobalTag globalTag : globalTagCategory.globalTags) {
            if (Objects.equals(globalTag.name, tagName)) {
                return globalTag;
            }
        }
        return null;
    }

    // Builds one entry per tag. Each key is the old category:tag string, and each value is a
    // GlobalTagUpdate carrying the new category:tag string, the tag's color and removeUsage. An
    // empty tag list yields an empty map. Names are joined with a plain colon.
    private static Map<String, GlobalTagUpdate> buildTagsToUpdateFromCategoryChange(List<GlobalTag> globalTagsList, String categoryName, String newCategoryName, boolean removeUsage) {
        Map<String, GlobalTagUpdate> globalTagsToUpdate = new HashMap<>();
        for (GlobalTag globalTag : globalTagsList) {
            GlobalTagUpdate globalTagUpdate = new GlobalTagUpdate(
                    newCategoryName + ':' + globalTag.name, globalTag.color, removeUsage);
            globalTagsToUpdate.put(categoryName + ':' + globalTag.name, globalTagUpdate);
        }
        return globalTagsToUpdate;
    }

    // Builds a single-entry map from the original key to the new one. As a side effect it fills a
    // null color or name in tagUpdate from the original tag, which updateGlobalTag relies on.
    private static Map<String, GlobalTagUpdate> buildTagsToUpdateFromTagChange(String categoryName, GlobalTag originalGlobalTag, GlobalTag tagUpdate, boolean removeUsage) {
        Map<String, GlobalTagUpdate> globalTagsToUpdate = new HashMap<>();
        if (tagUpdate.color == null) {
            tagUpdate.color = originalGlobalTag.color;
        }
        if (tagUpdate.name == null) {
            tagUpdate.name = originalGlobalTag.name;
        }
        GlobalTagUpdate globalTagUpdate = new GlobalTagUpdate(
                categoryName + ':' + tagUpdate.name, tagUpdate.color, removeUsage);
        globalTagsToUpdate.put(categoryName + ':' + originalGlobalTag.name, globalTagUpdate);
        return globalTagsToUpdate;
    }

    // Project keys are listed once in a read transaction. Each project then gets its own write
    // transaction as the logged-in user and is committed separately. If one project throws, the
    // loop stops and the projects already processed stay committed.
    private void updateGlobalTagsForProjects(AuthCtx authCtx, Map<String, GlobalTagUpdate> globalTagsToUpdate) throws Exception {
        List<String> pKeys;
        try (Transaction readTransaction = transactionService.beginRead()) {
            pKeys = projectsService.listProjectKeys();
        }
        for (String projectKey : pKeys) {
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                taggingService.updateGlobalTags(projectKey, globalTagsToUpdate, authCtx);
                t.commit("Updated global tags for project: " + projectKey);
            }
        }
    }

    // Upper-cases with the default locale and maps the value to DeletionMode; an unknown value
    // becomes an error naming the three accepted values. reassignTo is required only for reassign,
    // so Reassign with a blank reassignTo fails here.
    private DeletionMode validateDeletionMode(String deletionMode, String reassignTo) {
        DeletionMode mode;
        try {
            mode = DeletionMode.valueOf(deletionMode.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw iaef("Invalid deletion mode: %s - Expected 'keep', 'remove' or 'reassign'", deletionMode);
        }
        require(mode != DeletionMode.REASSIGN || StringUtils.isNotBlank(reassignTo), "Required parameter 'reassignTo' is missing.");
        return mode;
    }

    // Null means all non-fake taggable types. Otherwise each string is parsed and duplicates
    // collapse through the set, so the returned order is not tied to the input order. An empty
    // input list gives an empty result.
    private static List<TaggableType> validateAppliesTo(List<String> appliesTo) {
        if (appliesTo == null) {
            return new ArrayList<>(APPLIES_TO_VALUES);
        }
        Set<TaggableType> result = new HashSet<>();
        for (String str : appliesTo) {
            TaggableType taggableType = parseTaggableType(str);
            if (taggableType == null) {
                throw iaef("Invalid appliesTo value: %s. Valid values are: %s", str, Joiner.on(", ").join(APPLIES_TO_VALUES));
            }
            result.add(taggableType);
        }
        return new ArrayList<>(result);
    }

    // Per-request state: the caller's AuthCtx, the loaded settings and an alias to their category
    // list. The constructor authenticates and requires admin rights inside a read transaction, so
    // every handler that builds a context is admin-only. Read-only contexts load the settings with
    // getUnsafe, writable ones with read.
    private abstract class OperationContext {
        public final HttpServletRequest req;
        public final AuthCtx authCtx;
        public final List<GlobalTagCategory> globalTagsCategories;
        protected final GeneralSettings generalSettings;

        protected OperationContext(HttpServletRequest req, boolean readOnly) throws DKUSecurityException, IOException {
            this.req = req;
            try (Transaction readTransaction = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                permissionsService.checkAdmin(authCtx);
                generalSettings = readOnly ? generalSettingsDAO.getUnsafe() : generalSettingsDAO.read();
            }
            // Same list object as in generalSettings, so edits through either field are what save
            // writes.
            globalTagsCategories = generalSettings.globalTagsCategories;
        }

        /**
         * Exact, case-sensitive linear search that returns the first match, or null.
         */
        public GlobalTagCategory getCategoryByName(String categoryName) {
            for (GlobalTagCategory gtc : generalSettings.globalTagsCategories) {
                if (Objects.equals(gtc.name, categoryName)) {
                    return gtc;
                }
            }
            return null;
        }
    }

    private class ReadContext extends OperationContext {

        public ReadContext(HttpServletRequest req) throws DKUSecurityException, IOException {
            super(req, true);
        }
    }

    private class ReadWriteContext extends OperationContext {
        public ReadWriteContext(HttpServletRequest req) throws DKUSecurityException, IOException {
            super(req, false);
        }

        /**
         * Writes the whole settings object, with every in-place edit from the handler, in one API
         * write transaction under the given message. Nothing is persisted before this call, so it
         * must come after all edits.
         */
        public void save(String commitMessage) throws IOException, DKUSecurityException {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                generalSettingsDAO.save(generalSettings);
                t.commit(commitMessage);
            }
        }
    }

    // Two passes: the first rejects any blank name, and the second rejects repeated names by exact
    // match. Example: names a, b, a fail on the second a.
    private static void validateTagList(List<GlobalTag> globalTags) {
        for (GlobalTag globalTag: globalTags) {
            if (StringUtils.isBlank(globalTag.name)) {
                throw iae("globalTags contains empty or invalid tag names");
            }
        }

        Set<String> usedNames = new HashSet<>();
        for (GlobalTag globalTag: globalTags) {
            if (usedNames.contains(globalTag.name)) {
                throw iaef("globalTags contains duplicate tag names: %s", globalTag.name);
            }
            usedNames.add(globalTag.name);
        }
    }

    // One Random is shared across the list. Only blank colors are replaced, so colors that were
    // sent are kept.
    private static void generateMissingColors(List<GlobalTag> tags) {
        Random rnd = new Random();
        for (GlobalTag tag: tags) {
            if (StringUtils.isBlank(tag.color)) {
                tag.color = generateGlobalTagColor(rnd);
            }
        }
    }

    private static String generateGlobalTagColor() {
        return generateGlobalTagColor(new Random());
    }

    // nextInt(0x1000000) yields 0 to 0xffffff, and %06x pads to six lowercase hex digits, so 255
    // becomes #0000ff.
    private static String generateGlobalTagColor(Random rnd) {
        int randomVal = rnd.nextInt(0x1000000);
        return String.format("#%06x", randomVal);
    }

    // Static, unmodifiable list of every non-fake taggable type, used as the default appliesTo and
    // in error messages.
    static final List<TaggableType> APPLIES_TO_VALUES = getAppliesToValues();

    // Upper-cases with Locale.ROOT so parsing does not depend on the server locale. Blank, unknown
    // and fake deployer types all return null, which validateAppliesTo reports as invalid.
    private static TaggableType parseTaggableType(String str) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        try {
            TaggableType appliesToType = TaggableType.valueOf(str.toUpperCase(Locale.ROOT));
            if (!appliesToType.isFakeDeployerType()) {
                return appliesToType;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    // Keeps enum declaration order.
    private static List<TaggableType> getAppliesToValues() {
        List<TaggableType> result = new ArrayList<>();
        for (TaggableType taggableType : TaggableType.values()) {
            if (!taggableType.isFakeDeployerType()) {
                result.add(taggableType);
            }
        }
        return Collections.unmodifiableList(result);
    }

    // Injected by Spring. authService and permissionsService are used only by OperationContext,
    // and taggingService and projectsService only by updateGlobalTagsForProjects.
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private TaggingService taggingService;

    @Autowired
    private ProjectsService projectsService;
}
