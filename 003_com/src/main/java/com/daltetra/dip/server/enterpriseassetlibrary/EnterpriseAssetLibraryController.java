/*
 * Serves the enterprise asset library HTTP API for collections and for the projects, prompts,
 * prompt templates, email templates, code samples and starter code templates they hold. Handlers
 * share one pattern: open a transaction, resolve the caller through authService, run permission
 * and collection-capability checks on EnterpriseAssetLibraryService, do the work, commit write
 * transactions with a descriptive message, and write JSON. Read handlers mostly gather data inside
 * a read transaction and enrich it through EnterpriseAssetEngagementService after that transaction
 * has closed. The collection id MY_ASSETS is the source for the publish-from-My-Assets copies and
 * is refused as their target and for ratings. Projects are published in two steps: uploadProject
 * stages an archive under a random importId, and publishProject moves it into the collection,
 * backing up and restoring any archive it would replace.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetCollection;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetLibraryCodes;
import com.daltetra.dip.enterpriseassetlibrary.SupportedEnterpriseAssetType;
import com.daltetra.dip.enterpriseassetlibrary.UIEnterpriseAssetCollection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.i18n.UserLocaleAware;
import com.daltetra.dip.projects.importexport.ProjectImporter;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.samples.SnippetType;
import com.daltetra.dip.server.samples.SnippetsCRUDService;
import com.daltetra.dip.server.samples.SnippetsDAO;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * The only instance fields are injected services and static constants, so each request keeps its
 * own data in locals and handlers do not share mutable state. The literal MY_ASSETS is compared
 * directly in setRating, checkTargetCollectionIsNotMyAssets and the publish-from-My-Assets
 * handlers, so a change to that id has to be made in each of those places.
 */
@Controller
public class EnterpriseAssetLibraryController extends DIPInternalControllerBase {

    /**
     * The action verbs and the ASSET_TYPE names below are used only as text inside the error built
     * by checkTargetCollectionSupportsAssetType. Changing them alters message wording, not
     * behaviour. setRating passes the enum name instead of one of the ASSET_TYPE strings, so
     * rating errors show the constant name.
     */
    private static final String ACTION_PUBLISH = "publish";
    private static final String ACTION_UPDATE = "update";
    private static final String ACTION_DELETE = "delete";
    private static final String ACTION_RATE = "rate";
    private static final String ASSET_TYPE_PROJECT = "project";
    private static final String ASSET_TYPE_PROMPT = "prompt";
    private static final String ASSET_TYPE_PROMPT_TEMPLATE = "prompt template";
    private static final String ASSET_TYPE_STARTER_CODE_TEMPLATE = "starter code template";
    private static final String ASSET_TYPE_EMAIL_TEMPLATE = "email template";
    /**
     * parseStarterCodeTemplate requires these JSON member names to be present and non-null before
     * it picks a concrete template class. The same payload is then parsed a second time into that
     * typed class, so these names are read by both passes.
     */
    private static final String STARTER_CODE_TEMPLATE_TYPE_FIELD = "templateType";
    private static final String STARTER_CODE_TEMPLATE_SUBTYPE_FIELD = "templateSubType";

    /**
     * Brackets each handler in a read or write transaction. Read handlers close it before
     * enrichment or streaming begins. Write handlers call commit with a message before the try
     * block ends.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Resolves the caller from the request. The handlers use getMandatoryUser, except
     * getProjectDefaultImage, which uses getUserNoXSRF.
     */
    @Autowired
    private UIAuthService authService;

    /**
     * Holds collections and their assets and exposes the permission and capability checks. The
     * check... methods are called as statements to reject a request. The has... variants return a
     * boolean that the listing handlers use to skip collections.
     */
    @Autowired
    private EnterpriseAssetLibraryService enterpriseAssetLibraryService;

    /**
     * Stores ratings and enriches asset lists after they are read. The copyAndEnrich... methods
     * return a new list, which replaces the local list before it is written. The enrich... methods
     * are called on the list itself, and that same list is then written.
     */
    @Autowired
    private EnterpriseAssetEngagementService enterpriseAssetEngagementService;

    /**
     * Used only by createProject and prepareProjectCreation.
     */
    @Autowired
    private EnterpriseProjectsService enterpriseProjectsService;

    /**
     * projectsService and taggableObjectsReadService are used only by validateAssetUsageTarget.
     * The first checks write access on the usage target and the second checks that the target
     * exists.
     */
    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    /**
     * Stores usage records. The record-usage handlers call it only after their read transaction
     * has closed and all their checks have passed, and they pass the caller's identifier.
     */
    @Autowired
    private EnterpriseAssetLibraryUsageService enterpriseAssetLibraryUsageService;

    /**
     * Validates EnterpriseAssetUsageTarget values for code sample and email template usage. Prompt
     * and prompt template usage take a TaggableObjectRef instead and go through
     * validateAssetUsageTarget.
     */
    @Autowired
    private EnterpriseAssetUsageTargetValidator enterpriseAssetUsageTargetValidator;

    /**
     * achievementService and auditTrailService are used only by saveCodeSample. On success it
     * awards an achievement and emits its own snippet-save audit event. On any exception it emits
     * a failure event.
     */
    @Autowired
    private AchievementsService achievementService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Checks permissions for legacy code samples (isLegacy true) through the snippet permission
     * model, in place of the collection's permissions. Used by getCodeSampleUserPermission,
     * saveCodeSample and deleteCodeSample.
     */
    @Autowired
    private SnippetsCRUDService snippetsService;

    /**
     * getAllStarterCodeTemplates uses the two converters to list custom and plugin templates, one
     * converter for notebook templates and one for web app templates. No other template type gets
     * entries from them.
     */
    @Autowired
    private NotebookStarterCodeTemplateConverter notebookStarterCodeTemplateConverter;

    @Autowired
    private WebAppStarterCodeTemplateConverter webAppStarterCodeTemplateConverter;

    /**
     * Response body of uploadProject. metadata is read from the uploaded archive. importId is the
     * staging key the client sends back to publish-project and to get-image with isImported=false.
     * existingMetadata is the entry in the target collection with the same project id and the
     * greatest version, or null if there is none. readme is null when it could not be read, and
     * hasImage reports whether the staged archive has an image.
     */
    @UIModel
    private static class ProjectImportDetails {
        public final EnterpriseProject metadata;
        public final String readme;
        public final String importId;
        public final EnterpriseProject existingMetadata;
        public final boolean hasImage;

        ProjectImportDetails(EnterpriseProject metadata, String readme, String importId, EnterpriseProject existingMetadata, boolean hasImage) {
            this.metadata = metadata;
            this.readme = readme;
            this.importId = importId;
            this.existingMetadata = existingMetadata;
            this.hasImage = hasImage;
        }
    }

    /**
     * Returns true only when the caller has write permission on the collection and the collection
     * has allowCollectionAssetsUpdate set. A writer on a collection whose flag is false gets
     * false. The permission lookup runs first, and any exception it throws propagates to the
     * handler.
     */
    private boolean canUpdateCollectionAssets(EnterpriseAssetCollection collection, DSSAuthCtx authCtx) throws CodedException, IOException, DKUSecurityException {
        return enterpriseAssetLibraryService.hasWritePermissionOnEnterpriseAssetCollection(collection.key.collectionId, authCtx) && collection.allowCollectionAssetsUpdate;
    }

    /**
     * Decides whether a collection is offered as a destination when publishing from My Assets. The
     * conditions are evaluated left to right and stop at the first false: the collection is not My
     * Assets, enterprise projects are enabled when the asset is a project, the collection supports
     * the type, and the caller can update assets there. For example, a PROJECT with
     * isEnterpriseProjectsAllowed false is rejected without any type or permission lookup.
     */
    private boolean canBePublicationTargetFromMyAssets(EnterpriseAssetCollection collection, DSSAuthCtx authCtx, SupportedEnterpriseAssetType assetType)
        throws CodedException, IOException, DKUSecurityException {
        return !collection.key.isMyAssetsCollection()
            && (assetType != SupportedEnterpriseAssetType.PROJECT || enterpriseAssetLibraryService.isEnterpriseProjectsAllowed())
            && enterpriseAssetLibraryService.supportsAssetType(collection, assetType)
            && canUpdateCollectionAssets(collection, authCtx);
    }

    /**
     * Used only by the publish-from-My-Assets handlers, whose source is always MY_ASSETS, so that
     * source and target can never be the same collection. The comparison is exact and
     * case-sensitive, so only the literal MY_ASSETS is rejected.
     */
    private void checkTargetCollectionIsNotMyAssets(String collectionId) {
        if ("MY_ASSETS".equals(collectionId)) {
            throw new IllegalArgumentException("Cannot publish an asset to the My Assets collection");
        }
    }

    /**
     * Rejects the request with ERR_INVALID_FIELD when the collection does not accept the given
     * type. action and assetType only shape the message. For example, with collection c1,
     * ACTION_DELETE and ASSET_TYPE_PROMPT the message ends "c1 does not support asset type prompt,
     * cannot delete prompt".
     */
    private void checkTargetCollectionSupportsAssetType(String collectionId, DSSAuthCtx authCtx, SupportedEnterpriseAssetType supportedAssetType, String action, String assetType) throws CodedException, IOException {
        if (!enterpriseAssetLibraryService.supportsAssetType(collectionId, authCtx, supportedAssetType)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_INVALID_FIELD, String.format("Enterprise Asset Collection %s does not support asset type %s, cannot %s %s", collectionId, assetType, action, assetType));
        }
    }

    /**
     * Each branch calls the getter for that asset type and discards the result, so whether a
     * missing asset stops the rating depends on what that getter does for an unknown id. The
     * starter code template getter takes the asset id before the user, unlike the others. Any type
     * without a case falls into the empty default and gets no existence check.
     */
    private void checkRatingTargetExists(String collectionId, DSSAuthCtx user, SupportedEnterpriseAssetType assetType, String assetId) throws Exception {
        switch (assetType) {
            case PROJECT -> enterpriseAssetLibraryService.getProject(collectionId, user, assetId);
            case PROMPT -> enterpriseAssetLibraryService.getPrompt(collectionId, user, assetId);
            case PROMPT_TEMPLATE -> enterpriseAssetLibraryService.getPromptTemplate(collectionId, user, assetId);
            case EMAIL_TEMPLATE -> enterpriseAssetLibraryService.getEmailTemplate(collectionId, user, assetId);
            case CODE_SAMPLE -> enterpriseAssetLibraryService.getCodeSample(collectionId, user, assetId);
            case STARTER_CODE_TEMPLATE -> enterpriseAssetLibraryService.getStarterCodeTemplate(collectionId, assetId, user);
            default -> {
            }
        }
    }

    /**
     * Rates an asset from 1 to 5 for the caller. The range check runs before any transaction or
     * user lookup, so rating=0 or rating=6 fails at once, while 1 and 5 pass. Inside the read
     * transaction the checks run in this order: My Assets is refused, then read permission, then
     * type support, then the asset lookup. setRating_NT stores the rating after the read
     * transaction has closed, and its return value becomes the JSON response.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-rate",
            "assetType", "${assetType}",
            "collectionId", "${collectionId}",
            "assetId", "${assetId}",
            "rating", "${rating}"})
    @RequestMapping(value = "/api/enterprise-asset-library/rating", method = RequestMethod.POST)
    public void setRating(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam SupportedEnterpriseAssetType assetType,
                          @RequestParam String collectionId,
                          @RequestParam String assetId,
                          @RequestParam int rating
    ) throws Exception {
        if (rating < 1 || rating > 5) {
            throw new IllegalArgumentException("Rating must be between 1 and 5");
        }

        DSSAuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            // My Assets is refused before any permission lookup, so this rejection does not depend
            // on the caller's rights on that collection.
            if ("MY_ASSETS".equals(collectionId)) {
                throw new CodedException(EnterpriseAssetLibraryCodes.ERR_INVALID_FIELD,
                        "Assets in My Assets cannot be rated");
            }
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            checkTargetCollectionSupportsAssetType(collectionId, user, assetType, ACTION_RATE, assetType.name());
            checkRatingTargetExists(collectionId, user, assetType, assetId);
        }
        // user was assigned inside the closed transaction and is reused here. The assetType enum
        // and the raw ids go to the engagement service unchanged.
        writeJSON(resp, enterpriseAssetEngagementService.setRating_NT(user, assetType, collectionId, assetId, rating));
    }

    @AuditedCall({
            "msgType", "enterprise-asset-library-get-all-projects",
            "collectionIdsToIgnore", "${collectionIdsToIgnore}"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/get-all-projects", method = RequestMethod.GET)
    public void getAllProjects(HttpServletRequest req, HttpServletResponse resp, String collectionIdsToIgnore) throws Exception {
        List<UIEnterpriseProject> projects = new ArrayList<>();
        DSSAuthCtx user;
        try(Transaction tr = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!enterpriseAssetLibraryService.isEnterpriseProjectsAllowed()) {
                writeJSON(resp, projects);
                return;
            }
            // The value is split on commas as sent, so "a,b" skips the collections with ids a and
            // b.
            Set<String> collectionIdsToIgnoreSet = collectionIdsToIgnore == null ? Collections.emptySet()
                : Arrays.stream(collectionIdsToIgnore.split(","))
                .collect(Collectors.toSet());
            for (EnterpriseAssetCollection collection : enterpriseAssetLibraryService.listCollections(user)) {
                // The ignore test runs first, then type support, then read permission, so ignored
                // collections never reach the permission lookup.
                if (!collectionIdsToIgnoreSet.contains(collection.key.collectionId)
                    && enterpriseAssetLibraryService.supportsAssetType(collection, SupportedEnterpriseAssetType.PROJECT)
                    && enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(collection.key, user)) {
                    // This getProjects overload takes the collection key, not an id and user as in
                    // the per-collection endpoint, and only the map values are kept.
                    projects.addAll(enterpriseAssetLibraryService.getProjects(collection.key).values().stream()
                        .map(project -> new UIEnterpriseProject(collection.key.collectionId, collection.displayName, project))
                        .toList());
                }
            }
        }
        // enrichProjects receives the list and its return value is unused, so the enrichment ends
        // up in the list's own entries, which are then written.
        enterpriseAssetEngagementService.enrichProjects(user, projects);
        writeJSON(resp, projects);
    }

    /**
     * Same flow as getAllProjects, without the ignore list or the enterprise-projects switch. It
     * returns prompts from collections that support prompts and that the caller can read, each
     * wrapped with its collection and enriched in place after the read transaction.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-get-all-prompts",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/get-all-prompts", method = RequestMethod.GET)
    public void getAllPrompts(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<UIEnterprisePrompt> prompts = new ArrayList<>();
        DSSAuthCtx user;
        try (Transaction tr = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            for (EnterpriseAssetCollection collection : enterpriseAssetLibraryService.listCollections(user)) {
                if (enterpriseAssetLibraryService.supportsAssetType(collection, SupportedEnterpriseAssetType.PROMPT)
                    && enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(collection.key, user)) {
                    prompts.addAll(enterpriseAssetLibraryService.getPrompts(collection.key).values().stream()
                        .map(prompt -> new UIEnterprisePrompt(collection, prompt))
                        .toList());
                }
            }
        }
        enterpriseAssetEngagementService.enrichPrompts(user, prompts);
        writeJSON(resp, prompts);
    }

    /**
     * Prompt-template counterpart of getAllPrompts. Only collections that support PROMPT_TEMPLATE
     * and that the caller can read contribute, and the list is enriched in place once the
     * transaction has closed.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-get-all-prompt-templates",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/get-all-prompt-templates", method = RequestMethod.GET)
    public void getAllPromptTemplates(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<UIEnterprisePromptTemplate> prompts = new ArrayList<>();
        DSSAuthCtx user;
        try (Transaction tr = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            for (EnterpriseAssetCollection collection : enterpriseAssetLibraryService.listCollections(user)) {
                if (enterpriseAssetLibraryService.supportsAssetType(collection, SupportedEnterpriseAssetType.PROMPT_TEMPLATE)
                    && enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(collection.key, user)) {
                    prompts.addAll(enterpriseAssetLibraryService.getPromptTemplates(collection.key).values().stream()
                            .map(prompt -> new UIEnterprisePromptTemplate(collection, prompt))
                            .toList());
                }
            }
        }
        enterpriseAssetEngagementService.enrichPromptTemplates(user, prompts);
        writeJSON(resp, prompts);
    }

    /**
     * Email-template counterpart of getAllPrompts, filtering collections on EMAIL_TEMPLATE support
     * and read permission before wrapping each template with its collection.
     */
    @AuditedCall(value = {
        "msgType", "enterprise-asset-library-get-all-email-templates",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/get-all-email-templates", method = RequestMethod.GET)
    public void getAllEmailTemplates(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<UIEnterpriseEmailTemplate> emailTemplates = new ArrayList<>();
        DSSAuthCtx user;
        try (Transaction tr = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            for (EnterpriseAssetCollection collection : enterpriseAssetLibraryService.listCollections(user)) {
                if (enterpriseAssetLibraryService.supportsAssetType(collection, SupportedEnterpriseAssetType.EMAIL_TEMPLATE)
                    && enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(collection.key, user)) {
                    emailTemplates.addAll(enterpriseAssetLibraryService.getEmailTemplates(collection.key).values().stream()
                        .map(emailTemplate -> new UIEnterpriseEmailTemplate(collection, emailTemplate))
                        .toList());
                }
            }
        }
        enterpriseAssetEngagementService.enrichEmailTemplates(user, emailTemplates);
        writeJSON(resp, emailTemplates);
    }

    /**
     * Returns code samples of one snippet type across the collections the caller can read. Unlike
     * the other getAll handlers, it does not test supportsAssetType. categories is required but
     * may be blank, which turns category filtering off. StringUtils.split drops empty tokens, so
     * "ml,,nlp" filters on ml and nlp. The results of each collection are enriched separately,
     * because enrichCodeSamples takes a collection id.
     */
    @AuditedCall(value = {
        "msgType", "enterprise-asset-library-get-all-code-samples",
        "codeSampleType", "${codeSampleType}",
        "categories", "${categories}"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/get-all-code-samples", method = RequestMethod.GET)
    public void getAllCodeSamples(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  @RequestParam String codeSampleType,
                                  @RequestParam String categories
    ) throws Exception {
        List<EnterpriseCodeSample> codeSamples = new ArrayList<>();
        String[] categoriesArray = StringUtils.isBlank(categories) ? new String[]{} : StringUtils.split(categories, ",");
        // LinkedHashMap keeps collection visiting order, so the final list follows the same order,
        // with Daltetra samples last.
        Map<String, List<EnterpriseCodeSample>> codeSamplesPerCollectionMap = new LinkedHashMap<>();
        DSSAuthCtx user;
        try(Transaction tr = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            // A sample matches when its stored snippetType equals the name of the type resolved
            // here, not the raw request string.
            var requestedCodeSampleType = SnippetType.getSnippetTypeByName(codeSampleType);
            List<EnterpriseAssetCollection> orderedCollections = enterpriseAssetLibraryService.listCollections(user);
            // Move Daltetra collection to the end to make sure the code
            // samples from other collections are displayed first
            var daltetraCollection = orderedCollections.stream()
                .filter(candidate -> candidate.key.isDaltetraCollection())
                .findAny();
            // This reorders the list that listCollections returned, in place. remove finds the
            // object taken from that same list, and add appends it, so at most one collection
            // moves and the others keep their relative order.
            if (daltetraCollection.isPresent()) {
                orderedCollections.remove(daltetraCollection.get());
                orderedCollections.add(daltetraCollection.get());
            }
            for (EnterpriseAssetCollection collection : orderedCollections) {
                // A collection the caller cannot read gets no map entry, so none of its samples
                // are enriched or returned.
                if (enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(collection.key, user)) {
                    List<EnterpriseCodeSample> collectionCodeSamples = enterpriseAssetLibraryService.getCodeSamples(collection.key, user);
                    // Filter out all non-requested snippet types and not
                    // wanted categories for Daltetra collection
                    codeSamplesPerCollectionMap.put(collection.key.collectionId, collectionCodeSamples.stream()
                        .filter(sample -> requestedCodeSampleType.getName().equals(sample.snippetType))
                        .filter(sample -> {
                            // Category filtering applies only to the Daltetra collection. Samples
                            // from every other collection pass regardless of category.
                            if (collection.key.isDaltetraCollection() && categoriesArray.length > 0) {
                                // Categories are compared with equals, so matching is exact and
                                // case-sensitive. With categories "ml,nlp", a sample in category
                                // "ML" from that collection is dropped.
                                return Arrays.stream(categoriesArray).anyMatch(category -> category.equals(sample.category));
                            }
                            return true;
                        })
                        .toList());
                }
            }
        }
        // The entries come out in the LinkedHashMap's insertion order. The enrichment and the
        // conversion to UI entries tagged with the collection id run after the read transaction
        // has closed.
        for (Map.Entry<String, List<EnterpriseCodeSample>> entry : codeSamplesPerCollectionMap.entrySet()) {
            enterpriseAssetEngagementService.enrichCodeSamples(user, entry.getValue(), entry.getKey());
            codeSamples.addAll(entry.getValue().stream()
                .map(sample -> UIEnterpriseCodeSample.toUIEnterpriseCodeSample(entry.getKey(), sample))
                .toList());
        }
        writeJSON(resp, codeSamples);
    }

    /**
     * Builds the list of starter code templates for one template type. The filters are parsed
     * inside the read transaction, and library templates are then gathered and enriched. After
     * that, the converters add custom and plugin templates for each requested subtype. Only
     * library templates receive engagement enrichment, because enrichStarterCodeTemplates runs
     * before the converter results are added.
     */
    @AuditedCall(value = {
        "msgType", "enterprise-asset-library-get-all-starter-code-templates",
        "templateType", "${templateType}",
        "templateSubType", "${templateSubType}",
        "templateKind", "${templateKind}"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/get-all-starter-code-templates", method = RequestMethod.GET)
    public void getAllStarterCodeTemplates(HttpServletRequest req,
                                           HttpServletResponse resp,
                                           @RequestParam String templateType,
                                           @RequestParam(required = false) List<String> templateSubType,
                                           @RequestParam(required = false) String templateKind
    ) throws Exception {
        DSSAuthCtx user;
        StarterCodeTemplateFilters filters;
        List<EnterpriseStarterCodeTemplate> starterCodeTemplates;
        try(Transaction tr = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            filters = parseStarterCodeTemplateFilters(templateType, templateSubType, templateKind);
            // getEnterpriseAssetLibraryStarterCodeTemplates returns a new ArrayList. The later
            // addAll(0, ...) and addAll calls insert into it, so that list has to stay mutable.
            starterCodeTemplates = getEnterpriseAssetLibraryStarterCodeTemplates(user, filters);
        }
        enterpriseAssetEngagementService.enrichStarterCodeTemplates(user, starterCodeTemplates);

        List<EnterpriseStarterCodeTemplate> customTemplates = new ArrayList<>();
        List<EnterpriseStarterCodeTemplate> pluginTemplates = new ArrayList<>();
        // With no subtype filter, a single null element makes the loop run exactly once, and
        // fromString receives null, which is passed on to the converters. With subtypes ["a","b"]
        // the loop runs twice, and each pass adds both converters' results for that subtype.
        List<String> requestedSubTypes = filters.templateSubTypes().isEmpty() ? Collections.singletonList(null) : filters.templateSubTypes();
        for (String requestedSubType : requestedSubTypes) {
            // Only NOTEBOOK and WEB_APP have converters. Any other type, such as CODE_AGENT, gets
            // no custom or plugin entries.
            switch (filters.templateType()) {
                case NOTEBOOK -> {
                    EnterpriseNotebookStarterCodeTemplate.TemplateSubType notebookSubType = EnterpriseNotebookStarterCodeTemplate.TemplateSubType.fromString(requestedSubType);
                    // The notebook converter is also given the requested template kind. The web
                    // app converter has no kind parameter.
                    customTemplates.addAll(notebookStarterCodeTemplateConverter.listTemplates(notebookSubType, filters.templateKind(), EnterpriseNotebookStarterCodeTemplate.TemplateSource.CUSTOM));
                    pluginTemplates.addAll(notebookStarterCodeTemplateConverter.listTemplates(notebookSubType, filters.templateKind(), EnterpriseNotebookStarterCodeTemplate.TemplateSource.PLUGIN));
                }
                case WEB_APP -> {
                    EnterpriseWebAppStarterCodeTemplate.TemplateSubType webAppSubType = EnterpriseWebAppStarterCodeTemplate.TemplateSubType.fromString(requestedSubType);
                    customTemplates.addAll(webAppStarterCodeTemplateConverter.listTemplates(webAppSubType, EnterpriseWebAppStarterCodeTemplate.TemplateSource.CUSTOM));
                    pluginTemplates.addAll(webAppStarterCodeTemplateConverter.listTemplates(webAppSubType, EnterpriseWebAppStarterCodeTemplate.TemplateSource.PLUGIN));
                }
                default -> {
                }
            }
        }
        // This sets the response order. Custom templates come first, then library templates, with
        // the Daltetra collection last among them, then plugin templates.
        starterCodeTemplates.addAll(0, customTemplates);
        // Duplicates are not removed
        starterCodeTemplates.addAll(pluginTemplates);

        // Only the notebook content is cleared here
        clearStarterCodeTemplatesContent(starterCodeTemplates, true, false, false);

        // Web app and agent bodies are kept in this response. getStarterCodeTemplates, which lists
        // a single collection, clears all three kinds of body.
        writeJSON(resp, starterCodeTemplates);
    }

    /**
     * Holds the filter values checked by parseStarterCodeTemplateFilters. templateSubTypes is
     * lower-cased, deduplicated and free of blanks, and an empty list means no subtype filter.
     * templateKind is null when there is no kind filter. It can only be non-null for NOTEBOOK,
     * because the parser rejects a kind with any other type.
     */
    private record StarterCodeTemplateFilters(
            EnterpriseStarterCodeTemplate.TemplateType templateType,
            List<String> templateSubTypes,
            EnterpriseNotebookStarterCodeTemplate.TemplateKind templateKind
    ) {}

    /**
     * Turns the raw request values into StarterCodeTemplateFilters and rejects invalid
     * combinations with IllegalArgumentException. A blank templateKind means no kind filter. A
     * non-blank kind that fromString cannot resolve is an error. A resolved kind paired with a
     * non-notebook template type is also an error.
     */
    private StarterCodeTemplateFilters parseStarterCodeTemplateFilters(
            String templateType,
            List<String> templateSubTypes,
            String templateKind) {
        EnterpriseStarterCodeTemplate.TemplateType requestedTemplateType = EnterpriseStarterCodeTemplate.TemplateType.getTemplateTypeByName(templateType);
        EnterpriseNotebookStarterCodeTemplate.TemplateKind requestedTemplateKind = EnterpriseNotebookStarterCodeTemplate.TemplateKind.fromString(templateKind);
        if (StringUtils.isNotBlank(templateKind) && requestedTemplateKind == null) {
            throw new IllegalArgumentException("Invalid notebook template kind " + templateKind);
        }
        if (requestedTemplateKind != null && requestedTemplateType != EnterpriseStarterCodeTemplate.TemplateType.NOTEBOOK) {
            throw new IllegalArgumentException("Notebook template kind filters are only supported for notebook starter code templates");
        }

        // For example, [" ", "A", "a", "b"] becomes ["a", "b"], and a null list becomes an empty
        // one. Locale.ROOT keeps the lower-casing independent of the server's default locale.
        List<String> requestedSubTypes = templateSubTypes == null
                ? List.of()
                : templateSubTypes.stream()
                        .filter(StringUtils::isNotBlank)
                        .map(subType -> subType.toLowerCase(Locale.ROOT))
                        .distinct()
                        .toList();
        // Each kept subtype must resolve in the subtype enum of the requested type. NOTEBOOK and
        // WEB_APP are checked against their own enums. For any other type this loop performs no
        // subtype check.
        for (String templateSubType : requestedSubTypes) {
            if (requestedTemplateType == EnterpriseStarterCodeTemplate.TemplateType.NOTEBOOK
                    && EnterpriseNotebookStarterCodeTemplate.TemplateSubType.fromString(templateSubType) == null) {
                throw new IllegalArgumentException("Invalid notebook template subtype " + templateSubType);
            }
            if (requestedTemplateType == EnterpriseStarterCodeTemplate.TemplateType.WEB_APP
                    && EnterpriseWebAppStarterCodeTemplate.TemplateSubType.fromString(templateSubType) == null) {
                throw new IllegalArgumentException("Invalid web app template subtype " + templateSubType);
            }
        }
        return new StarterCodeTemplateFilters(requestedTemplateType, requestedSubTypes, requestedTemplateKind);
    }

    /**
     * Gathers matching templates from every collection that supports starter code templates and
     * that the user can read. The Daltetra collection is visited last, so its templates end up
     * after all others.
     */
    private List<EnterpriseStarterCodeTemplate> getEnterpriseAssetLibraryStarterCodeTemplates(DSSAuthCtx user, StarterCodeTemplateFilters filters) throws Exception {
        List<EnterpriseStarterCodeTemplate> starterCodeTemplates = new ArrayList<>();
        // Copies the returned list into a new ArrayList, so moving the platform collection to the
        // end changes only this local list and not the one listCollections returned.
        List<EnterpriseAssetCollection> orderedCollections = new ArrayList<>(enterpriseAssetLibraryService.listCollections(user));
        var daltetraCollection = orderedCollections.stream()
                .filter(candidate -> candidate.key.isDaltetraCollection())
                .findAny();
        daltetraCollection.ifPresent(collectionToMove -> {
            orderedCollections.remove(collectionToMove);
            orderedCollections.add(collectionToMove);
        });

        for (EnterpriseAssetCollection collection : orderedCollections) {
            if (enterpriseAssetLibraryService.supportsAssetType(collection, SupportedEnterpriseAssetType.STARTER_CODE_TEMPLATE)
                    && enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(collection.key, user)) {
                // Type and subtype are tested on the stored template. Each remaining template is
                // then converted to its UI form tagged with the collection, and only after that is
                // the notebook kind read from the converted object. The cast runs only when the
                // requested type is NOTEBOOK and a kind filter is set, because the condition stops
                // at the earlier tests. A subtype filter ["a","b"] keeps a template when
                // hasTemplateSubTypeName is true for a or b.
                List<EnterpriseStarterCodeTemplate> matchingTemplates = enterpriseAssetLibraryService.getStarterCodeTemplates(collection.key).stream()
                        .filter(template -> filters.templateType() == template.templateType)
                        .filter(template -> filters.templateSubTypes().isEmpty()
                                || filters.templateSubTypes().stream().anyMatch(template::hasTemplateSubTypeName))
                        .map(template -> EnterpriseStarterCodeTemplate.toUIEnterpriseStarterCodeTemplate(collection, template))
                        .filter(template -> filters.templateType() != EnterpriseStarterCodeTemplate.TemplateType.NOTEBOOK
                                || filters.templateKind() == null
                                || filters.templateKind() == ((EnterpriseNotebookStarterCodeTemplate) template).templateKind)
                        .toList();
                starterCodeTemplates.addAll(matchingTemplates);
            }
        }
        return starterCodeTemplates;
    }

    /**
     * Parses a starter code template payload in two passes. The first pass reads it into a generic
     * JsonObject to check that templateType and templateSubType are present, non-null and
     * consistent. The second parses it again into the concrete class chosen by the type. Each
     * check raises IllegalArgumentException with a message naming the problem, and underlying
     * parse and type-lookup errors are kept as the cause.
     */
    private EnterpriseStarterCodeTemplate parseStarterCodeTemplate(String data) {
        if (StringUtils.isBlank(data)) {
            throw new IllegalArgumentException("Enterprise starter code template payload must not be empty");
        }
        JsonObject rawTemplate;
        try {
            rawTemplate = JSON.parse(data, JsonObject.class);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Enterprise starter code template payload must be valid JSON", e);
        }
        // A null parse result is refused here, so the field checks below can assume an object.
        if (rawTemplate == null) {
            throw new IllegalArgumentException("Enterprise starter code template payload must be a JSON object");
        }
        // get returns null for an absent member and a JsonNull for a member set to null. Both
        // cases are refused.
        if (rawTemplate.get(STARTER_CODE_TEMPLATE_TYPE_FIELD) == null || rawTemplate.get(STARTER_CODE_TEMPLATE_TYPE_FIELD).isJsonNull()) {
            throw new IllegalArgumentException("Enterprise starter code template payload must define " + STARTER_CODE_TEMPLATE_TYPE_FIELD);
        }
        if (rawTemplate.get(STARTER_CODE_TEMPLATE_SUBTYPE_FIELD) == null || rawTemplate.get(STARTER_CODE_TEMPLATE_SUBTYPE_FIELD).isJsonNull()) {
            throw new IllegalArgumentException("Enterprise starter code template payload must define " + STARTER_CODE_TEMPLATE_SUBTYPE_FIELD);
        }
        EnterpriseStarterCodeTemplate.TemplateType templateType;
        try {
            templateType = EnterpriseStarterCodeTemplate.TemplateType.getTemplateTypeByName(rawTemplate.get(STARTER_CODE_TEMPLATE_TYPE_FIELD).getAsString());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Enterprise starter code template payload has an invalid " + STARTER_CODE_TEMPLATE_TYPE_FIELD, e);
        }
        String templateSubType = rawTemplate.get(STARTER_CODE_TEMPLATE_SUBTYPE_FIELD).getAsString();
        // The supports method of the type decides which subtypes are accepted. A payload whose
        // subtype its type does not accept fails here, before the typed parse.
        if (!templateType.supports(templateSubType)) {
            throw new IllegalArgumentException(
                    "Invalid starter code template subtype " + templateSubType + " for template type " + templateType.getName()
            );
        }
        // A switch expression over an enum with no default compiles only if it covers each
        // constant. TemplateType therefore has exactly these three values, and adding a value
        // means extending this switch.
        return switch (templateType) {
            case NOTEBOOK -> JSON.parse(data, EnterpriseNotebookStarterCodeTemplate.class);
            case WEB_APP -> JSON.parse(data, EnterpriseWebAppStarterCodeTemplate.class);
            case CODE_AGENT -> JSON.parse(data, EnterpriseAgentCodeStarterCodeTemplate.class);
        };
    }

    /**
     * Lists the projects of one collection. Read permission is checked explicitly, the projects
     * are taken from the map values, and copyAndEnrichProjects returns the list that is written in
     * place of the one read inside the transaction.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-get-projects",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/projects", method = RequestMethod.GET)
    public void getProjects(HttpServletRequest req, HttpServletResponse resp, @RequestParam String collectionId) throws Exception {
        DSSAuthCtx user;
        List<EnterpriseProject> projects;
        try (Transaction tr = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            projects = enterpriseAssetLibraryService.getProjects(collectionId, user).values().stream().toList();
        }
        projects = enterpriseAssetEngagementService.copyAndEnrichProjects(user, projects, collectionId);
        writeJSON(resp, projects);
    }

    /**
     * Prompt counterpart of getProjects. The read check and the fetch share one read transaction,
     * and copyAndEnrichPrompts runs after it closes.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-get-prompts",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/prompts", method = RequestMethod.GET)
    public void getPrompts(HttpServletRequest req, HttpServletResponse resp, @RequestParam String collectionId) throws Exception {
        DSSAuthCtx user;
        List<EnterprisePrompt> prompts;
        try (Transaction tr = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            prompts = enterpriseAssetLibraryService.getPrompts(collectionId, user).values().stream().toList();
        }
        prompts = enterpriseAssetEngagementService.copyAndEnrichPrompts(user, prompts, collectionId);
        writeJSON(resp, prompts);
    }

    /**
     * Prompt-template counterpart of getProjects. The enriched copy replaces the list read in the
     * transaction.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-get-prompt-templates",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/prompt-templates", method = RequestMethod.GET)
    public void getPromptTemplates(HttpServletRequest req, HttpServletResponse resp, @RequestParam String collectionId) throws Exception {
        DSSAuthCtx user;
        List<EnterprisePromptTemplate> prompts;
        try (Transaction tr = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            prompts = enterpriseAssetLibraryService.getPromptTemplates(collectionId, user).values().stream().toList();
        }
        prompts = enterpriseAssetEngagementService.copyAndEnrichPromptTemplates(user, prompts, collectionId);
        writeJSON(resp, prompts);
    }

    /**
     * Email-template counterpart of getProjects, following the same order: read check, fetch,
     * close transaction, copy and enrich.
     */
    @AuditedCall(value = {
        "msgType", "enterprise-asset-library-get-email-templates",
        "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/email-templates", method = RequestMethod.GET)
    public void getEmailTemplates(HttpServletRequest req, HttpServletResponse resp, @RequestParam String collectionId) throws Exception {
        DSSAuthCtx user;
        List<EnterpriseEmailTemplate> emailTemplates;
        try (Transaction tr = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            emailTemplates = enterpriseAssetLibraryService.getEmailTemplates(collectionId, user).values().stream().toList();
        }
        emailTemplates = enterpriseAssetEngagementService.copyAndEnrichEmailTemplates(user, emailTemplates, collectionId);
        writeJSON(resp, emailTemplates);
    }

    /**
     * Unlike the other per-collection listings, code samples come back from the service as a list
     * and are enriched in place with enrichCodeSamples instead of being copied.
     */
    @AuditedCall(value = {
        "msgType", "enterprise-asset-library-get-code-samples",
        "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/code-samples", method = RequestMethod.GET)
    public void getCodeSamples(HttpServletRequest req, HttpServletResponse resp, @RequestParam String collectionId) throws Exception {
        DSSAuthCtx user;
        List<EnterpriseCodeSample> codeSamples;
        try (Transaction tr = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            codeSamples = enterpriseAssetLibraryService.getCodeSamples(collectionId, user);
        }
        enterpriseAssetEngagementService.enrichCodeSamples(user, codeSamples, collectionId);
        writeJSON(resp, codeSamples);
    }

    /**
     * Converts each stored template to its UI form tagged with collectionId and enriches the
     * results in place. It then clears notebook cells, web app data and agent code on all of them,
     * so this listing carries metadata and enrichment but no template bodies.
     * getStarterCodeTemplate returns the body of a single template.
     */
    @AuditedCall(value = {
        "msgType", "enterprise-asset-library-get-starter-code-templates",
        "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/starter-code-templates", method = RequestMethod.GET)
    public void getStarterCodeTemplates(HttpServletRequest req, HttpServletResponse resp, @RequestParam String collectionId) throws Exception {
        DSSAuthCtx user;
        List<EnterpriseStarterCodeTemplate> starterCodeTemplates;
        try (Transaction tr = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            starterCodeTemplates = enterpriseAssetLibraryService.getStarterCodeTemplates(collectionId, user).stream()
                    .map(starterCodeTemplate -> EnterpriseStarterCodeTemplate.toUIEnterpriseStarterCodeTemplate(collectionId, starterCodeTemplate))
                    .toList();
        }
        enterpriseAssetEngagementService.enrichStarterCodeTemplates(user, starterCodeTemplates, collectionId);
        clearStarterCodeTemplatesContent(starterCodeTemplates, true, true, true);
        writeJSON(resp, starterCodeTemplates);
    }

    /**
     * Empties the body of each template of a selected kind, chosen by runtime class. Notebook
     * templates lose their notebook cells, web app templates have data cleared, and agent
     * templates get an empty agentCodeData. Kinds whose flag is false are left alone. Only the
     * elements change, not the list, which is why an unmodifiable list from Stream.toList works
     * here. Give it only objects whose bodies are no longer needed.
     */
    private void clearStarterCodeTemplatesContent(List<EnterpriseStarterCodeTemplate> starterCodeTemplates,
                                                  boolean clearNotebookContent,
                                                  boolean clearWebAppContent,
                                                  boolean clearAgentContent) {
        if (clearNotebookContent) {
            starterCodeTemplates.stream()
                    .filter(EnterpriseNotebookStarterCodeTemplate.class::isInstance)
                    .map(EnterpriseNotebookStarterCodeTemplate.class::cast)
                    .forEach(template -> template.notebookData.cells.clear());
        }
        if (clearWebAppContent) {
            starterCodeTemplates.stream()
                    .filter(EnterpriseWebAppStarterCodeTemplate.class::isInstance)
                    .map(EnterpriseWebAppStarterCodeTemplate.class::cast)
                    .forEach(template -> template.data.clear());
        }
        if (clearAgentContent) {
            starterCodeTemplates.stream()
                    .filter(EnterpriseAgentCodeStarterCodeTemplate.class::isInstance)
                    .map(EnterpriseAgentCodeStarterCodeTemplate.class::cast)
                    .forEach(template -> template.agentCodeData = "");
        }
    }

    /**
     * Creates or updates a starter code template in a collection. The payload is parsed and
     * checked, and the collection id tested for blank, before the write transaction opens, so a
     * malformed request never starts a write. Inside the transaction, type support, write
     * permission and the collection's asset-update switch are checked in that order before
     * publishing. The response carries the template id.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-publish-starter-code-template",
            "collectionId", "${collectionId}"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/publish-starter-code-template", method = RequestMethod.POST)
    public void publishStarterCodeTemplate(HttpServletRequest req, HttpServletResponse resp,
                                           @RequestParam String data,
                                           @RequestParam String collectionId
    ) throws Exception {
        EnterpriseStarterCodeTemplate starterCodeTemplate = parseStarterCodeTemplate(data);
        if (StringUtils.isBlank(collectionId)) {
            throw new IllegalArgumentException("Missing collection id for the starter code template");
        }
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionSupportsAssetType(collectionId, authCtx, SupportedEnterpriseAssetType.STARTER_CODE_TEMPLATE, ACTION_PUBLISH, ASSET_TYPE_STARTER_CODE_TEMPLATE);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, authCtx);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, authCtx);
            // Decided before the publish call. The id read afterwards for the commit message and
            // the response is whatever that call leaves on the object, so it could not tell a new
            // template from an update after the call.
            boolean isNewStarterCodeTemplate = StringUtils.isBlank(starterCodeTemplate.id);
            enterpriseAssetLibraryService.publishStarterCodeTemplate(collectionId, starterCodeTemplate, authCtx);
            if (isNewStarterCodeTemplate) {
                t.commit(String.format("Added starter code template %s to the Enterprise Asset Collection %s", starterCodeTemplate.id, collectionId));
            } else {
                t.commit(String.format("Updated starter code template %s in the Enterprise Asset Collection %s", starterCodeTemplate.id, collectionId));
            }
            writeJSON(resp, new Id(starterCodeTemplate.id));
        }
    }

    /**
     * Lists the collections a My Assets starter code template can be published to, each flagged
     * when a template with the same id is already there. Collections rejected by
     * canBePublicationTargetFromMyAssets are left out instead of being reported, so an empty list
     * means there is no valid target. The list is written after the read transaction closes.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-prepare-starter-code-template-publication-from-my-assets-collection",
            "starterCodeId", "${starterCodeId}"})
    @RequestMapping(value = "/api/enterprise-asset-library/prepare-starter-code-template-publication-from-my-assets-collection", method = RequestMethod.GET)
    public void prepareStarterCodeTemplatePublicationFromMyAssetsCollection(HttpServletRequest req,
                                                                            HttpServletResponse resp,
                                                                            @RequestParam String starterCodeId) throws Exception {
        List<PrepareAssetPublicationResponse> prepareResponses;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            prepareResponses = new ArrayList<>();
            for (EnterpriseAssetCollection collection : enterpriseAssetLibraryService.listCollections(authCtx)) {
                if (!canBePublicationTargetFromMyAssets(collection, authCtx, SupportedEnterpriseAssetType.STARTER_CODE_TEMPLATE)) {
                    continue;
                }

                PrepareAssetPublicationResponse prepareResponse = new PrepareAssetPublicationResponse();
                prepareResponse.collectionId = collection.key.collectionId;
                prepareResponse.collectionDisplayName = collection.displayName;
                prepareResponse.assetAlreadyPublished = enterpriseAssetLibraryService.hasStarterCodeTemplate(collection.key.collectionId, starterCodeId, authCtx);
                prepareResponses.add(prepareResponse);
            }
        }
        writeJSON(resp, prepareResponses);
    }

    /**
     * Copies a starter code template from My Assets into another collection. The target must not
     * be My Assets and must pass the same type, write and asset-update checks as direct
     * publishing. copyStarterCodeTemplateFromMyAssetsCollection does the copy, and the id of the
     * template it returns is used for the commit message and the response.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-publish-starter-code-template-from-my-assets-collection",
            "starterCodeId", "${starterCodeId}",
            "toCollectionId", "${toCollectionId}"})
    @RequestMapping(value = "/api/enterprise-asset-library/publish-starter-code-template-from-my-assets-collection", method = RequestMethod.POST)
    public void publishStarterCodeTemplateFromMyAssetsCollection(HttpServletRequest req,
                                                                 HttpServletResponse resp,
                                                                 @RequestParam String starterCodeId,
                                                                 @RequestParam String toCollectionId) throws Exception {
        try(RWTransaction t = transactionService.beginWriteAsDSS()) {
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionIsNotMyAssets(toCollectionId);
            checkTargetCollectionSupportsAssetType(toCollectionId, user, SupportedEnterpriseAssetType.STARTER_CODE_TEMPLATE, ACTION_PUBLISH, ASSET_TYPE_STARTER_CODE_TEMPLATE);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(toCollectionId, user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(toCollectionId, user);
            EnterpriseStarterCodeTemplate starterCodeTemplate = enterpriseAssetLibraryService.copyStarterCodeTemplateFromMyAssetsCollection(
                    toCollectionId,
                    starterCodeId,
                    user);
            t.commit(String.format("Published starter code template %s from My Assets collection to the Enterprise Asset Collection %s",
                    starterCodeTemplate.id,
                    toCollectionId));
            writeJSON(resp, new Id(starterCodeTemplate.id));
        }
    }

    /**
     * Returns the tag set the service computes for the caller. This handler makes no
     * collection-level check of its own, and the set is written after the transaction closes.
     */
    @AuditedCall(value = {
        "msgType", "enterprise-asset-library-code-samples-list-all-tags"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/code-samples/list-all-tags", method = RequestMethod.GET)
    public void listAllCodeSampleTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Set<String> tags;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            tags = enterpriseAssetLibraryService.listAllCodeSamplesTags(authCtx);
        }
        writeJSON(resp, tags);
    }

    /**
     * Second step of project publication. It installs the archive that uploadProject staged under
     * importId into the collection and records the project metadata. An archive already stored for
     * the same id and version is first moved aside to importId-backup. Any exception from the
     * checks onward runs rollbackProjectArchiveMove and is rethrown. For example, republishing
     * project P version 2 moves the old archive to the backup and installs the new one. If
     * publishProject then fails, the new archive is deleted and the old one restored.
     */
    @AuditedCall(value = {
        "msgType", "enterprise-asset-library-publish-project",
        "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/publish-project", method = RequestMethod.POST)
    public void publishProject(HttpServletRequest req,
                               HttpServletResponse resp,
                               @RequestParam String importId,
                               @RequestParam String collectionId,
                               @RequestParam String project,
                               @RequestParam(required = false) String readme
    ) throws Exception {
        // Declared outside the try so the catch block can hand the rollback whatever progress was
        // reached. archiveInstalled records whether the new archive reached the target path.
        EnterpriseProject enterpriseProject = null;
        File targetArchiveFile = null;
        File archiveBackup = null;
        boolean archiveInstalled = false;
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionSupportsAssetType(collectionId, user, SupportedEnterpriseAssetType.PROJECT, ACTION_PUBLISH, ASSET_TYPE_PROJECT);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, user);
            enterpriseProject = JSON.parse(project, EnterpriseProject.class);
            EnterpriseAssetLibraryService.checkMandatoryProjectFields(enterpriseProject);
            targetArchiveFile = enterpriseAssetLibraryService.getProjectArchiveFile(collectionId, user, enterpriseProject.id, enterpriseProject.version);
            // The target path depends on the id and version of the parsed metadata, so the backup
            // can only be made after the project JSON has been parsed and its mandatory fields
            // checked.
            if (targetArchiveFile.exists()) {
                archiveBackup = enterpriseAssetLibraryService.getTemporaryArchiveFile(importId + "-backup");
                FileUtils.moveFile(targetArchiveFile, archiveBackup);
            }
            enterpriseAssetLibraryService.moveProjectArchive(importId, collectionId, user, enterpriseProject, readme);
            // Set only after the move returns. A failure inside the move therefore never leads the
            // rollback to delete whatever is at the target path.
            archiveInstalled = true;
            enterpriseAssetLibraryService.publishProject(collectionId, user, enterpriseProject);
            t.commit(String.format("Added project %s to the Enterprise Asset Collection %s", enterpriseProject.id, collectionId));
        } catch (Exception e) {
            rollbackProjectArchiveMove(collectionId, enterpriseProject, targetArchiveFile, archiveBackup, archiveInstalled);
            throw e;
        }
        // Reached only when the try finished without an exception. deleteQuietly does not throw,
        // so a failed cleanup cannot turn a completed publication into an error.
        if (archiveBackup != null && archiveBackup.exists()) {
            FileUtils.deleteQuietly(archiveBackup);
        }
        writeJSON(resp, new Id(enterpriseProject.id));
    }

    /**
     * Undoes the archive steps of publishProject. It deletes the newly installed archive only when
     * archiveInstalled is true, then moves the backup back to the target path if a backup was
     * made. Null arguments mean that step was never reached, so it is skipped. A failure here is
     * logged with collection, project and version and then swallowed, so the caller rethrows the
     * original exception and not the rollback one.
     */
    private void rollbackProjectArchiveMove(String collectionId, EnterpriseProject enterpriseProject, File targetArchiveFile, File archiveBackup, boolean archiveInstalled) {
        try {
            if (archiveInstalled && targetArchiveFile != null && targetArchiveFile.exists()) {
                FileUtils.forceDelete(targetArchiveFile);
            }
            if (archiveBackup != null && archiveBackup.exists() && targetArchiveFile != null) {
                FileUtils.moveFile(archiveBackup, targetArchiveFile);
            }
        } catch (Exception rollbackException) {
            logger.warn(String.format(
                "Failed to rollback project archive after the failure of project publishing for collection=%s project=%s version=%s",
                collectionId,
                enterpriseProject.id,
                enterpriseProject.version
            ), rollbackException);
        }
    }

    /**
     * Project version of the My Assets publication preview. canBePublicationTargetFromMyAssets
     * also requires isEnterpriseProjectsAllowed for projects, so the list is empty whenever
     * enterprise projects are disabled. assetAlreadyPublished tests whether projectId is a key of
     * the collection's project map.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-prepare-project-publication-from-my-assets-collection",
            "projectId", "${projectId}"})
    @RequestMapping(value = "/api/enterprise-asset-library/prepare-project-publication-from-my-assets-collection", method = RequestMethod.GET)
    public void prepareProjectPublicationFromMyAssetsCollection(HttpServletRequest req,
                                                                HttpServletResponse resp,
                                                                @RequestParam String projectId) throws Exception {
        List<PrepareAssetPublicationResponse> prepareResponses;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            prepareResponses = new ArrayList<>();
            for (EnterpriseAssetCollection collection : enterpriseAssetLibraryService.listCollections(authCtx)) {
                if (!canBePublicationTargetFromMyAssets(collection, authCtx, SupportedEnterpriseAssetType.PROJECT)) {
                    continue;
                }

                PrepareAssetPublicationResponse prepareResponse = new PrepareAssetPublicationResponse();
                prepareResponse.collectionId = collection.key.collectionId;
                prepareResponse.collectionDisplayName = collection.displayName;
                prepareResponse.assetAlreadyPublished = enterpriseAssetLibraryService.getProjects(collection.key.collectionId, authCtx).containsKey(projectId);
                prepareResponses.add(prepareResponse);
            }
        }
        writeJSON(resp, prepareResponses);
    }

    /**
     * Copies a project archive from MY_ASSETS to the target through copyProjectArchive. The
     * metadata it returns is then registered with publishProject. The id reported in the commit
     * message and the response is the id of that returned metadata.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-publish-project-from-my-assets-collection",
            "projectId", "${projectId}",
            "toCollectionId", "${toCollectionId}"})
    @RequestMapping(value = "/api/enterprise-asset-library/publish-project-from-my-assets-collection", method = RequestMethod.POST)
    public void publishProjectFromMyAssetsCollection(HttpServletRequest req,
                                                     HttpServletResponse resp,
                                                     @RequestParam String projectId,
                                                     @RequestParam String toCollectionId) throws Exception {
        try(RWTransaction t = transactionService.beginWriteAsDSS()) {
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionIsNotMyAssets(toCollectionId);
            checkTargetCollectionSupportsAssetType(toCollectionId, user, SupportedEnterpriseAssetType.PROJECT, ACTION_PUBLISH, ASSET_TYPE_PROJECT);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(toCollectionId, user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(toCollectionId, user);
            EnterpriseProject project = enterpriseAssetLibraryService.copyProjectArchive(
                    projectId,
                    "MY_ASSETS",
                    toCollectionId,
                    user);
            enterpriseAssetLibraryService.publishProject(toCollectionId, user, project);
            t.commit(String.format("Published project %s from My Assets collection to the Enterprise Asset Collection %s", project.id, toCollectionId));
            writeJSON(resp, new Id(project.id));
        }
    }

    /**
     * Creates or updates a prompt, depending on whether the parsed payload has an id. A blank id
     * is replaced by SecretKeyGenerator.generate(16) and goes through publishPrompt. A non-blank
     * id goes through updatePrompt. Unlike the starter code template endpoint, the payload is
     * parsed only after the checks, inside the write transaction. The id is returned in both
     * cases.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-publish-prompt",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/publish-prompt", method = RequestMethod.POST)
    public void publishPrompt(HttpServletRequest req,
                              HttpServletResponse resp,
                              @RequestParam String data,
                              @RequestParam String collectionId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionSupportsAssetType(collectionId, user, SupportedEnterpriseAssetType.PROMPT, ACTION_PUBLISH, ASSET_TYPE_PROMPT);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, user);
            EnterprisePrompt prompt = JSON.parse(data, EnterprisePrompt.class);
            if (StringUtils.isBlank(prompt.id)) {
                prompt.id = SecretKeyGenerator.generate(16);
                enterpriseAssetLibraryService.publishPrompt(collectionId, user, prompt);
                t.commit(String.format("Added prompt %s to the Enterprise Asset Collection %s", prompt.id, collectionId));
            } else {
                enterpriseAssetLibraryService.updatePrompt(collectionId, user, prompt);
                t.commit(String.format("Updated prompt %s in the Enterprise Asset Collection %s", prompt.id, collectionId));
            }
            writeJSON(resp, new Id(prompt.id));
        }
    }

    /**
     * Prompt version of the My Assets publication preview. A target is flagged as already holding
     * the prompt when promptId is a key of its prompt map.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-prepare-prompt-publication-from-my-assets-collection",
            "promptId", "${promptId}"})
    @RequestMapping(value = "/api/enterprise-asset-library/prepare-prompt-publication-from-my-assets-collection", method = RequestMethod.GET)
    public void preparePromptPublicationFromMyAssetsCollection(HttpServletRequest req,
                                                               HttpServletResponse resp,
                                                               @RequestParam String promptId) throws Exception {
        List<PrepareAssetPublicationResponse> prepareResponses;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            prepareResponses = new ArrayList<>();
            for (EnterpriseAssetCollection collection : enterpriseAssetLibraryService.listCollections(authCtx)) {
                if (!canBePublicationTargetFromMyAssets(collection, authCtx, SupportedEnterpriseAssetType.PROMPT)) {
                    continue;
                }

                PrepareAssetPublicationResponse prepareResponse = new PrepareAssetPublicationResponse();
                prepareResponse.collectionId = collection.key.collectionId;
                prepareResponse.collectionDisplayName = collection.displayName;
                prepareResponse.assetAlreadyPublished = enterpriseAssetLibraryService.getPrompts(collection.key.collectionId, authCtx).containsKey(promptId);
                prepareResponses.add(prepareResponse);
            }
        }
        writeJSON(resp, prepareResponses);
    }

    /**
     * Reads the prompt from MY_ASSETS and passes that object to publishPrompt for the target. No
     * new id is generated here, unlike the direct publish path, which matches the promptId lookup
     * used by the preview.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-publish-prompt-from-my-assets-collection",
            "promptId", "${promptId}",
            "toCollectionId", "${toCollectionId}"})
    @RequestMapping(value = "/api/enterprise-asset-library/publish-prompt-from-my-assets-collection", method = RequestMethod.POST)
    public void publishPromptFromMyAssetsCollection(HttpServletRequest req,
                                                    HttpServletResponse resp,
                                                    @RequestParam String promptId,
                                                    @RequestParam String toCollectionId) throws Exception {
        try(RWTransaction t = transactionService.beginWriteAsDSS()) {
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionIsNotMyAssets(toCollectionId);
            checkTargetCollectionSupportsAssetType(toCollectionId, user, SupportedEnterpriseAssetType.PROMPT, ACTION_PUBLISH, ASSET_TYPE_PROMPT);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(toCollectionId, user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(toCollectionId, user);
            EnterprisePrompt prompt = enterpriseAssetLibraryService.getPrompt("MY_ASSETS", user, promptId);
            enterpriseAssetLibraryService.publishPrompt(toCollectionId, user, prompt);
            t.commit(String.format("Published prompt %s from My Assets collection to the Enterprise Asset Collection %s", prompt.id, toCollectionId));
            writeJSON(resp, new Id(prompt.id));
        }
    }

    /**
     * Prompt-template version of publishPrompt. A blank id gets a generated one and is published,
     * and any other id goes through updatePromptTemplate.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-publish-prompt-template",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/publish-prompt-template", method = RequestMethod.POST)
    public void publishPromptTemplate(HttpServletRequest req,
                              HttpServletResponse resp,
                              @RequestParam String data,
                              @RequestParam String collectionId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionSupportsAssetType(collectionId, user, SupportedEnterpriseAssetType.PROMPT_TEMPLATE, ACTION_PUBLISH, ASSET_TYPE_PROMPT_TEMPLATE);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, user);
            EnterprisePromptTemplate promptTemplate = JSON.parse(data, EnterprisePromptTemplate.class);
            if (StringUtils.isBlank(promptTemplate.id)) {
                promptTemplate.id = SecretKeyGenerator.generate(16);
                enterpriseAssetLibraryService.publishPromptTemplate(collectionId, user, promptTemplate);
                t.commit(String.format("Added prompt template %s to the Enterprise Asset Collection %s", promptTemplate.id, collectionId));
            } else {
                enterpriseAssetLibraryService.updatePromptTemplate(collectionId, user, promptTemplate);
                t.commit(String.format("Updated prompt template %s in the Enterprise Asset Collection %s", promptTemplate.id, collectionId));
            }
            writeJSON(resp, new Id(promptTemplate.id));
        }
    }

    /**
     * Email-template version of publishPrompt, using the same blank-id rule to choose between
     * publishEmailTemplate and updateEmailTemplate.
     */
    @AuditedCall(value = {
        "msgType", "enterprise-asset-library-publish-email-template",
        "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/publish-email-template", method = RequestMethod.POST)
    public void publishEmailTemplate(HttpServletRequest req,
                                      HttpServletResponse resp,
                                      @RequestParam String data,
                                      @RequestParam String collectionId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionSupportsAssetType(collectionId, user, SupportedEnterpriseAssetType.EMAIL_TEMPLATE, ACTION_PUBLISH, ASSET_TYPE_EMAIL_TEMPLATE);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, user);
            EnterpriseEmailTemplate emailTemplate = JSON.parse(data, EnterpriseEmailTemplate.class);
            if (StringUtils.isBlank(emailTemplate.id)) {
                emailTemplate.id = SecretKeyGenerator.generate(16);
                enterpriseAssetLibraryService.publishEmailTemplate(collectionId, user, emailTemplate);
                t.commit(String.format("Added email template %s to the Enterprise Asset Collection %s", emailTemplate.id, collectionId));
            } else {
                enterpriseAssetLibraryService.updateEmailTemplate(collectionId, user, emailTemplate);
                t.commit(String.format("Updated email template %s in the Enterprise Asset Collection %s", emailTemplate.id, collectionId));
            }
            writeJSON(resp, new Id(emailTemplate.id));
        }
    }

    /**
     * Email-template version of the My Assets publication preview, testing emailTemplateId against
     * the keys of each candidate collection's email template map.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-prepare-email-template-publication-from-my-assets-collection",
            "emailTemplateId", "${emailTemplateId}"})
    @RequestMapping(value = "/api/enterprise-asset-library/prepare-email-template-publication-from-my-assets-collection", method = RequestMethod.GET)
    public void prepareEmailTemplatePublicationFromMyAssetsCollection(HttpServletRequest req,
                                                                      HttpServletResponse resp,
                                                                      @RequestParam String emailTemplateId) throws Exception {
        List<PrepareAssetPublicationResponse> prepareResponses;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            prepareResponses = new ArrayList<>();
            for (EnterpriseAssetCollection collection : enterpriseAssetLibraryService.listCollections(authCtx)) {
                if (!canBePublicationTargetFromMyAssets(collection, authCtx, SupportedEnterpriseAssetType.EMAIL_TEMPLATE)) {
                    continue;
                }

                PrepareAssetPublicationResponse prepareResponse = new PrepareAssetPublicationResponse();
                prepareResponse.collectionId = collection.key.collectionId;
                prepareResponse.collectionDisplayName = collection.displayName;
                prepareResponse.assetAlreadyPublished = enterpriseAssetLibraryService.getEmailTemplates(collection.key.collectionId, authCtx)
                    .containsKey(emailTemplateId);
                prepareResponses.add(prepareResponse);
            }
        }
        writeJSON(resp, prepareResponses);
    }

    /**
     * Reads the email template from MY_ASSETS and publishes that object into the target without
     * generating a new id.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-publish-email-template-from-my-assets-collection",
            "emailTemplateId", "${emailTemplateId}",
            "toCollectionId", "${toCollectionId}"})
    @RequestMapping(value = "/api/enterprise-asset-library/publish-email-template-from-my-assets-collection", method = RequestMethod.POST)
    public void publishEmailTemplateFromMyAssetsCollection(HttpServletRequest req,
                                                           HttpServletResponse resp,
                                                           @RequestParam String emailTemplateId,
                                                           @RequestParam String toCollectionId) throws Exception {
        try(RWTransaction t = transactionService.beginWriteAsDSS()) {
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionIsNotMyAssets(toCollectionId);
            checkTargetCollectionSupportsAssetType(toCollectionId, user, SupportedEnterpriseAssetType.EMAIL_TEMPLATE, ACTION_PUBLISH, ASSET_TYPE_EMAIL_TEMPLATE);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(toCollectionId, user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(toCollectionId, user);
            EnterpriseEmailTemplate emailTemplate = enterpriseAssetLibraryService.getEmailTemplate("MY_ASSETS", user, emailTemplateId);
            enterpriseAssetLibraryService.publishEmailTemplate(toCollectionId, user, emailTemplate);
            t.commit(String.format("Published email template %s from My Assets collection to the Enterprise Asset Collection %s", emailTemplate.id, toCollectionId));
            writeJSON(resp, new Id(emailTemplate.id));
        }
    }

    /**
     * Prompt-template version of the My Assets publication preview, keyed on promptTemplateId.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-prepare-prompt-template-publication-from-my-assets-collection",
            "promptTemplateId", "${promptTemplateId}"})
    @RequestMapping(value = "/api/enterprise-asset-library/prepare-prompt-template-publication-from-my-assets-collection", method = RequestMethod.GET)
    public void preparePromptTemplatePublicationFromMyAssetsCollection(HttpServletRequest req,
                                                               HttpServletResponse resp,
                                                               @RequestParam String promptTemplateId) throws Exception {
        List<PrepareAssetPublicationResponse> prepareResponses;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            prepareResponses = new ArrayList<>();
            for (EnterpriseAssetCollection collection : enterpriseAssetLibraryService.listCollections(authCtx)) {
                if (!canBePublicationTargetFromMyAssets(collection, authCtx, SupportedEnterpriseAssetType.PROMPT_TEMPLATE)) {
                    continue;
                }

                PrepareAssetPublicationResponse prepareResponse = new PrepareAssetPublicationResponse();
                prepareResponse.collectionId = collection.key.collectionId;
                prepareResponse.collectionDisplayName = collection.displayName;
                prepareResponse.assetAlreadyPublished = enterpriseAssetLibraryService.getPromptTemplates(collection.key.collectionId, authCtx).containsKey(promptTemplateId);
                prepareResponses.add(prepareResponse);
            }
        }
        writeJSON(resp, prepareResponses);
    }

    /**
     * Reads the prompt template from MY_ASSETS and publishes that object into the target
     * collection without generating a new id.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-publish-prompt-template-from-my-assets-collection",
            "promptTemplateId", "${promptTemplateId}",
            "toCollectionId", "${toCollectionId}"})
    @RequestMapping(value = "/api/enterprise-asset-library/publish-prompt-template-from-my-assets-collection", method = RequestMethod.POST)
    public void publishPromptTemplateFromMyAssetsCollection(HttpServletRequest req,
                                                    HttpServletResponse resp,
                                                    @RequestParam String promptTemplateId,
                                                    @RequestParam String toCollectionId) throws Exception {
        try(RWTransaction t = transactionService.beginWriteAsDSS()) {
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionIsNotMyAssets(toCollectionId);
            checkTargetCollectionSupportsAssetType(toCollectionId, user, SupportedEnterpriseAssetType.PROMPT_TEMPLATE, ACTION_PUBLISH, ASSET_TYPE_PROMPT_TEMPLATE);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(toCollectionId, user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(toCollectionId, user);
            EnterprisePromptTemplate promptTemplate = enterpriseAssetLibraryService.getPromptTemplate("MY_ASSETS", user, promptTemplateId);
            enterpriseAssetLibraryService.publishPromptTemplate(toCollectionId, user, promptTemplate);
            t.commit(String.format("Published prompt template %s from My Assets collection to the Enterprise Asset Collection %s", promptTemplate.id, toCollectionId));
            writeJSON(resp, new Id(promptTemplate.id));
        }
    }

    /**
     * Code-sample version of the My Assets publication preview. Presence is tested with
     * findCodeSample, which returns an Optional, instead of a map lookup.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-prepare-code-sample-publication-from-my-assets-collection",
            "codeSampleId", "${codeSampleId}"})
    @RequestMapping(value = "/api/enterprise-asset-library/prepare-code-sample-publication-from-my-assets-collection", method = RequestMethod.GET)
    public void prepareCodeSamplePublicationFromMyAssetsCollection(HttpServletRequest req,
                                                                   HttpServletResponse resp,
                                                                   @RequestParam String codeSampleId) throws Exception {
        List<PrepareAssetPublicationResponse> prepareResponses;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            prepareResponses = new ArrayList<>();
            for (EnterpriseAssetCollection collection : enterpriseAssetLibraryService.listCollections(authCtx)) {
                if (!canBePublicationTargetFromMyAssets(collection, authCtx, SupportedEnterpriseAssetType.CODE_SAMPLE)) {
                    continue;
                }

                PrepareAssetPublicationResponse prepareResponse = new PrepareAssetPublicationResponse();
                prepareResponse.collectionId = collection.key.collectionId;
                prepareResponse.collectionDisplayName = collection.displayName;
                prepareResponse.assetAlreadyPublished = enterpriseAssetLibraryService.findCodeSample(collection.key.collectionId, authCtx, codeSampleId).isPresent();
                prepareResponses.add(prepareResponse);
            }
        }
        writeJSON(resp, prepareResponses);
    }

    /**
     * Deep-copies the My Assets sample with JSON.deepCopy before saving, so saveCodeSample works
     * on a separate object from the one getCodeSample returned. The snippet type is normalized
     * through getSnippetTypeByName(...).getName() before it is passed to the save.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-publish-code-sample-from-my-assets-collection",
            "codeSampleId", "${codeSampleId}",
            "toCollectionId", "${toCollectionId}"})
    @RequestMapping(value = "/api/enterprise-asset-library/publish-code-sample-from-my-assets-collection", method = RequestMethod.POST)
    public void publishCodeSampleFromMyAssetsCollection(HttpServletRequest req,
                                                        HttpServletResponse resp,
                                                        @RequestParam String codeSampleId,
                                                        @RequestParam String toCollectionId) throws Exception {
        try(RWTransaction t = transactionService.beginWriteAsDSS()) {
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionIsNotMyAssets(toCollectionId);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(toCollectionId, user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(toCollectionId, user);
            EnterpriseCodeSample codeSample = (EnterpriseCodeSample) JSON.deepCopy(
                    enterpriseAssetLibraryService.getCodeSample("MY_ASSETS", user, codeSampleId));
            enterpriseAssetLibraryService.saveCodeSample(toCollectionId, codeSample, SnippetType.getSnippetTypeByName(codeSample.snippetType).getName(), codeSample.category, user);
            t.commit(String.format("Published code sample %s from My Assets collection to the Enterprise Asset Collection %s", codeSample.id, toCollectionId));
            writeJSON(resp, new Id(codeSample.id));
        }
    }

    /**
     * First step of project publication. The type, permission and asset-update checks run in a
     * short read transaction. The upload is then copied to a temporary file, its metadata read,
     * and the file moved to a staging path keyed by a new importId, all outside any transaction.
     * The importId in the response is what publishProject and get-image with isImported=false
     * later use to find the staged archive.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-upload-project",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/project/upload", method = RequestMethod.POST)
    public void uploadProject(HttpServletRequest req,
                              HttpServletResponse resp,
                              @RequestParam("file") MultipartFile filePart,
                              @RequestParam String collectionId) throws Exception {
        DSSAuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionSupportsAssetType(collectionId, user, SupportedEnterpriseAssetType.PROJECT, ACTION_PUBLISH, ASSET_TYPE_PROJECT);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, user);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, user);
        }
        String importId = SecretKeyGenerator.generate(16);
        logger.info("Uploading Enterprise project " + filePart.getOriginalFilename());
        // The upload is written to disk with copyLarge before any inspection, so the archive is
        // read from a file and not from the request stream.
        try(AutoDelete tmpFile = DSSTempUtils.getTempFile("enterprise_asset_library", "upload", "zip")) {
            try (InputStream uploadStream = filePart.getInputStream(); FileOutputStream fos = new FileOutputStream(tmpFile)) {
                IOUtils.copyLarge(uploadStream, fos);
            }

            // Metadata is read from the temporary file before the move. moveFile then places it at
            // the importId staging path, where the image check and readme extraction below read
            // it.
            EnterpriseProject enterpriseProject = enterpriseAssetLibraryService.getProjectMetadataForUpload(tmpFile);
            File archiveFile = enterpriseAssetLibraryService.getTemporaryArchiveFile(importId);
            FileUtils.moveFile(tmpFile, archiveFile);
            boolean hasImage = enterpriseAssetLibraryService.hasProjectImage(archiveFile);

            // A missing or unreadable readme is not an error. The exception is swallowed and
            // readme stays null in the response. The staging path is looked up again by importId
            // and names the file that was just moved.
            String readme = null;
            try (OutputStream outputStream = new ByteArrayOutputStream()) {
                enterpriseAssetLibraryService.writeProjectReadMeToOutputStream(enterpriseAssetLibraryService.getTemporaryArchiveFile(importId), outputStream);
                readme = outputStream.toString();
            } catch (IOException | CodedException ignore) {
                // No readme available, leave it empty
            }

            // A second read transaction finds the published entry with the same project id and the
            // greatest version under the natural ordering of version. Null means the project is
            // new to this collection. For example, with versions 1 and 2 present, the version 2
            // entry is returned.
            EnterpriseProject existingMetadata;
            try (Transaction t = transactionService.beginRead()) {
                existingMetadata = enterpriseAssetLibraryService.getProjects(collectionId, user)
                    .values().stream()
                    .filter(project -> Objects.equals(project.id, enterpriseProject.id))
                    .max(Comparator.comparing(p -> p.version))
                    .orElse(null);
            }
            writeJSON(resp, new ProjectImportDetails(enterpriseProject, readme, importId, existingMetadata, hasImage));
        }
    }

    /**
     * Parses the new metadata and rejects a null result before opening the write transaction.
     * Inside it, the type, write and asset-update checks run, and updateProject receives
     * currentProjectVersion, the parsed metadata and the optional readme unchanged.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-update-project",
            "collectionId", "${collectionId}",
            "currentProjectVersion", "${currentProjectVersion}"})
    @RequestMapping(value = "/api/enterprise-asset-library/project/update", method = RequestMethod.POST)
    public void updateProject(HttpServletRequest req,
                              HttpServletResponse resp,
                              @RequestParam String collectionId,
                              @RequestParam String currentProjectVersion,
                              @RequestParam String updatedProject,
                              @RequestParam(required = false) String readme) throws Exception {
        EnterpriseProject updatedEnterpriseProject = JSON.parse(updatedProject, EnterpriseProject.class);
        if (updatedEnterpriseProject == null) {
            throw new IllegalArgumentException("The provided JSON project cannot be null");
        }

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionSupportsAssetType(collectionId, authCtx, SupportedEnterpriseAssetType.PROJECT, ACTION_UPDATE, ASSET_TYPE_PROJECT);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, authCtx);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, authCtx);
            enterpriseAssetLibraryService.updateProject(collectionId, authCtx, currentProjectVersion, updatedEnterpriseProject, readme);
            t.commit(String.format("Updated Enterprise project %s in collection %s", updatedEnterpriseProject.id, collectionId));
            writeJSON(resp, new Id(updatedEnterpriseProject.id));
        }
    }

    /**
     * Removes a project from a collection after the type, write and asset-update checks. Only the
     * commit records the deletion, and no response body is written.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-delete-project",
            "projectId", "${projectId}",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/project/delete", method = RequestMethod.POST)
    public void deleteProject(HttpServletRequest req,
                              HttpServletResponse resp,
                              @RequestParam String projectId,
                              @RequestParam String collectionId) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionSupportsAssetType(collectionId, authCtx, SupportedEnterpriseAssetType.PROJECT, ACTION_DELETE, ASSET_TYPE_PROJECT);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, authCtx);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, authCtx);
            enterpriseAssetLibraryService.deleteProject(collectionId, authCtx, projectId);
            t.commit(String.format("Deleted Enterprise project %s from collection %s", projectId, collectionId));
        }
    }

    /**
     * Streams a project image straight to the response. The user comes from getUserNoXSRF, and
     * only read permission on the collection is checked. isImported selects the archive: true uses
     * the published archive, with importId as the project key together with version, and false
     * uses the staged upload under importId. initials and size are optional and passed through to
     * the image writer unchanged.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/enterprise-asset-library/project/get-image", method = RequestMethod.GET)
    public void getProjectDefaultImage(HttpServletRequest req,
                                       HttpServletResponse resp,
                                       @RequestParam String importId,
                                       @RequestParam boolean isImported,
                                       @RequestParam String version,
                                       @RequestParam String collectionId,
                                       @RequestParam(required = false) String initials,
                                       @RequestParam(required = false) String size) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getUserNoXSRF(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, authCtx);
        }
        File archiveFile;
        if (isImported) {
            archiveFile = enterpriseAssetLibraryService.getProjectArchiveFile(collectionId, authCtx, importId, version);
        } else {
            archiveFile = enterpriseAssetLibraryService.getTemporaryArchiveFile(importId);
        }
        enterpriseAssetLibraryService.writeProjectImageToOutputStream(archiveFile, resp.getOutputStream(), importId, initials, size);
    }

    /**
     * Streams the readme of a published project version after a read-permission check. The
     * transaction is closed before streaming starts.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/enterprise-asset-library/project/get-readme", method = RequestMethod.GET)
    public void getProjectReadMe(HttpServletRequest req,
                                 HttpServletResponse resp,
                                 @RequestParam String projectKey,
                                 @RequestParam String version,
                                 @RequestParam String collectionId) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, authCtx);
        }
        enterpriseAssetLibraryService.writeProjectReadMeToOutputStream(
                enterpriseAssetLibraryService.getProjectArchiveFile(collectionId, authCtx, projectKey, version),
                resp.getOutputStream());
    }

    /**
     * Creates a project from a published enterprise project. Two checks run first: the caller's
     * global mayCreateProjects permission, then read (not write) access to the collection, and
     * either failure throws SecurityException. importSettings is parsed from JSON into
     * ProjectImporter.ProjectImportSettings, and the service result is written while the write
     * transaction is still open.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-create-project",
            "collectionId", "${collectionId}",
            "projectId", "${projectId}",
            "projectVersion", "${projectVersion}",
            "importSettings", "${importSettings}"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/create-project", method = RequestMethod.POST)
    public void createProject(HttpServletRequest req,
                              HttpServletResponse resp,
                              @RequestParam String collectionId,
                              @RequestParam String projectId,
                              @RequestParam String projectVersion,
                              @RequestParam String importSettings
    ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!authCtx.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects from the Enterprise Asset Library");
            }
            if (!enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(collectionId, authCtx)) {
                throw new SecurityException("You don't have read permission on the Enterprise Asset Collection " + collectionId);
            }

            ProjectImporter.ProjectImportSettings projectImportSettings = JSON.parse(importSettings, ProjectImporter.ProjectImportSettings.class);
            writeJSON(resp, enterpriseProjectsService.createProject(authCtx, collectionId, projectId, projectVersion, projectImportSettings));
        }
    }

    /**
     * Read-only step called before createProject. After the read-permission check in a closed
     * transaction, prepareProject receives both the original project key and the requested new
     * key, and its result is returned.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-prepare-project-creation",
            "originalProjectKey", "${originalProjectKey}",
            "newProjectKey", "${newProjectKey}",
            "projectVersion", "${projectVersion}",
            "collectionId", "${collectionId}"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/prepare-project-creation", method = RequestMethod.GET)
    public void prepareProjectCreation(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam String originalProjectKey,
                                       @RequestParam String newProjectKey,
                                       @RequestParam String projectVersion,
                                       @RequestParam String collectionId
    ) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(collectionId, authCtx)) {
                throw new SecurityException("You don't have read permission on the Enterprise Asset Collection " + collectionId);
            }
        }
        writeJSON(resp, enterpriseProjectsService.prepareProject(authCtx, collectionId, originalProjectKey, newProjectKey, projectVersion));
    }

    /**
     * The list-all-tags handlers for projects, prompts, prompt templates, email templates and
     * starter code templates follow the code sample one. Each returns the set computed by its own
     * service method for the caller, read inside a transaction and written after it closes. None
     * of them runs a collection check itself.
     */
    @AuditedCall(value = {
        "msgType", "enterprise-asset-library-projects-list-all-tags"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/projects/list-all-tags", method = RequestMethod.GET)
    public void listAllProjectTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Set<String> tags;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            tags = enterpriseAssetLibraryService.listAllProjectTags(authCtx);
        }
        writeJSON(resp, tags);
    }

    @AuditedCall(value = {
        "msgType", "enterprise-asset-library-prompts-list-all-tags"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/prompts/list-all-tags", method = RequestMethod.GET)
    public void listAllPromptTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Set<String> tags;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            tags = enterpriseAssetLibraryService.listAllPromptsTags(authCtx);
        }
        writeJSON(resp, tags);
    }

    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-prompt-templates-list-all-tags"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/prompt-templates/list-all-tags", method = RequestMethod.GET)
    public void listAllPromptTemplateTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Set<String> tags;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            tags = enterpriseAssetLibraryService.listAllPromptTemplatesTags(authCtx);
        }
        writeJSON(resp, tags);
    }

    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-email-templates-list-all-tags"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/email-templates/list-all-tags", method = RequestMethod.GET)
    public void listAllEmailTemplateTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Set<String> tags;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            tags = enterpriseAssetLibraryService.listAllEmailTemplatesTags(authCtx);
        }
        writeJSON(resp, tags);
    }

    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-starter-code-templates-list-all-tags"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/starter-code-templates/list-all-tags", method = RequestMethod.GET)
    public void listAllStarterCodeTemplateTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Set<String> tags;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            tags = enterpriseAssetLibraryService.listAllStarterCodeTemplatesTags(authCtx);
        }
        writeJSON(resp, tags);
    }

    /**
     * The single prompt is wrapped in a one-element list so that copyAndEnrichPrompts, shared with
     * the listing, can be reused. Element 0 of the returned copy is what gets written.
     */
    @AuditedCall(value = {
        "msgType", "enterprise-asset-library-get-prompt",
        "promptId", "${promptId}",
        "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/prompt", method = RequestMethod.GET)
    public void getPrompt(HttpServletRequest req, HttpServletResponse resp, @RequestParam String promptId, @RequestParam String collectionId) throws Exception {
        DSSAuthCtx user;
        EnterprisePrompt prompt;
        try (Transaction t = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            prompt = enterpriseAssetLibraryService.getPrompt(collectionId, user, promptId);
        }
        prompt = enterpriseAssetEngagementService.copyAndEnrichPrompts(user, List.of(prompt), collectionId).get(0);
        writeJSON(resp, prompt);
    }

    /**
     * Single email template, enriched by wrapping it in a one-element list and taking element 0 of
     * the copy, after the read check and fetch.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-get-email-template",
            "emailTemplateId", "${emailTemplateId}",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/email-template", method = RequestMethod.GET)
    public void getEmailTemplate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String emailTemplateId, @RequestParam String collectionId) throws Exception {
        DSSAuthCtx user;
        EnterpriseEmailTemplate emailTemplate;
        try (Transaction t = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            emailTemplate = enterpriseAssetLibraryService.getEmailTemplate(collectionId, user, emailTemplateId);
        }
        emailTemplate = enterpriseAssetEngagementService.copyAndEnrichEmailTemplates(user, List.of(emailTemplate), collectionId).get(0);
        writeJSON(resp, emailTemplate);
    }

    /**
     * Single prompt template read and enriched the same way as getPrompt, through a one-element
     * list passed to copyAndEnrichPromptTemplates.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-get-prompt-template",
            "promptTemplateId", "${promptTemplateId}",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/prompt-template", method = RequestMethod.GET)
    public void getPromptTemplate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String promptTemplateId, @RequestParam String collectionId) throws Exception {
        DSSAuthCtx user;
        EnterprisePromptTemplate prompt;
        try (Transaction t = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            prompt = enterpriseAssetLibraryService.getPromptTemplate(collectionId, user, promptTemplateId);
        }
        prompt = enterpriseAssetEngagementService.copyAndEnrichPromptTemplates(user, List.of(prompt), collectionId).get(0);
        writeJSON(resp, prompt);
    }

    /**
     * Returns one starter code template with its body intact, because
     * clearStarterCodeTemplatesContent is not applied here as it is in the listings. The template
     * is converted to its UI form for collectionId and enriched in place.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-get-starter-code-template",
            "starterCodeId", "${starterCodeId}",
            "collectionId", "${collectionId}"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/starter-code-template", method = RequestMethod.GET)
    public void getStarterCodeTemplate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String starterCodeId, @RequestParam String collectionId) throws Exception {
        DSSAuthCtx user;
        EnterpriseStarterCodeTemplate starterCodeTemplate;
        try (Transaction t = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            starterCodeTemplate = EnterpriseStarterCodeTemplate.toUIEnterpriseStarterCodeTemplate(collectionId,
                    enterpriseAssetLibraryService.getStarterCodeTemplate(collectionId, starterCodeId, user));
        }
        enterpriseAssetEngagementService.enrichStarterCodeTemplates(user, List.of(starterCodeTemplate), collectionId);
        writeJSON(resp, starterCodeTemplate);
    }

    /**
     * Records that a prompt was used in a project object and replies with 204 and no body. Inside
     * the read transaction it checks read access, fetches the prompt only for that lookup, and
     * validates the target. The usage is recorded after the transaction closes, under the caller's
     * identifier.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/enterprise-asset-library/prompts/record-usage", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void recordPromptUsage(HttpServletRequest req,
                                  @RequestParam String collectionId,
                                  @RequestParam String promptId,
                                  @RequestParam TaggableObjectsService.TaggableObjectRef usedIn,
                                  @RequestParam EnterpriseAssetLibraryUsageActionType actionType) throws Exception {
        DSSAuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            enterpriseAssetLibraryService.getPrompt(collectionId, user, promptId);
            validateAssetUsageTarget(usedIn, user);
        }
        enterpriseAssetLibraryUsageService.recordPromptUse(collectionId, promptId, usedIn, actionType, user.getIdentifier());
    }

    /**
     * Checks a TaggableObjectRef usage target in three steps. projectKey, type and id must all be
     * present and non-blank, the caller must hold write access on that object, and the object must
     * exist. For example, a ref with projectKey P and a blank id fails the first step without any
     * permission lookup. Only the existence test comes after the permission check.
     */
    private void validateAssetUsageTarget(TaggableObjectsService.TaggableObjectRef usedIn, DSSAuthCtx user) throws Exception {
        if (usedIn == null || StringUtils.isBlank(usedIn.projectKey) || usedIn.type == null || StringUtils.isBlank(usedIn.id)) {
            throw new IllegalArgumentException("Asset usage target is incomplete");
        }
        // Throws if the user may not write to the target object
        projectsService.checkPermissionRegardlessOfContext(user, usedIn.projectKey, usedIn.type, usedIn.id, SerializedProject.ReaderAuthorization.Mode.WRITE);
        if (!taggableObjectsReadService.exists(usedIn)) {
            throw new IllegalArgumentException("Asset usage target does not exist");
        }
    }

    /**
     * Works like recordPromptUsage but takes no action type and accepts only Prompt Studio
     * targets. The type test comes after validateAssetUsageTarget, so an unwritable target of
     * another type fails on permission first. The record stores the project key and object id as
     * separate values.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/enterprise-asset-library/prompt-templates/record-usage", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void recordPromptTemplateUsage(HttpServletRequest req,
                                          @RequestParam String collectionId,
                                          @RequestParam String promptTemplateId,
                                          @RequestParam TaggableObjectsService.TaggableObjectRef usedIn) throws Exception {
        DSSAuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            enterpriseAssetLibraryService.getPromptTemplate(collectionId, user, promptTemplateId);
            validateAssetUsageTarget(usedIn, user);
            if (usedIn.type != ITaggingService.TaggableType.PROMPT_STUDIO) {
                throw new IllegalArgumentException("Prompt template usage target must be a Prompt Studio");
            }
        }
        enterpriseAssetLibraryUsageService.recordPromptTemplateUse(
                collectionId,
                promptTemplateId,
                usedIn.projectKey,
                usedIn.id,
                user.getIdentifier());
    }

    /**
     * Code sample usage takes an EnterpriseAssetUsageTarget and uses the injected validator
     * instead of validateAssetUsageTarget. The order is otherwise the same: read access, sample
     * lookup, target validation, then recording outside the transaction.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/enterprise-asset-library/code-samples/record-usage", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void recordCodeSampleUsage(HttpServletRequest req,
                                      @RequestParam String collectionId,
                                      @RequestParam String codeSampleId,
                                      @RequestParam EnterpriseAssetUsageTarget usedIn,
                                      @RequestParam EnterpriseAssetLibraryUsageActionType actionType) throws Exception {
        DSSAuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            enterpriseAssetLibraryService.getCodeSample(collectionId, user, codeSampleId);
            enterpriseAssetUsageTargetValidator.validate(usedIn, user);
        }
        enterpriseAssetLibraryUsageService.recordCodeSampleUse(
                collectionId,
                codeSampleId,
                usedIn,
                actionType,
                user.getIdentifier());
    }

    /**
     * Email-template version of recordCodeSampleUsage, with the same validator and the same order
     * of checks before recording.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/enterprise-asset-library/email-templates/record-usage", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void recordEmailTemplateUsage(HttpServletRequest req,
                                         @RequestParam String collectionId,
                                         @RequestParam String emailTemplateId,
                                         @RequestParam EnterpriseAssetUsageTarget usedIn,
                                         @RequestParam EnterpriseAssetLibraryUsageActionType actionType) throws Exception {
        DSSAuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            enterpriseAssetLibraryService.getEmailTemplate(collectionId, user, emailTemplateId);
            enterpriseAssetUsageTargetValidator.validate(usedIn, user);
        }
        enterpriseAssetLibraryUsageService.recordEmailTemplateUse(
                collectionId,
                emailTemplateId,
                usedIn,
                actionType,
                user.getIdentifier());
    }

    /**
     * Delete sequence shared with the prompt template and email template handlers: type support
     * with the delete verb, write permission, the asset-update switch, then the service delete and
     * a commit naming the asset and collection.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-delete-prompt",
            "promptId", "${promptId}",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/prompts/delete", method = RequestMethod.POST)
    public void deletePrompt(HttpServletRequest req,
                             HttpServletResponse resp,
                             @RequestParam String promptId,
                             @RequestParam String collectionId) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionSupportsAssetType(collectionId, authCtx, SupportedEnterpriseAssetType.PROMPT, ACTION_DELETE, ASSET_TYPE_PROMPT);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, authCtx);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, authCtx);
            enterpriseAssetLibraryService.deletePrompt(collectionId, authCtx, promptId);
            t.commit(String.format("Deleted Enterprise prompt %s from collection %s", promptId, collectionId));
        }
    }

    /**
     * Prompt-template version of deletePrompt, with the type check made against PROMPT_TEMPLATE.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-delete-prompt-template",
            "promptTemplateId", "${promptTemplateId}",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/prompt-templates/delete", method = RequestMethod.POST)
    public void deletePromptTemplate(HttpServletRequest req,
                             HttpServletResponse resp,
                             @RequestParam String promptTemplateId,
                             @RequestParam String collectionId) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionSupportsAssetType(collectionId, authCtx, SupportedEnterpriseAssetType.PROMPT_TEMPLATE, ACTION_DELETE, ASSET_TYPE_PROMPT_TEMPLATE);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, authCtx);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, authCtx);
            enterpriseAssetLibraryService.deletePromptTemplate(collectionId, authCtx, promptTemplateId);
            t.commit(String.format("Deleted Enterprise prompt template %s from collection %s", promptTemplateId, collectionId));
        }
    }

    /**
     * Email-template version of deletePrompt, with the type check made against EMAIL_TEMPLATE.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-delete-email-template",
            "emailTemplateId", "${emailTemplateId}",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/email-templates/delete", method = RequestMethod.POST)
    public void deleteEmailTemplate(HttpServletRequest req,
                                     HttpServletResponse resp,
                                     @RequestParam String emailTemplateId,
                                     @RequestParam String collectionId) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            checkTargetCollectionSupportsAssetType(collectionId, authCtx, SupportedEnterpriseAssetType.EMAIL_TEMPLATE, ACTION_DELETE, ASSET_TYPE_EMAIL_TEMPLATE);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, authCtx);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, authCtx);
            enterpriseAssetLibraryService.deleteEmailTemplate(collectionId, authCtx, emailTemplateId);
            t.commit(String.format("Deleted Enterprise email template %s from collection %s", emailTemplateId, collectionId));
        }
    }

    /**
     * Reports what the caller may do with one code sample. Legacy samples defer to the snippet
     * permission model, which is the only place codeSampleType is used. Other samples get
     * permissions derived from the collection through getCollectionCodeSamplePermission, which
     * repeats the read check and the existence lookup inside the same transaction.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-get-code-sample-user-permission",
            "collectionId", "${collectionId}",
            "codeSampleId", "${codeSampleId}",
            "codeSampleType", "${codeSampleType}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/code-samples/get-user-permission", method = RequestMethod.GET)
    public void getCodeSampleUserPermission(HttpServletRequest req, HttpServletResponse resp,
                                            @RequestParam String collectionId,
                                            @RequestParam String codeSampleId,
                                            @RequestParam String codeSampleType) throws Exception {
        SnippetsDAO.Permission userPermission;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
            EnterpriseCodeSample codeSample = enterpriseAssetLibraryService.getCodeSample(collectionId, user, codeSampleId);
            if (codeSample.isLegacy) {
                userPermission = snippetsService.getSnippetPermissionForUser(codeSampleId, codeSampleType, user);
            } else {
                userPermission = getCollectionCodeSamplePermission(collectionId, codeSampleId, user);
            }
        }
        writeJSON(resp, userPermission);
    }

    /**
     * Creates or updates a code sample in a collection and emits its own snippet-save audit event.
     * A null payload and a blank collection id are refused before the transaction opens. An
     * existing legacy sample also needs checkCanUpdateSnippet to pass. On success the handler
     * commits, awards the achievement and emits the success event. Any exception emits a failure
     * event with the same fields and is rethrown unchanged.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-code-sample-save",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/code-sample/save", method = RequestMethod.POST)
    public void saveCodeSample(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String data,
                                 @RequestParam String collectionId) throws Exception {
        EnterpriseCodeSample codeSample = JSON.parse(data, EnterpriseCodeSample.class);
        if (codeSample == null) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NULL, "Enterprise code sample is null");
        }
        if (StringUtils.isBlank(collectionId)) {
            throw new IllegalArgumentException("Missing collection id for the code sample");
        }
        try {
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
                enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, authCtx);
                enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, authCtx);
                // The lookup happens only when an id is given, so a sample without an id skips the
                // legacy-snippet check.
                Optional<EnterpriseCodeSample> existingCodeSample = StringUtils.isBlank(codeSample.id)
                    ? Optional.empty()
                    : enterpriseAssetLibraryService.findCodeSample(collectionId, authCtx, codeSample.id);
                if (existingCodeSample.isPresent() && existingCodeSample.get().isLegacy) {
                    snippetsService.checkCanUpdateSnippet(codeSample.id, existingCodeSample.get().snippetType, authCtx);
                }
                enterpriseAssetLibraryService.saveCodeSample(collectionId, codeSample, codeSample.snippetType, codeSample.category, authCtx);
                // codeSample.id is read after saveCodeSample, so for a new sample the commit
                // message, the audit fields and the response all use whatever id the save left on
                // the object.
                t.commit("Saved code sample " + codeSample.title + " (id = " + codeSample.id + ")");
                achievementService.win(authCtx, AchievementsService.AchievementId.CODE_SAMPLE_WIZZARD);
                auditTrailService.generic("snippet-save")
                    .with("snippetId", codeSample.id)
                    .with("snippetType", codeSample.snippetType)
                    .with("category", codeSample.category)
                    .emit();
                writeJSON(resp, new Id(codeSample.id));
            }
        } catch (Exception e) {
            auditTrailService.failure("snippet-save", e)
                .with("snippetId", codeSample.id)
                .with("snippetType", codeSample.snippetType)
                .with("category", codeSample.category)
                .emit();
            throw e;
        }
    }

    /**
     * The collection id is tested after the user is resolved, inside the write transaction. Legacy
     * samples also require snippet admin rights for codeSampleType, and the service delete
     * receives that type as well.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-delete-code-sample",
            "codeSampleId", "${codeSampleId}",
            "codeSampleType", "${codeSampleType}",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/code-samples/delete", method = RequestMethod.POST)
    public void deleteCodeSample(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String codeSampleId,
                                    @RequestParam String codeSampleType,
                                    @RequestParam String collectionId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (StringUtils.isBlank(collectionId)) {
                throw new IllegalArgumentException("Missing collection id for the code sample");
            }
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, authCtx);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, authCtx);
            EnterpriseCodeSample codeSample = enterpriseAssetLibraryService.getCodeSample(collectionId, authCtx, codeSampleId);
            if (codeSample.isLegacy) {
                snippetsService.checkIsSnippetAdmin(codeSampleId, codeSampleType, authCtx);
            }
            enterpriseAssetLibraryService.deleteCodeSample(collectionId, authCtx, codeSampleId, codeSampleType);
            t.commit(String.format("Deleted Enterprise code sample %s from collection %s", codeSampleId, collectionId));
        }
    }

    /**
     * Both ids must be non-blank before the type, write and asset-update checks run. The blank
     * tests come first, so a request missing an id fails before any collection lookup.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-delete-starter-code-template",
            "starterCodeId", "${starterCodeId}",
            "collectionId", "${collectionId}"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/starter-code-templates/delete", method = RequestMethod.POST)
    public void deleteStarterCodeTemplate(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String starterCodeId,
                                          @RequestParam String collectionId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (StringUtils.isBlank(collectionId)) {
                throw new IllegalArgumentException("Missing collection id for the starter code template");
            }
            if (StringUtils.isBlank(starterCodeId)) {
                throw new IllegalArgumentException("Missing starter code template id for deletion");
            }
            checkTargetCollectionSupportsAssetType(collectionId, authCtx, SupportedEnterpriseAssetType.STARTER_CODE_TEMPLATE, ACTION_DELETE, ASSET_TYPE_STARTER_CODE_TEMPLATE);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, authCtx);
            enterpriseAssetLibraryService.checkCollectionAllowsAssetsUpdate(collectionId, authCtx);
            enterpriseAssetLibraryService.deleteStarterCodeTemplate(collectionId, authCtx, starterCodeId);
            t.commit(String.format("Deleted starter code template %s from collection %s", starterCodeId, collectionId));
        }
    }

    /**
     * Builds a snippet-style permission for a non-legacy sample from the caller's permission item
     * on the collection. It checks read access again and requires the sample to exist, failing
     * with ERR_ENTERPRISE_ASSET_NOT_FOUND otherwise, before it fetches the permission item and the
     * collection.
     */
    private SnippetsDAO.Permission getCollectionCodeSamplePermission(String collectionId, String codeSampleId, DSSAuthCtx user) throws Exception {
        if (StringUtils.isBlank(collectionId)) {
            throw new IllegalArgumentException("Missing collection id for the code sample");
        }
        enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, user);
        if (enterpriseAssetLibraryService.findCodeSample(collectionId, user, codeSampleId).isEmpty()) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_NOT_FOUND, String.format("Code sample %s wasn't found in collection %s", codeSampleId, collectionId));
        }
        BasePermissions.PermissionItem userPermissionOnCollection = enterpriseAssetLibraryService.getUserPermissionOnCollection(collectionId, user);
        EnterpriseAssetCollection collection = enterpriseAssetLibraryService.getCollectionOrThrow(collectionId, user);
        return buildCollectionCodeSamplePermission(userPermissionOnCollection, collection);
    }

    /**
     * Maps collection permissions onto SnippetsDAO.Permission. canUpdate needs both write
     * permission and allowCollectionAssetsUpdate, so write=true with updates disabled gives
     * canUpdate=false. canViewAndUse follows read directly and isAdmin follows admin.
     */
    private SnippetsDAO.Permission buildCollectionCodeSamplePermission(BasePermissions.PermissionItem userPermissionOnCollection, EnterpriseAssetCollection collection) {
        SnippetsDAO.Permission userPermission = new SnippetsDAO.Permission();
        userPermission.user = userPermissionOnCollection.user;
        userPermission.group = userPermissionOnCollection.group;
        userPermission.isAdmin = userPermissionOnCollection.admin;
        userPermission.canUpdate = userPermissionOnCollection.write && collection.allowCollectionAssetsUpdate;
        userPermission.canViewAndUse = userPermissionOnCollection.read;
        return userPermission;
    }

    /**
     * Creates a collection after checkMayUserCreateEnterpriseAssetCollections passes, commits, and
     * builds the CollectionInfo response outside the transaction from the created object. The
     * caller's own permission entry is the first whose user equals the caller's identifier, or
     * null if none matches. The project flag needs both the global switch and type support. The
     * trailing numeric arguments are all 0 for a newly created collection.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-create-collection"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/collections/create", method = RequestMethod.POST)
    public void createCollection(HttpServletRequest req,
                                 HttpServletResponse resp,
                                 @RequestParam UIEnterpriseAssetCollection.CreationInfo creationInfo) throws Exception {
        DSSAuthCtx user;
        EnterpriseAssetCollection createdCollection;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkMayUserCreateEnterpriseAssetCollections(user);
            createdCollection = enterpriseAssetLibraryService.createCollection(user, creationInfo);
            t.commit(String.format("Added collection %s to the Enterprise Asset Library ", createdCollection.getId()));
        }
        writeJSON(resp, new UIEnterpriseAssetCollection.CollectionInfo(
                createdCollection,
                createdCollection.permissions,
                createdCollection.permissions.stream()
                        .filter(p -> Objects.equals(user.getIdentifier(), p.user))
                        .findFirst()
                        .orElse(null),
                createdCollection.allowCollectionDeletion,
                createdCollection.allowCollectionAssetsUpdate,
                createdCollection.allowCollectionMetadataUpdate,
                createdCollection.allowCollectionPermissionsUpdate,
                enterpriseAssetLibraryService.isEnterpriseProjectsAllowed() && enterpriseAssetLibraryService.supportsAssetType(createdCollection, SupportedEnterpriseAssetType.PROJECT),
                0,
                0,
                0,
                0,
                0,
                0
        ));
    }

    /**
     * Returns a list item for each collection the caller can read. Unreadable collections are
     * skipped without being reported, so the caller cannot tell them apart from collections that
     * do not exist.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-list-collections",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/collections/list", method = RequestMethod.GET)
    @UserLocaleAware
    public void listCollections(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<UIEnterpriseAssetCollection.ListItem> collections;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            collections = new ArrayList<>();
            for (EnterpriseAssetCollection collection : enterpriseAssetLibraryService.listCollections(authCtx)) {
                if (!enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(collection.key, authCtx)) {
                    continue;
                }
                collections.add(enterpriseAssetLibraryService.toCollectionListItem(collection, authCtx));
            }
        }
        writeJSON(resp, collections);
    }

    /**
     * Keeps the collections where canUpdateCollectionAssets holds, meaning write permission and
     * asset updates enabled. Full CollectionInfo is fetched by id for each one, with one service
     * call per kept collection.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-list-writable-collections",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/collections/list-writable-collections", method = RequestMethod.GET)
    @UserLocaleAware
    public void listWritableCollections(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<UIEnterpriseAssetCollection.CollectionInfo> collections;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            collections = new ArrayList<>();
            for (EnterpriseAssetCollection collection : enterpriseAssetLibraryService.listCollections(authCtx)) {
                if (!canUpdateCollectionAssets(collection, authCtx)) {
                    continue;
                }
                collections.add(enterpriseAssetLibraryService.getCollectionInfo(authCtx, collection.key.collectionId));
            }
        }
        writeJSON(resp, collections);
    }

    /**
     * Checks read permission explicitly before fetching the full collection info, and writes it
     * after the transaction closes.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-collection-get-info",
            "collectionId", "${collectionId}",
    })
    @RequestMapping(value = "/api/enterprise-asset-library/collections/get-info", method = RequestMethod.GET)
    @UserLocaleAware
    public void getCollectionInfo(HttpServletRequest req, HttpServletResponse resp,@RequestParam String collectionId) throws Exception {
        UIEnterpriseAssetCollection.CollectionInfo collectionInfo;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            enterpriseAssetLibraryService.checkReadPermissionOnEnterpriseAssetCollection(collectionId, authCtx);
            collectionInfo = enterpriseAssetLibraryService.getCollectionInfo(authCtx, collectionId);
        }
        writeJSON(resp, collectionInfo);
    }

    /**
     * Fetches the collection first, so an unknown id fails with
     * ERR_ENTERPRISE_ASSET_COLLECTION_NOT_FOUND before any permission check. Write permission and
     * the metadata-update switch are then required, and the fetched object is what
     * updateCollectionMetadata receives.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-collection-update-metadata",
            "collectionId", "${collectionId}"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/collections/update-metadata", method = RequestMethod.PUT)
    @ResponseBody
    public void updateCollectionMetadata(HttpServletRequest req,
                                         @RequestParam String collectionId,
                                         @RequestParam UIEnterpriseAssetCollection.MetadataInfo metadata) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            EnterpriseAssetCollection collection = getEnterpriseAssetCollection(authCtx, collectionId);
            enterpriseAssetLibraryService.checkWritePermissionOnEnterpriseAssetCollection(collectionId, authCtx);
            enterpriseAssetLibraryService.checkCollectionAllowsMetadataUpdate(collectionId, authCtx);
            enterpriseAssetLibraryService.updateCollectionMetadata(collection, metadata);
            t.commit("Updated Enterprise Asset Collection " + collectionId + " metadata");
        }
    }

    /**
     * Changing permissions requires admin rather than write permission, plus the
     * permissions-update switch. The full list from the request is passed to
     * updateCollectionPermissions together with the fetched collection.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-collection-update-permissions",
            "collectionId", "${collectionId}"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/collections/update-permissions", method = RequestMethod.PUT)
    @ResponseBody
    public void updateCollectionPermissions(HttpServletRequest req,
                                         @RequestParam String collectionId,
                                         @RequestParam List<BasePermissions.PermissionItem> permissions) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            EnterpriseAssetCollection collection = getEnterpriseAssetCollection(authCtx, collectionId);
            enterpriseAssetLibraryService.checkAdminPermissionOnEnterpriseAssetCollection(collectionId, authCtx);
            enterpriseAssetLibraryService.checkCollectionAllowsPermissionsUpdate(collectionId, authCtx);
            enterpriseAssetLibraryService.updateCollectionPermissions(collection, permissions);
            t.commit("Updated Enterprise Asset Collection " + collectionId + " permissions");
        }
    }

    /**
     * Requires admin permission, checked against the fetched collection object rather than its id,
     * and the deletion switch. Only then is the collection deleted by id and the transaction
     * committed.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-delete-collection",
            "collectionId", "${collectionId}"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/collections/delete", method = RequestMethod.POST)
    @ResponseBody
    public void deleteCollection(HttpServletRequest req, @RequestParam String collectionId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            EnterpriseAssetCollection collection = getEnterpriseAssetCollection(authCtx, collectionId);
            enterpriseAssetLibraryService.checkAdminPermissionOnEnterpriseAssetCollection(collection, authCtx);
            enterpriseAssetLibraryService.checkCollectionAllowsDeletion(collectionId, authCtx);
            enterpriseAssetLibraryService.deleteCollection(collectionId, authCtx);
            t.commit("Deleted Enterprise Asset Collection " + collectionId);
        }
    }

    /**
     * Returns the collection tag set computed by the service for the caller. Like the other tag
     * handlers, it makes no collection check itself.
     */
    @AuditedCall(value = {
            "msgType", "enterprise-asset-library-collections-list-all-tags"
    })
    @RequestMapping(value = "/api/enterprise-asset-library/collections/list-all-tags", method = RequestMethod.GET)
    public void listAllCollectionsTags(HttpServletRequest req, HttpServletResponse resp) throws IOException, DKUSecurityException {
        Set<String> tags;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            tags = enterpriseAssetLibraryService.listAllCollectionsTags(authCtx);
        }
        writeJSON(resp, tags);
    }

    /**
     * Turns the Optional from getCollection into a value or a coded not-found error, so callers
     * can rely on a non-null collection and a consistent error code for unknown ids.
     */
    private @NonNull EnterpriseAssetCollection getEnterpriseAssetCollection(DSSAuthCtx authCtx, String collectionId) throws IOException, CodedException {
        Optional<EnterpriseAssetCollection> collection = enterpriseAssetLibraryService.getCollection(collectionId, authCtx);
        if (collection.isEmpty()) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_COLLECTION_NOT_FOUND,
                    "Enterprise Asset Collection " + collectionId + " does not exist");
        }
        return collection.get();
    }
}
