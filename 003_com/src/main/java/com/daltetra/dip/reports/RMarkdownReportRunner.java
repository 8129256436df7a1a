/*
 * Builds one code report by rendering its R Markdown script in an external R process and copying
 * the result to a target file. The constructor injects the Spring services into the instance.
 * build then writes the variable-expanded script into a temporary folder and asks the code-env
 * service for an R command that calls rmarkdown::render. It launches that command with an API
 * ticket for the caller's auth context. Process output goes to the log and to a log tail, and a
 * non-zero exit becomes an error carrying that tail. The ticket is expired on every exit, and the
 * temporary folder is closed through try-with-resources.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.ExceptionWithDebuggingHint;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;

public class RMarkdownReportRunner {
    @Autowired private VariablesService variablesService;
    @Autowired private APITicketService apiTicketService;
    @Autowired private InsecureProcessesLaunchService insecureProcessesLaunchService;

    private final Report report;
    private final String script;
    private final Report.ReportOutputFormat format;
    private final File outputFile;
    private final AuthCtx authCtx;

    public RMarkdownReportRunner(Report report, String script, Report.ReportOutputFormat format, File outputFile, AuthCtx authCtx) {
        SpringUtils.getInstance().autowire(this);
        this.report = report;
        this.script = script;
        this.format = format;
        this.outputFile = outputFile;
        this.authCtx = authCtx;
    }

    public ReportBuildResponse build(DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception {
        // The temporary folder holds the script, the intermediates and the rendered output, and it
        // lasts only as long as this block; that is why the result is copied out before the block
        // ends.
        try(AutoDelete tmpDir = DSSTempUtils.getTempFolder("code-reports-build", "report-")) {
            File scriptFile = writeScriptFile(tmpDir);
            // For example, a format whose extension is pdf gives built-report.pdf.
            File outputTmpFile = new File(tmpDir, "built-report." + format.getExtension());
            logger.infoV("Start RMarkdown build tmpDir=%s scriptFile=%s outputTmp=%s outputFile=%s",
                    tmpDir, scriptFile, outputTmpFile, outputFile);
            ProcessBuilder builder = new ProcessBuilder(getRCmd(scriptFile, tmpDir, outputTmpFile));
            // The ticket is created for the report's auth context and passed to the process as
            // DKU_API_TICKET, so calls made from the script use those rights; the finally block
            // expires it.
            APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "RMarkdown report builder: " + report.getFullId(), null);
            builder.environment().put("DKU_API_TICKET", ticket.getSecret());
            builder.environment().put("DKU_CURRENT_PROJECT_KEY", report.projectKey);
            // Both stdout and stderr go to the log at INFO and to the shared tail builder, which
            // later supplies the failure context for ProcessDiedException.
            DKUtils.ExecOutputConsumer outputConsumer = new DKUtils.ExecOutputConsumer().withThreadsBaseName("report-build-" + report.id);
            outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
            outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
            outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
            outputConsumer.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
            ReportBuildResponse ret = new ReportBuildResponse();
            try {
                try {
                    IsolableProcess process = insecureProcessesLaunchService.launch(authCtx, report.projectKey, GeneralSettingsDAO.CGrouppableProcessType.RMARKDOWN_BUILDER, tmpDir, builder);
                    // Registers an abort hook for the length of this block. When the hook runs, it
                    // calls niceThenEvilKill on the process and only logs an IOException from that
                    // call.
                    try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                process.niceThenEvilKill();
                            } catch (IOException e) {
                                logger.error("Failed to stop report build", e);
                            }
                        }
                    })) {
                        outputConsumer.start(process.getInputStream(), process.getErrorStream(), process.getOutputStream());

                        int rv = process.waitFor();
                        logger.info("Process done with code " + rv);

                        // finish runs before the exit-code check, so the output consumers are done
                        // before the tail is read for the exception.
                        outputConsumer.finish();
                        if (rv != 0) {
                            throw new ProcessDiedException("RMarkdown build process failed (return code " + rv + ")", smartLogTailBuilder.get(),
                                    ExceptionWithDebuggingHint.DebuggingHint.CHECK_JOB_LOG, rv);
                        }

                        // Creates the target's parent folders before copying the output out of the
                        // temporary folder.
                        DKUFileUtils.mkdirsParent(outputFile);
                        FileUtils.copyFile(outputTmpFile, outputFile);
                    }
                } catch (Exception e) {
                    // Logs and then rethrows the same exception, so callers still receive the
                    // original failure.
                    logger.error("Failed to build RMarkdown report", e);
                    throw e;
                }
                // An empty response is returned on success; failures arrive only as exceptions.
                return ret;
            } finally {
                apiTicketService.expireTicket(ticket);
            }
        }
    }

    private File writeScriptFile(File tmpDir) throws IOException {
        // getWithin places the file under tmpDir, named from the report id with an .Rmd suffix.
        File scriptFile = DKUFileUtils.getWithin(tmpDir, report.id + ".Rmd");
        Map<String, String> variables = variablesService.getForProject(report.projectKey).getAllVariables();
        // StrSubstitutor replaces ${name} references with project variables, e.g. ${x} with x=5
        // becomes 5; a reference with no matching variable stays as written.
        String expanded = StrSubstitutor.replace(script, variables);
        FileUtils.write(scriptFile, expanded, "utf8");
        return scriptFile;
    }

    /**
     * Here outputFile is the temporary output passed in by build, not the field of the same name.
     */
    private List<String> getRCmd(File scriptFile, File tmpDir, File outputFile) throws IOException {
        String envName = new CodeEnvSelector().selectForRRecipe(report.getProjectKey(), report.params.getCodeEnvSelection());
        List<String> cmd = new ArrayList<>();
        cmd.add("-e");
        // Backslashes become forward slashes because these paths sit inside single-quoted R
        // strings, where a backslash starts an escape; output_format uses the format's name.
        cmd.add("rmarkdown::render(" +
                "'" + scriptFile.getAbsolutePath().replace('\\', '/') + "', " +
                "output_file = '" + outputFile.getAbsolutePath().replace('\\', '/') + "', " +
                "intermediates_dir = '" + tmpDir.getAbsolutePath().replace('\\', '/') + "', " +
                "output_format = '" + format.name + "')");
        // Sends the selected code env name and the -e arguments to the code-env service, which
        // returns the full command line.
        return SpringUtils.getBean(CodeEnvResolutionService.class).getRCmd(envName, report.getProjectKey(), cmd);
    }

    public static class ReportBuildResponse {
    }

    private static DKULogger logger = DKULogger.getLogger("dku.reports.builder");
}
