/*
 * Defines the storage zones a code studio can sync files with, each giving a root path, a file
 * filter, a linked taggable object, and flags for versioned, global and new-file acceptance. Every
 * zone registers itself in a shared lookup map from its constructor, under up to five spellings of
 * its name. lookup and lookupOrNull turn any of those spellings back into a zone instance, and all
 * returns the eleven static instances in a fixed order. Zones also publish their path in the
 * container as a template variable, as a map entry, or as a default instance built from a prefix.
 */
package com.daltetra.dip.codestudio.runtime;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.UserDataService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.AcceptAllFilter;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.google.common.base.CaseFormat;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class CodeStudioSyncZones {

    /**
     * Each pattern is tested with matches() against a leaf name, so it must cover the whole name;
     * RECIPES_REGEXP accepts only the listed lowercase extensions, for example "clean.sql" but not
     * "clean.sql.bak".
     */
    public static final Pattern RECIPES_REGEXP = Pattern.compile(".*\\.(py|r|sql|scala|shell|hive|impala|pig)");
    public static final Pattern NOTEBOOKS_REGEXP = Pattern.compile("(\\./)?[^/]*\\.ipynb");
    /**
     * Accepts names ending in ".py" or "-test_query.json", for example "tool.py" or
     * "a-test_query.json", but not "query.json".
     */
    public static final Pattern AGENT_REGEXP = Pattern.compile(".*(\\.py|-test_query.json)$");
    public static final Pattern WEBAPPS_REGEXP = Pattern.compile(".*\\.(py|js|html|css|R|toml|md)");

    // Must be initialized before the zones below, which register themselves in it
    private static final Map<String, SyncZone> syncZoneLookup = Maps.newHashMap();

    // Opinionated way to build a zone
    public static abstract class SyncZone {

        /**
         * Chunks joined with no separator, for example "project", "lib", "versioned" gives
         * "projectlibversioned"; this is the name shown in the UI.
         */
        private final String name;
        private final String dottedName;
        private final String underscoredName;
        private final String dashedName;
        private final boolean versioned;

        /**
         * True only for the project lib resources zone and the two user zones.
         */
        private final boolean global;
        /**
         * False for the recipes, code agents, agent tools and webapps zones, and true for the
         * other seven.
         */
        private final boolean acceptNewFiles;

        /**
         * Because registration happens here, any key shared by two zones maps to the zone built
         * last, and each new instance of a zone class points its keys at itself.
         */
        private SyncZone(boolean versioned, boolean global, boolean acceptNewFiles, String... chunks) {
            this.versioned = versioned;
            this.global = global;
            this.acceptNewFiles = acceptNewFiles;

            // Register the zone under each of its name variants
            name = String.join("", Lists.newArrayList(chunks));
            syncZoneLookup.put(name, this);

            // Lowercases each chunk but keeps underscores already inside a chunk, so
            // "code_studio", "versioned" gives "code_studio.versioned".
            dottedName = Lists.newArrayList(chunks).stream().map(String::toLowerCase).collect(Collectors.joining("."));
            syncZoneLookup.put(dottedName, this);

            underscoredName = Lists.newArrayList(chunks).stream().map(String::toLowerCase).collect(Collectors.joining("_"));
            syncZoneLookup.put(underscoredName, this);

            // For "code_studio", "versioned" this yields "code_studio-versioned", because only the
            // separators between chunks become dashes.
            dashedName = Lists.newArrayList(chunks).stream().map(String::toLowerCase).collect(Collectors.joining("-"));
            syncZoneLookup.put(dashedName, this);

            // Converts the underscored form, so "code_studio_versioned" becomes
            // "codeStudioVersioned". For a one-chunk name such as "recipes", all five keys are the
            // same string.
            String camelCased = CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, underscoredName);
            syncZoneLookup.put(camelCased, this);
        }

        // Name for CodeStudio UI
        public String codeStudioName() {
            return name;
        }

        // Whether the zone's files are versioned
        public boolean isVersioned() {
            return versioned;
        }

        public boolean isGlobal() {
            return global;
        }

        public boolean areNewFilesAccepted() { return acceptNewFiles; } // Whether a sync zone accepts new files in sync

        // Path of the sync zone resource in DSS
        public abstract RelFile rootRelFile(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException;
        /**
         * Returns null for every zone here except the three resources zones and the notebooks
         * zone.
         */
        public abstract File rootFile(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException;

        // Tagging object to link the sync zone
        public abstract TaggableObjectsService.TaggableObjectRef tor(AuthCtx authCtx, CodeStudioObject codeStudio);

        // Unique ID of the sync zone
        public abstract String objectId(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException;

        // File filter applied during sync
        public abstract RelFileFilter fileFilter();

        // Be able to have web apps with a sync zone
        public boolean canWebapp() {
            return true;
        }

        /**
         * Links the zone to the code studio itself, through the ref inherited from TaggableObject.
         */
        protected TaggableObjectsService.TaggableObjectRef getCodeStudioTor(CodeStudioObject codeStudio) {
            return codeStudio.getRef();
        }

        /**
         * Links the zone to the owning project, using a reference with a null object id.
         */
        protected TaggableObjectsService.TaggableObjectRef getProjectTor(CodeStudioObject codeStudio) {
            return new TaggableObjectsService.TaggableObjectRef(codeStudio.projectKey, ITaggingService.TaggableType.PROJECT, null);
        }


        // Variable substitution in code studio instance template
        public void addAsVariable(VariablesContext vc, CodeStudioMeta.SyncZoneInstance synced) {
            // A blank path in the container adds nothing. Otherwise the key is the dotted name
            // plus ".location", for example "project.lib.versioned.location".
            if (StringUtils.isNotBlank(synced.pathInContainer)) {
                vc.add(dottedName + ".location", synced.pathInContainer);
            }
        }
        public void addInMap(Map<String, String> map, CodeStudioMeta.SyncZoneInstance synced) {
            if (StringUtils.isNotBlank(synced.pathInContainer)) {
                // Produces keys such as "DKU_PROJECT_LIB_VERSIONED_LOCATION" or
                // "DKU_CODE_STUDIO_VERSIONED_LOCATION"; a blank path adds no entry.
                map.put("DKU_" + underscoredName.toUpperCase() + "_LOCATION", synced.pathInContainer);
            }
        }
        // Value to be set in the SyncZoneInstance if nothing else given
        public CodeStudioMeta.SyncZoneInstance defaultWithPrefix(String prefix) {
            // The zone is recorded by its underscored name, which lookup accepts. The prefix is
            // joined to the dashed name with no separator, so the prefix "/work/" gives
            // "/work/project-lib-versioned", and any trailing slash must come from the caller.
            return new CodeStudioMeta.SyncZoneInstance()
                .withZone(underscoredName)
                .withPathInContainer(prefix + dashedName);
        }
    }

    public static class CodeStudioVersionedZone extends SyncZone {

        public CodeStudioVersionedZone() {
            super(true, false, true, "code_studio", "versioned");
        }

        @Override
        public RelFile rootRelFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            // Root is projects/<projectKey>/code_studios/<code studio id>, so both the project key
            // and the id must already be set.
            return new RelFile("projects", codeStudio.projectKey, "code_studios", codeStudio.id);
        }

        @Override
        public File rootFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return null;
        }

        @Override
        public RelFileFilter fileFilter() {
            return new AcceptAllFilter();
        }

        @Override
        public TaggableObjectsService.TaggableObjectRef tor(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return getCodeStudioTor(codeStudio);
        }

        @Override
        public String objectId(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            return null;
        }
    }

    public static class CodeStudioResourcesZone extends SyncZone {

        public CodeStudioResourcesZone() {
            super(false, false, true, "code_studio", "resources");
        }

        @Override
        public RelFile rootRelFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            // The relative root projectKey/libName matches the last part of the absolute root
            // lib/code_studio/projectKey/libName built in rootFile.
            return new RelFile(codeStudio.projectKey, codeStudio.libName);
        }

        @Override
        public File rootFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return ApplicationConfigurator.getFile("lib", "code_studio", codeStudio.projectKey, codeStudio.libName);
        }

        @Override
        public RelFileFilter fileFilter() {
            return new AcceptAllFilter();
        }

        @Override
        public TaggableObjectsService.TaggableObjectRef tor(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return getCodeStudioTor(codeStudio);
        }

        @Override
        public String objectId(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            return null;
        }
    }

    public static class ProjectLibVersionedZone extends SyncZone {

        public ProjectLibVersionedZone() {
            super(true, false, true, "project", "lib", "versioned");
        }

        @Override
        public RelFile rootRelFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            // Root is projects/<projectKey>/lib; the zone is tied to the project rather than to
            // the code studio.
            return new RelFile("projects", codeStudio.projectKey, "lib");
        }

        @Override
        public File rootFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return null;
        }

        @Override
        public RelFileFilter fileFilter() {
            return new AcceptAllFilter();
        }

        @Override
        public TaggableObjectsService.TaggableObjectRef tor(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return getProjectTor(codeStudio);
        }

        @Override
        public String objectId(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            return null;
        }
    }

    public static class ProjectLibResourcesZone extends SyncZone {

        public ProjectLibResourcesZone() {
            super(false, true, true, "project","lib", "resources");
        }

        @Override
        public RelFile rootRelFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            // The relative root is just the project key, matching the last part of the absolute
            // root lib/projects/<projectKey>.
            return new RelFile(codeStudio.projectKey);
        }

        @Override
        public File rootFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return ApplicationConfigurator.getFile("lib", "projects", codeStudio.projectKey);
        }

        @Override
        public RelFileFilter fileFilter() {
            return new AcceptAllFilter();
        }

        @Override
        public TaggableObjectsService.TaggableObjectRef tor(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return getProjectTor(codeStudio);
        }

        @Override
        public String objectId(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            return null;
        }
    }


    public static class UserVersionedZone extends SyncZone {

        public UserVersionedZone() {
            super(true, true, true, "user","versioned");
        }

        @Override
        public RelFile rootRelFile(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            // The login comes from the auth context and not from the code studio, so the root
            // depends on who calls.
            String login = authCtx.getAssociatedDSSUserMand();
            return UserDataService.userDataFolder(login);
        }

        @Override
        public File rootFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return null;
        }

        @Override
        public RelFileFilter fileFilter() {
            return new AcceptAllFilter();
        }

        @Override
        public TaggableObjectsService.TaggableObjectRef tor(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return null;
        }

        @Override
        public String objectId(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            return authCtx.getAssociatedDSSUserMand();
        }
    }

    public static class UserResourcesZone extends SyncZone {

        public UserResourcesZone() {
            super(false, true, true, "user","resources");
        }

        @Override
        public RelFile rootRelFile(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            String login = authCtx.getAssociatedDSSUserMand();
            // The relative root is the login alone, matching the last part of the absolute root
            // lib/user-data/<login> built in rootFile.
            return new RelFile(login);
        }

        @Override
        public File rootFile(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            String login = authCtx.getAssociatedDSSUserMand();
            return ApplicationConfigurator.getFile("lib", "user-data", login);
        }

        @Override
        public RelFileFilter fileFilter() {
            return new AcceptAllFilter();
        }

        @Override
        public TaggableObjectsService.TaggableObjectRef tor(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return null;
        }

        @Override
        public String objectId(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            return authCtx.getAssociatedDSSUserMand();
        }
    }

    public static class RecipesZone extends SyncZone {

        public RecipesZone() {
            super(true, false, false,  "recipes");
        }

        @Override
        public RelFile rootRelFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return new RelFile("projects", codeStudio.projectKey, "recipes");
        }

        @Override
        public File rootFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return null;
        }

        @Override
        public RelFileFilter fileFilter() {
            // A path is synced only if it is a regular file whose leaf name fully matches
            // RECIPES_REGEXP, so directories are never accepted.
            return ((fs, file) -> RECIPES_REGEXP.matcher(file.getLeafName()).matches() && fs.isFile(file));
        }
        /**
         * Recipes cannot back a webapp; the same override appears in the notebooks, code agents,
         * agent tools and webapps zones, while the other six keep the default true.
         */
        @Override
        public boolean canWebapp() { return false; }

        @Override
        public TaggableObjectsService.TaggableObjectRef tor(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return getProjectTor(codeStudio);
        }

        @Override
        public String objectId(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            return null;
        }
    }

    public static class NotebooksZone extends SyncZone {

        public NotebooksZone() {
            super(true, false, true, "notebooks");
        }

        @Override
        public RelFile rootRelFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            // Files sync from projects/<projectKey>/ipython_notebooks, while rootFile points to
            // notebook_results/jupyter/<projectKey>.
            return new RelFile("projects", codeStudio.projectKey, "ipython_notebooks");
        }

        @Override
        public File rootFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return ApplicationConfigurator.getFile("notebook_results", "jupyter", codeStudio.projectKey);
        }

        @Override
        public RelFileFilter fileFilter() {
            // A leaf name has no slash, so the optional "./" part never takes effect and any file
            // named like "analysis.ipynb" passes.
            return ((fs, file) -> NOTEBOOKS_REGEXP.matcher(file.getLeafName()).matches() && fs.isFile(file));
        }
        @Override
        public boolean canWebapp() { return false; }

        @Override
        public TaggableObjectsService.TaggableObjectRef tor(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return getProjectTor(codeStudio);
        }

        @Override
        public String objectId(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            return null;
        }
    }

    public static class CodeAgentsZone extends SyncZone {
        public CodeAgentsZone() {
            super(true, false, false, "code_agents");
        }
        @Override
        public RelFile rootRelFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            // Code agents share the saved_models folder of the project, so only files passing
            // AGENT_REGEXP are picked up there.
            return new RelFile("projects", codeStudio.projectKey, "saved_models");
        }

        @Override
        public File rootFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return null;
        }
        @Override
        public RelFileFilter fileFilter() {
            return ((fs, file) -> AGENT_REGEXP.matcher(file.getLeafName()).matches() && fs.isFile(file));
        }
        @Override
        public boolean canWebapp() { return false; }
        @Override
        public TaggableObjectsService.TaggableObjectRef tor(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return getProjectTor(codeStudio);
        }

        @Override
        public String objectId(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            return null;
        }
    }


    public static class AgentToolsZone extends SyncZone {
        public AgentToolsZone() {
            super(true, false, false, "agent_tools");
        }
        @Override
        public RelFile rootRelFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            // The folder name is "agent-tools" with a dash, while the zone keys use "agent_tools".
            return new RelFile("projects", codeStudio.projectKey, "agent-tools");
        }
        @Override
        public File rootFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return null;
        }
        @Override
        public RelFileFilter fileFilter() {
            return ((fs, file) -> AGENT_REGEXP.matcher(file.getLeafName()).matches() && fs.isFile(file));
        }
        @Override
        public boolean canWebapp() { return false; }
        @Override
        public TaggableObjectsService.TaggableObjectRef tor(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return getProjectTor(codeStudio);
        }

        @Override
        public String objectId(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            return null;
        }
    }

    public static class WebAppsZone extends SyncZone {
        public WebAppsZone() {
            super(true, false, false, "webapps");
        }
        @Override
        public RelFile rootRelFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return new RelFile("projects", codeStudio.projectKey, "web_apps");
        }
        @Override
        public File rootFile(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return null;
        }
        @Override
        public RelFileFilter fileFilter() {
            // && binds tighter than ||, so a file must match WEBAPPS_REGEXP, but any directory
            // passes whatever its name. Unlike the recipes pattern, this one accepts an uppercase
            // "R" extension.
            return ((fs, file) -> WEBAPPS_REGEXP.matcher(file.getLeafName()).matches() && fs.isFile(file) || fs.isDirectory(file));
        }
        @Override
        public boolean canWebapp() { return false; }
        @Override
        public TaggableObjectsService.TaggableObjectRef tor(AuthCtx authCtx, CodeStudioObject codeStudio) {
            return getProjectTor(codeStudio);
        }

        @Override
        public String objectId(AuthCtx authCtx, CodeStudioObject codeStudio) throws DKUSecurityException {
            return null;
        }
    }


    /**
     * These run after the lookup map is created, and each constructor adds its keys to that map as
     * it runs.
     */
    public static final SyncZone CODE_STUDIO_VERSIONED = new CodeStudioVersionedZone();
    public static final SyncZone CODE_STUDIO_RESOURCES = new CodeStudioResourcesZone();
    public static final SyncZone USER_VERSIONED = new UserVersionedZone();
    public static final SyncZone USER_RESOURCES = new UserResourcesZone();
    public static final SyncZone PROJECTLIB_VERSIONED = new ProjectLibVersionedZone();
    public static final SyncZone PROJECTLIB_RESOURCES = new ProjectLibResourcesZone();
    public static final SyncZone RECIPES = new RecipesZone();
    public static final SyncZone NOTEBOOKS = new NotebooksZone();
    public static final SyncZone CODE_AGENTS = new CodeAgentsZone();
    public static final SyncZone AGENT_TOOLS = new AgentToolsZone();
    public static final SyncZone WEBAPPS = new WebAppsZone();

    /**
     * Accepts any registered spelling, for example "projectLibVersioned" or
     * "project-lib-versioned"; an unknown name, null included, throws IllegalArgumentException.
     */
    public static SyncZone lookup(String name) {
        if (syncZoneLookup.containsKey(name)) {
            return syncZoneLookup.get(name);
        } else {
            throw new IllegalArgumentException("Unknown zone type " + name);
        }
    }
    /**
     * Same resolution as lookup, but returns null for an unknown name instead of throwing.
     */
    public static SyncZone lookupOrNull(String name) {
        return syncZoneLookup.containsKey(name) ? syncZoneLookup.get(name) : null;
    }

    /**
     * Builds a new list on each call, in an order that differs from the order of the field
     * declarations, so callers may change the list without affecting later calls.
     */
    public static List<SyncZone> all() {
        return Lists.newArrayList(
            CODE_STUDIO_VERSIONED,
            CODE_STUDIO_RESOURCES,
            PROJECTLIB_VERSIONED,
            PROJECTLIB_RESOURCES,
            RECIPES,
            NOTEBOOKS,
            USER_VERSIONED,
            USER_RESOURCES,
            CODE_AGENTS,
            AGENT_TOOLS,
            WEBAPPS
        );
    }
}
