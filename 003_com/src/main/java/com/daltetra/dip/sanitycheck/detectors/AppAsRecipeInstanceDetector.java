/*
 * Scans every project in one read transaction to find App-As-Recipe recipes (recipes whose params
 * are AppRecipeParams) and App-As-Recipe instances (app-instance projects whose manifest has
 * use-as-recipe settings). Recipes are indexed by full id, and instances are grouped by the id of
 * the recipe that created them; the two maps are compared after the transaction ends. A recipe
 * with Keep Instance on and at least the threshold number of instances gets one warning, as does a
 * recipe with it off and any instance. Each creator id with no matching recipe gets an orphan
 * warning. Checked IO failures are wrapped in an unchecked exception so they can leave stream
 * lambdas, and they end up as a fatal message.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.recipes.fromapp.AppRecipeParams;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@NullMarked
public class AppAsRecipeInstanceDetector implements SanityCheckDetectorBase {

    /**
     * Used by the Spring constructor; a keep-instance recipe warns once it has this many instances
     * or more, so 10 warns and 9 does not.
     */
    private static final int DEFAULT_INSTANCE_COUNT_THRESHOLD_FOR_WARNING = 10;

    /**
     * getCode returns the constant's name, and runAnalysis compares that string with the entries
     * of the exclusion list.
     */
    enum Codes implements MessageCode {
        WARN_APP_AS_RECIPE_TOO_MANY_INSTANCES("App-As-Recipe has leftover instances", FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_APP_AS_RECIPE_HAS_ORPHAN_INSTANCES("Orphan App-As-Recipe instances", FixabilityCategory.ADMIN_TROUBLESHOOTING),
        ;

        private final String title;
        private final FixabilityCategory fixability;

        Codes(String title, FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        public FixabilityCategory getFixability() {
            return fixability;
        }

    }

    private final static HrefContext HREF_CONTEXT = new HrefContext("");

    private final AppsService appsService;
    private final ProjectsDAO projectsDAO;
    private final RecipesDAO recipesDAO;

    private final TransactionService transactionService;

    /**
     * Compared with >=, so a value of 0 or below makes every keep-instance recipe warn, even one
     * with an empty instance list.
     */
    private final int instanceCountThresholdForWarning;


    @Autowired
    public AppAsRecipeInstanceDetector(AppsService appsService, ProjectsDAO projectsDAO, RecipesDAO recipesDAO, TransactionService transactionService) {
        this.appsService = appsService;
        this.projectsDAO = projectsDAO;
        this.transactionService = transactionService;
        this.recipesDAO = recipesDAO;
        this.instanceCountThresholdForWarning = DEFAULT_INSTANCE_COUNT_THRESHOLD_FOR_WARNING;
    }

    /**
     * Not autowired; lets the caller choose the warning threshold instead of the default.
     */
    public AppAsRecipeInstanceDetector(AppsService appsService, ProjectsDAO projectsDAO, RecipesDAO recipesDAO, TransactionService transactionService,
            int instanceCountThresholdForWarning) {
        this.appsService = appsService;
        this.projectsDAO = projectsDAO;
        this.transactionService = transactionService;
        this.recipesDAO = recipesDAO;
        this.instanceCountThresholdForWarning = instanceCountThresholdForWarning;
    }

    @Override
    public List<MessageCode> getCodes() {
        return Arrays.asList(AppAsRecipeInstanceDetector.Codes.values());
    }


    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        // Find and generate Info Messages about App-As-Recipe instances issues

        SanityCheckInfoMessages messageList = new SanityCheckInfoMessages();

        // When both codes are excluded, returns an empty result without opening a transaction or
        // reading any project.
        if (exclusionList.containsAll(Arrays.stream(AppAsRecipeInstanceDetector.Codes.values()).map(MessageCode::getCode).collect(Collectors.toList()))) {
            return messageList;
        }

        try (Transaction transaction = transactionService.beginRead()) {

            // List all App-As-Recipe recipes (per full ID).
            List<SerializedProject> projectList =  projectsDAO.listAllUnsafe();

            // Any IOException from listing recipes or reading a manifest arrives here as
            // InternalException and is handled by the catch below. A failure while building either
            // map therefore yields only the fatal message.
            Map<String, SerializedRecipe> recipeFullIdToRecipeMap = buildRecipeFullIdToRecipeMap(projectList);

            // List all App-As-Recipe instances (full instance creator id => project).
            Map<String, List<SerializedProject>> instanceCreatorFullIdToInstancesMap = buildInstanceCreatorFullIdToInstancesMap(projectList);

            // Ends the read transaction once both maps are built; the warning generation below
            // works only on these in-memory maps.
            transaction.close();


            // 1. detect recipes with too many and leftover instances

            if (!exclusionList.contains(Codes.WARN_APP_AS_RECIPE_TOO_MANY_INSTANCES.getCode())) {
                generateTooManyInstancesWarnings(recipeFullIdToRecipeMap, instanceCreatorFullIdToInstancesMap)
                        .forEach(messageList::addMessage);
            }

            // 2. detect orphan instances, that is instances with unknown instance creator id

            if (!exclusionList.contains(Codes.WARN_APP_AS_RECIPE_HAS_ORPHAN_INSTANCES.getCode())) {
                generateOrphanInstancesWarnings(recipeFullIdToRecipeMap, instanceCreatorFullIdToInstancesMap)
                        .forEach(messageList::addMessage);
            }

        } catch (Exception e) {
            // Any exception is logged and reported as one fatal message, including a duplicate
            // recipe full id rejected by Collectors.toMap. Warnings already added by step 1 stay
            // in the list.
            logger.warn("Sanity check failed", e);
            messageList.addMessage(createFatalMessage(e));
        }

        return messageList;
    }

    /**
     * Projects whose creator id cannot be extracted are dropped, since the empty Optional streams
     * to nothing. The first toMap merges the streams for each key with Stream::concat, and the
     * second turns them into lists. Two instances P1 and P2 both created by recipe X therefore end
     * up as X mapped to [P1, P2].
     */
    private Map<String, List<SerializedProject>> buildInstanceCreatorFullIdToInstancesMap(List<SerializedProject> projectList) {
        return projectList.stream()
                .filter(this::isAppAsRecipeInstance)
                .flatMap(project ->
                        extractInstanceCreatorFullId(project)
                                .map(instanceCreatorFullId -> Map.entry(instanceCreatorFullId, Stream.of(project)))
                                .stream())
                // Collect through the entries to concatenate project instances for the same "instanceCreatorFullId" key
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Stream::concat))
                // Once entries are merged, consume the stream and collect results to a list
                .entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().collect(Collectors.toList())));
    }

    /**
     * Collectors.toMap gets no merge function here, so two recipes with the same full id make it
     * throw IllegalStateException.
     */
    private Map<String,SerializedRecipe> buildRecipeFullIdToRecipeMap(List<SerializedProject> projectList) {
        return projectList.stream()
                .flatMap(project -> buildRecipeFullIdToRecipeMap(project.projectKey).entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Keeps only recipes whose params are AppRecipeParams, keyed by their full id. The DAO's
     * IOException is rethrown unchecked so this method can run inside a stream.
     */
    private Map<String, SerializedRecipe> buildRecipeFullIdToRecipeMap(String projectKey) {
        try {
            return recipesDAO.listUnsafe(projectKey).stream()
                    .filter(this::isAppAsRecipe)
                    .map(recipe -> Map.entry(recipe.getFullId(), recipe))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } catch (IOException e) {
            throw new InternalException(e);
        }
    }

    private boolean isAppAsRecipe(SerializedRecipe recipe) {
        return recipe.params instanceof AppRecipeParams;
    }

    /**
     * The && short-circuits, so the manifest is read only for projects of type APP_INSTANCE; a
     * failure to read the manifest is rethrown unchecked.
     */
    private boolean isAppAsRecipeInstance(SerializedProject project) {
        try {
            return project.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE
                    && appsService.getManifestFromProjectUnsafe_T(project.projectKey).useAsRecipeSettings != null;
        } catch (IOException e) {
            throw new InternalException(e);
        }
    }

    /**
     * Prefers a non-blank appInstanceCreatorFullId; otherwise it falls back to the project name
     * with its "Execute recipe " prefix removed. So "Execute recipe X" gives "X", while a name
     * without that prefix, or with only blanks after it, gives an empty result.
     */
    private Optional<String> extractInstanceCreatorFullId(SerializedProject project) {
        return Optional.ofNullable(project.appInstanceCreatorFullId)
                .filter(StringUtils::isNotBlank)
                .or(() -> Optional.of(project.name)
                        .filter(projectName -> projectName.startsWith("Execute recipe "))
                        .map(projectName -> projectName.substring("Execute recipe ".length()))
                        .filter(StringUtils::isNotBlank));
    }

    /// Warns about recipe instances:
    /// - recipes with "Keep Instance" enabled and too many instances attached
    /// - recipes with "Keep Instance" disabled but leftover instances attached
    private Stream<InfoMessage> generateTooManyInstancesWarnings(
            Map<String, SerializedRecipe> recipeFullIdToRecipeMap,
            Map<String, List<SerializedProject>> instanceCreatorFullIdToInstancesMap) {

        return recipeFullIdToRecipeMap.values().stream()
                .flatMap(recipe -> {
                    boolean isKeepInstanceEnabled = isKeepInstanceEnabled(recipe);
                    // A recipe that has no entry in the instance map gets an empty list instead of
                    // null.
                    List<SerializedProject> appAsRecipeInstanceList = Optional.ofNullable(instanceCreatorFullIdToInstancesMap.get(recipe.getFullId())).orElse(List.of());

                    // At most one message per recipe. With a threshold of 10, a keep-instance
                    // recipe with 12 instances warns and one with 9 does not, while a recipe
                    // without Keep Instance warns as soon as it has 1 instance. Both cases use the
                    // same message code.
                    if (isKeepInstanceEnabled && appAsRecipeInstanceList.size() >= instanceCountThresholdForWarning) {
                        return Stream.of(generateTooManyInstancesForRecipeWithKeepInstanceEnabled(recipe, appAsRecipeInstanceList));
                    }
                    if (!isKeepInstanceEnabled && !appAsRecipeInstanceList.isEmpty()) {
                        return Stream.of(generateTooManyInstancesForRecipeWithKeepInstanceDisabled(recipe, appAsRecipeInstanceList));
                    }

                    return Stream.empty();
                });
    }

    /**
     * Emits one warning per creator id missing from the recipe map. That map holds only
     * App-As-Recipe recipes, so an id naming a recipe that still exists but whose params are not
     * AppRecipeParams also counts as orphan.
     */
    private Stream<InfoMessage> generateOrphanInstancesWarnings(
            Map<String, SerializedRecipe> recipeFullIdToRecipeMap,
            Map<String, List<SerializedProject>> instanceCreatorFullIdToInstancesMap) {

        return instanceCreatorFullIdToInstancesMap.entrySet().stream()
                .flatMap(entry -> {
                    String recipeFullId = entry.getKey();
                    List<SerializedProject> appAsRecipeInstanceList = entry.getValue();
                    return recipeFullIdToRecipeMap.containsKey(recipeFullId) ?
                            Stream.empty() :
                            Stream.of(generateOrphanInstancesWarning(recipeFullId, appAsRecipeInstanceList));
                });
    }

    /**
     * The instanceof check keeps getParamsAs from being called on other params types; such recipes
     * count as having Keep Instance disabled.
     */
    private boolean isKeepInstanceEnabled(SerializedRecipe recipe) {
        return recipe.params instanceof AppRecipeParams && recipe.getParamsAs(AppRecipeParams.class).keepInstance;
    }

    /**
     * The recipe id is HTML-escaped because it is placed directly in the HTML message, and project
     * names are escaped inside their links. The list of links goes into the extra-info part under
     * the "Instances:" label.
     */
    private InfoMessage generateOrphanInstancesWarning(String recipeFullId, List<SerializedProject> appAsRecipeInstanceList) {

        String appAsRecipeInstancesDetails = appAsRecipeInstanceList.stream()
                .map(project -> "<li>" + generateProjectLink(project) + "</li>")
                .collect(Collectors.joining());

        return new SanityCheckInfoMessages.InfoMessageWithExtraInfo(InfoMessage.Severity.WARNING, AppAsRecipeInstanceDetector.Codes.WARN_APP_AS_RECIPE_HAS_ORPHAN_INSTANCES,
                String.format("There are <b>%s</b> orphan App-As-Recipe instances linked to deleted recipe '%s'. Consider deleting them.<p>",
                        appAsRecipeInstanceList.size(), HtmlEscapers.htmlEscaper().escape(recipeFullId)),
                "Instances:", String.format("<ul>%s</ul>", appAsRecipeInstancesDetails)
                );
    }

    /**
     * Same layout as the orphan warning, but the message starts with a link to the recipe instead
     * of its escaped id.
     */
    private InfoMessage generateTooManyInstancesForRecipeWithKeepInstanceEnabled(SerializedRecipe recipe, List<SerializedProject> appAsRecipeInstanceList) {

        String appAsRecipeInstancesDetails = appAsRecipeInstanceList.stream()
                .map(project -> "<li>" + generateProjectLink(project) + "</li>")
                .collect(Collectors.joining());

        return new SanityCheckInfoMessages.InfoMessageWithExtraInfo(InfoMessage.Severity.WARNING, AppAsRecipeInstanceDetector.Codes.WARN_APP_AS_RECIPE_TOO_MANY_INSTANCES,
                String.format("The %s recipe has %s instances. Consider deleting some of them and/or disable the \"Keep Instance\" setting.",
                        generateRecipeLink(recipe), appAsRecipeInstanceList.size()),
                "Instances:", String.format("<ul>%s</ul>", appAsRecipeInstancesDetails)
        );
    }

    /**
     * Differs from the keep-instance variant only in its message text; the message code is the
     * same.
     */
    private InfoMessage generateTooManyInstancesForRecipeWithKeepInstanceDisabled(SerializedRecipe recipe, List<SerializedProject> appAsRecipeInstanceList) {
        String appAsRecipeInstancesDetails = appAsRecipeInstanceList.stream()
                .map(project -> "<li>" + generateProjectLink(project) + "</li>")
                .collect(Collectors.joining());

        return new SanityCheckInfoMessages.InfoMessageWithExtraInfo(InfoMessage.Severity.WARNING, AppAsRecipeInstanceDetector.Codes.WARN_APP_AS_RECIPE_TOO_MANY_INSTANCES,
                String.format("The %s recipe has leftover App-As-Recipe instances (%s instances) but the \"Keep Instance\" setting is disabled. Consider deleting them.",
                        generateRecipeLink(recipe), appAsRecipeInstanceList.size()),

                "Instances:", String.format("<ul>%s</ul>", appAsRecipeInstancesDetails)
        );
    }

    private String generateRecipeLink(SerializedRecipe recipe) {
        return generateHtmlLink(HREF_CONTEXT.recipe(recipe.projectKey, recipe.name), recipe.name);
    }

    private String generateProjectLink(SerializedProject project) {
        return generateHtmlLink(HREF_CONTEXT.project(project.projectKey), project.name);
    }

    /**
     * Only the link text is escaped; the url is inserted as given.
     */
    private String generateHtmlLink(String url, String linkText) {
        return String.format("<a href=\"%s\">%s</a>", url, HtmlEscapers.htmlEscaper().escape(linkText));
    }

    /**
     * Unchecked carrier for IOException so it can leave stream lambdas; the catch of Exception in
     * runAnalysis turns it into the fatal message.
     */
    private static class InternalException extends RuntimeException {
        InternalException(Throwable throwable) {
            super(throwable);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.appasrecipeinstancedetector");

}
