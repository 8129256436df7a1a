/*
 * Turns caller-supplied ScheduleScenarioOptions into an unsaved, active step-based Scenario. The
 * Scenario has exactly one build_flowitem step, plus a temporal trigger and a mail reporter when
 * their params are present. Both the build step and the mail attachments are derived from
 * getSelectedObjects. That method uses the explicit object list if one is given, otherwise the
 * final computables of the given flow zone, read inside a read transaction. Because the reporters
 * and the step each call it, a flow-zone selection is resolved twice. Nothing is persisted here:
 * the caller receives the Scenario and decides what to do with it.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.integrations.AttachmentService;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.mail.MailIntegrationParams;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ScenarioReporter;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner;
import com.daltetra.dip.scheduler.steps.BuildFlowItemStepRunner;
import com.daltetra.dip.scheduler.steps.FlowComputableSpecification;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.triggers.TemporalTriggerRunner;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.server.notifications.emails.TemplatedContent;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScenarioScheduleService {

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private ComputableFromRefService computableFromRefService;

    @Autowired
    private FlowGraphService graphService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Plain holder filled by the caller. stepJob must be non-null because createBuildStepParams
     * reads stepJob.type. mail is modified in place when reporters are built. selectedObjects
     * takes precedence over flowZone.
     */
    public static class ScheduleScenarioOptions {
        public String scenarioName;
        public TemporalTriggerRunner.TemporalTriggerParams triggerParams;
        public MailIntegrationParams.MailScenarioIntegrationParams mail;
        public JobDef stepJob;
        public BuildFlowItemStepRunner.BuildFlowItemStepParams stepParams;
        public List<TaggableObjectsService.TaggableObjectRef> selectedObjects;
        public String flowZone;
    }

    /**
     * Builds reporters, then triggers, then the single build step; each helper reads options
     * independently. A null stepJob surfaces here as a NullPointerException from
     * createBuildStepParams.
     */
    public Scenario createScheduledScenario(String projectKey, ScheduleScenarioOptions options) throws Exception {
        Scenario scenario = new Scenario();
        scenario.withProjectKey(projectKey);
        scenario.withType("step_based");
        scenario.withActive(true);
        scenario.withName(options.scenarioName);
        scenario.withReporters(createReporters(projectKey, options));
        scenario.withTriggers(createScenarioTriggers(options));

        StepBasedScenarioRunner.StepBasedScenarioParams params = new StepBasedScenarioRunner.StepBasedScenarioParams();
        Step step = new Step();
        step.withType("build_flowitem");
        step.withParams(createBuildStepParams(projectKey, options));
        params.addSteps(step);
        scenario.withParams(params);
        return scenario;
    }

    /**
     * Returns an empty list when triggerParams is null, so the scenario then has no trigger and
     * only runs when started some other way. Otherwise it adds one active temporal trigger
     * wrapping the caller's params unchanged, with withDelay(5).
     */
    private List<Trigger> createScenarioTriggers(ScheduleScenarioOptions options) {
        List<Trigger> triggers = new ArrayList<>();
        if (options.triggerParams != null) {
            Trigger trigger = new Trigger();
            trigger.withType("temporal");
            trigger.withActive(true);
            trigger.withName("Time based");
            trigger.withDelay(5);
            trigger.withParams(options.triggerParams);
            triggers.add(trigger);
        }
        return triggers;
    }

    /**
     * Returns an empty list when mail is null. Otherwise it overwrites the subject, message
     * source, template format, template name and attachments on the caller's own mail params
     * object before attaching it. For scenarioName "Nightly" the subject becomes "Nightly:
     * ${outcome}", with the placeholder kept literally in the string. The reporter runs at the END
     * phase.
     */
    private List<ScenarioReporter> createReporters(String projectKey, ScheduleScenarioOptions options)
            throws Exception {
        List<ScenarioReporter> reporters = new ArrayList<>();
        if (options.mail != null) {
            ScenarioReporter reporter = new ScenarioReporter();
            IntegrationHook messaging = new IntegrationHook();
            messaging.withType("mail-scenario");
            options.mail.subject = options.scenarioName + ": ${outcome}";
            options.mail.messageSource = TemplatedContent.MessageSource.TEMPLATE_FILE;
            options.mail.templateFormat = TemplatedContent.TemplateFormat.FREEMARKER;
            options.mail.templateName = "default.ftl";
            options.mail.attachments = createAttachments(projectKey, options);
            messaging.withConfiguration(options.mail);
            reporter.withActive(true);
            reporter.withName("Email Notification");
            reporter.withMessaging(messaging);
            reporter.phase = ScenarioReporter.Phase.END;
            reporters.add(reporter);
        }
        return reporters;
    }

    private List<TaggableObjectsService.TaggableObjectRef> getSelectedObjects(String projectKey, ScheduleScenarioOptions options)
            throws Exception {
        List<TaggableObjectsService.TaggableObjectRef> selectedObjects = new ArrayList<>();
        // An empty explicit list is treated like a missing one, so flowZone is consulted. If both
        // are absent or blank, the result is empty, which gives no attachments and a build step
        // with no builds.
        if (options.selectedObjects != null && !options.selectedObjects.isEmpty()) {
            selectedObjects.addAll(options.selectedObjects);
        } else if (options.flowZone != null && !options.flowZone.isBlank()) {
            Collection<FlowComputable> downstreamComputables;
            // The transaction is closed before the results are iterated, so only the graph query
            // runs inside it.
            try (Transaction t = transactionService.beginRead()) {
                downstreamComputables = graphService.getFinalComputablesOfFlow(projectKey, options.flowZone);
            }
            for (FlowComputable computable : downstreamComputables) {
                // The id keeps only the text after the last dot of the full id: "PROJ.sales" gives
                // "sales". A full id with no dot gives index -1 + 1 = 0, so the whole string is
                // kept.
                selectedObjects.add(new TaggableObjectsService.TaggableObjectRef(projectKey, computable.getType().toTaggableType(),
                        computable.getFullId().substring(computable.getFullId().lastIndexOf(".") + 1), null));
            }
        }
        return selectedObjects;
    }

    /**
     * Only DATASET and MANAGED_FOLDER references yield attachments; every other type is skipped
     * silently. Each attachment carries its type-specific params converted to a JSON object.
     */
    private List<AttachmentService.MailScenarioAttachment> createAttachments(String projectKey,
            ScheduleScenarioOptions options) throws Exception {
        List<AttachmentService.MailScenarioAttachment> attachments = new ArrayList<>();
        for (TaggableObjectsService.TaggableObjectRef taggableObject : getSelectedObjects(projectKey, options)) {
            if (taggableObject.type == ITaggingService.TaggableType.DATASET) {
                AttachmentService.DatasetExportAttachment attachmentParams = new AttachmentService.DatasetExportAttachment();
                attachmentParams.attachedDataset = taggableObject.id;
                // Dataset exports are sent as separate attachments, not inline in the mail body.
                attachmentParams.isInline = false;
                AttachmentService.MailScenarioAttachment attachment = new AttachmentService.MailScenarioAttachment();
                attachment.type = AttachmentService.AttachmentType.DATASET;
                attachment.params = JSON.toJsonObject(attachmentParams);
                attachments.add(attachment);
                // If it is a managed folder
            } else if (taggableObject.type == ITaggingService.TaggableType.MANAGED_FOLDER) {
                AttachmentService.FolderAttachment attachmentParams = new AttachmentService.FolderAttachment();
                attachmentParams.attachedFolderId = taggableObject.id;
                AttachmentService.MailScenarioAttachment attachment = new AttachmentService.MailScenarioAttachment();
                attachment.type = AttachmentService.AttachmentType.FOLDER;
                attachment.params = JSON.toJsonObject(attachmentParams);
                attachments.add(attachment);
            }
        }
        return attachments;
    }

    /**
     * Hive metastore refresh is always on, and warnings from the build are reported with the
     * WARNING outcome. Recipes are replaced by their outputs; other buildable types are added
     * directly; anything else contributes nothing.
     */
    private BuildFlowItemStepRunner.BuildFlowItemStepParams createBuildStepParams(String projectKey, ScheduleScenarioOptions options)
            throws Exception {
        BuildFlowItemStepRunner.BuildFlowItemStepParams stepParams = new BuildFlowItemStepRunner.BuildFlowItemStepParams();
        stepParams.refreshHiveMetastore = true;
        stepParams.jobType = options.stepJob.type;
        stepParams.handleWarningsAs = ReportItem.Outcome.WARNING;
        stepParams.builds = new ArrayList<>();

        for (TaggableObjectsService.TaggableObjectRef object : getSelectedObjects(projectKey, options)) {
            // From a recipe, add all its outputs to the spec/step
            if (object.type == ITaggingService.TaggableType.RECIPE) {
                // The read transaction covers both the mandatory recipe load and each output's
                // computable lookup. A missing recipe is left to getMandatoryUnsafe to report.
                try (Transaction t = transactionService.beginRead()) {
                    SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(projectKey, object.id);
                    List<SerializedRecipe.RecipeOutput> outputs = recipe.getFlatOutputs();
                    for (SerializedRecipe.RecipeOutput output : outputs) {
                        FlowComputable computable = computableFromRefService.get(projectKey, output.ref);
                        // The output ref is used as the id, and its type comes from the computable
                        // it resolves to, so a recipe with two outputs adds two specs.
                        TaggableObjectsService.TaggableObjectRef ref = new TaggableObjectsService.TaggableObjectRef(projectKey, computable.getType().toTaggableType(),
                                output.ref);
                        FlowComputableSpecification spec = FlowComputableSpecification.make(projectKey,
                                ref);
                        stepParams.builds.add(spec);
                    }
                }
                // If this is a type that can be built, add it to the spec/step
            } else if (FlowComputable.FCType.isFlowComputable(object.type)) {
                FlowComputableSpecification spec = new FlowComputableSpecification();
                spec.type = FlowComputable.FCType.fromTaggableType(object.type);
                spec.itemId = object.id;
                // projectKey is set only for objects from another project; same-project specs
                // leave the field as the specification's default.
                if (!StringUtils.equals(projectKey, object.projectKey)) {
                    spec.projectKey = object.projectKey;
                }
                stepParams.builds.add(spec);
            }
        }
        return stepParams;
    }

}
