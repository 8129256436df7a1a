/*
 * Sends a scenario report through a configured messaging integration as a step. META registers
 * "send_report" and derives the step name from the messaging type and the id from an MD5 of the
 * messaging configuration. It also encrypts configuration fields before a save and lists exporter
 * plugin components used by mail dataset attachments. run hands the step's messaging hook to a
 * ScenarioReporter, sends through ScenarioReporterRunner and maps the result to SUCCESS or
 * WARNING. A thrown error fails the step or becomes WARNING, depending on failOnMessageNotSent.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.IPluginifiedHolderMeta;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.integrations.AttachmentService;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.mail.MailIntegrationHandler;
import com.daltetra.dip.integrations.mail.MailIntegrationParams;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ScenarioReporter;
import com.daltetra.dip.scheduler.reports.ScenarioReporterRunner;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class SendReportStepRunner implements StepRunner {
    /**
     * Unlike the other step params here, these do not extend NonFatalStepParams.
     * failOnMessageNotSent defaults to true and messaging starts as an empty hook.
     */
    public static class SendReportStepParams implements StepParams {
        public boolean failOnMessageNotSent = true;

        public boolean getFailOnMessageNotSent() {
            return failOnMessageNotSent;
        }

        public IntegrationHook messaging = new IntegrationHook();

        @Override
        public void validate() throws IllegalConfigurationException {
            // Validation accepts only a non-null messaging hook whose type is not blank, such as
            // empty or whitespace.
            if (messaging == null || StringUtils.isBlank(messaging.type)) {
                throw new IllegalConfigurationException("Missing value for messaging.type");
            }
        }
    }

    public final static StepMeta META = new StepMetaWithPluginifiedHolder() {
        @Override
        public String getType() {
            return "send_report";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return SendReportStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new SendReportStepRunner(scenario, step, step.getParamsAs(SendReportStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            // With messaging type T the name is "report to T". A null hook gives just "report".
            SendReportStepParams params = step.getParamsAs(SendReportStepParams.class);
            StringBuilder sb = new StringBuilder();

            sb.append("report");
            if (params.messaging != null) {
                sb.append(" to ");
                sb.append(params.messaging.type);
            }
            return sb.toString();
        }

        @Override
        public String buildId(Step step) {
            final SendReportStepParams params = step.getParamsAs(SendReportStepParams.class);
            StringBuilder sb = new StringBuilder();

            sb.append("report");
            if (params.messaging != null) {
                // The id is "report" followed by the 32-character hex MD5 of the messaging JSON.
                // Steps with identical messaging settings share an id, and any change to the
                // settings changes it.
                sb.append(DigestUtils.md5Hex(JSON.json(params.messaging)));
            }
            return sb.toString();
        }

        @Override
        public void prepareForSave(AuthCtx authCtx, Step step, PasswordEncryptionService cryptoService,
                GeneralSettingsDAO.SecuritySettings security) {
            // Acts only when params are already the typed class. It encrypts configuration fields
            // in place so that they are stored encrypted.
            if (step.params instanceof SendReportStepParams) {
                SendReportStepParams params = (SendReportStepParams) step.params;
                if (params.messaging != null && params.messaging.configuration != null) {
                    params.messaging.configuration.encryptFields(authCtx, cryptoService, security);
                }
            }
        }

        @Override
        public List<IPluginifiedHolderMeta.Pluginifiable> getPluginifiables(Object object, String payload) {
            List<IPluginifiedHolderMeta.Pluginifiable> components = Lists.newArrayList();
            if (object instanceof Step) {
                Step step = (Step) object;
                SendReportStepParams stepParams = step.getParamsAs(SendReportStepParams.class);
                // Only mail hooks are inspected, and their configuration is cast to the mail
                // scenario params type.
                if (MailIntegrationHandler.SCENARIO_META.getType().equals(stepParams.messaging.type)) {
                    MailIntegrationParams.MailScenarioIntegrationParams params = (MailIntegrationParams.MailScenarioIntegrationParams) stepParams.messaging.configuration;
                    for (AttachmentService.MailScenarioAttachment attachment : params.attachments) {
                       if (attachment.type == AttachmentService.AttachmentType.DATASET) {
                            // The generic attachment params are converted to the dataset export
                            // shape by a JSON round trip. The exporter named in its exportParams
                            // is then added to the component list.
                            AttachmentService.DatasetExportAttachment exportAttachment = JSON.parse(JSON.json(attachment.params), AttachmentService.DatasetExportAttachment.class);
                            PluginUsagesInspector.addExporterComponentToList(components, exportAttachment.exportParams);
                        }
                    }
                }
            }
            return components;
        }
    };

    private final SendReportStepParams params;
    private final Step step;
    private final Scenario scenario;

    public SendReportStepRunner(Scenario scenario, Step step, SendReportStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    @Override
    public void run(final StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);

        try {
            ScenarioReporter reporter = new ScenarioReporter();
            // The reporter carries only the step's messaging hook; the run and scenario are
            // supplied to the runner built next.
            reporter.messaging = this.params.messaging;

            ScenarioReporterRunner runner = ScenarioReporterRunner.build(reporter, stepRun.getScenarioRun(), scenario);
            InfoMessage.InfoMessages messages = runner.sendMessage(null);
            messages.summarize();

            // Fatal, error and warning messages all give WARNING here. Only a thrown error can
            // fail the step.
            if (messages.fatal || messages.error || messages.warning) {
                logger.warn("Send message step completed with warnings: " + messages.report());
                stepReportItem.withOutcome(ReportItem.Outcome.WARNING);
            } else {
                stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
            }
        } catch (InterruptedException iex) {
            // Interruption is always rethrown, whatever failOnMessageNotSent says.
            throw iex;
        } catch (Throwable e) {
            logger.warn("Failure during report : "+e.getMessage(),e);
            if (params.failOnMessageNotSent) {
                throw e;
            }
            stepReportItem.withOutcome(ReportItem.Outcome.WARNING);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.sendreport");
}
