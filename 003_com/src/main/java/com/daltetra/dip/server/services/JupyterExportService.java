/*
 * Exports a project notebook to HTML by running nbconvert in a Python child process, and then
 * either stores the HTML as a timestamped file or turns it into a PDF through a Node script.
 * generateHtml is the shared core. It reads the notebook and its kernel info under a read
 * transaction, creates a kernel security context and API ticket, copies the notebook and templates
 * into the context's run directory, then launches nbconvert and keeps its stdout as the HTML.
 * create_NT and createPdf_NT set a compute resource usage context on the current thread around
 * generateHtml and clear it afterwards. get_NT, getLast_NT and list_NT read back
 * "<timestamp>.html" files from a directory kept per project and notebook.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.JupyterCodeEnvUtils;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.notebooks.JupyterSecurityService;
import com.daltetra.dip.notebooks.exports.JupyterExport;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.BackendAPITicketService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DKUIOUtils;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JupyterExportService {

    /**
     * Per-cell execution timeout in seconds, used only when the "dku.jupyterExport.cellTimeout"
     * parameter is absent; it ends up in nbconvert's ExecutePreprocessor.timeout flag.
     */
    private static final int EXPORT_EXECUTE_CELL_TIMEOUT = 60; //1 min
    /**
     * runHtmlToPdfScript resolves both names under the install folder's "resources" directory,
     * giving resources/graphics-export/export-html.js.
     */
    private static final String GRAPHICS_EXPORT_SCRIPT_DIRECTORY = "graphics-export";
    private static final String HTML_TO_PDF_SCRIPT_NAME = "export-html.js";

    /**
     * Dependencies arrive by field injection, so the fields at the bottom stay null until Spring
     * has wired this bean.
     */
    public JupyterExportService() throws IOException {}

    /**
     * Builds "python -u -m nbconvert [execute flags] <path> --to html --stdout"; -u and --stdout
     * let generateHtml read the HTML straight from the child's stdout. Throws RuntimeException
     * when DKUPYTHONBIN is unset. Example: execute=true, cellTimeout=60 adds "--execute", the
     * login handler flag and "--ExecutePreprocessor.timeout=60"; a timeout of 0 or less omits the
     * timeout flag.
     */
    private static List<String> getGenerateNotebookExportCmd(File notebookPath, boolean execute, int cellTimeout) {
        String pythonBin = System.getenv("DKUPYTHONBIN");
        if (pythonBin == null) {
            throw new RuntimeException("environment variable DKUPYTHONBIN not defined");
        }
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(pythonBin).getAbsolutePath());
        cmd.add("-u");
        cmd.add("-m");
        cmd.add("nbconvert");
        if (execute) {
            cmd.add("--execute");
            cmd.add("--NotebookApp.login_handler_class=notebook.daltetra.security.DaltetraJupyterSecurity");
            if (cellTimeout > 0) {
                cmd.add("--ExecutePreprocessor.timeout=" + cellTimeout);
            }
        }
        cmd.add(notebookPath.getAbsolutePath());
        cmd.add("--to"); cmd.add("html");
        cmd.add("--stdout");
        return cmd;
    }

    /**
     * Inner, non-static IOException that carries a separate error log next to its message; the
     * constructor is package-private, so instances are created inside this package and need an
     * enclosing service instance.
     */
    public class PythonExecutionException extends IOException {
        private static final long serialVersionUID = -7714166966336846308L;
        private String errorLog;

        PythonExecutionException(String message, String errorLog) {
            super(message);
            this.errorLog = errorLog;
        }

        public String getErrorLog() {
            return errorLog;
        }
    }


    /**
     * Returns the notebook rendered as HTML, decoded as UTF-8 from nbconvert's stdout; does not
     * check notebook existence itself, which callers do first. The API ticket is expired in the
     * final block on every outcome, so the secret given to the child is only usable while the
     * export runs.
     */
    public String generateHtml(AuthCtx authCtx, String projectKey, String notebook, boolean execute, int cellTimeout) throws Exception {
        File notebookFile;
        CodeEnvModel.UsedCodeEnvRef codeEnv;
        // Starts with the notebook's own project and adds each project owning a dataset exposed to
        // it; the set collapses duplicates before being handed to createContext.
        Set<String> relevantProjectKeys = Sets.newHashSet(projectKey);
        try (Transaction t = transactionService.beginRead()) {
            // Compute the relevant project keys
            List<? extends DatasetLocUtils.DatasetLoc> exposedDatasets = projectsService.getExposedDatasets(projectKey);
            for (DatasetLocUtils.DatasetLoc exposedDataset : exposedDatasets) {
                relevantProjectKeys.add(exposedDataset.getProjectKey());
            }

            RelFile rf = jupyterService.getNotebookFile(projectKey, notebook);
            JsonObject nbk = (JsonObject) t.readObjectUnsafe(rf, JsonObject.class);
            // codeEnv stays null when the notebook carries no kernel info or no language, and is
            // passed as null to createContext.
            JupyterCodeEnvUtils.NotebookCodeEnvInfo kernelInfo = JupyterCodeEnvUtils.getCodeEnvInfoFromNotebook(nbk);
            if (kernelInfo != null && kernelInfo.envLang != null) {
                codeEnv = new CodeEnvModel.UsedCodeEnvRef(kernelInfo.envLang, kernelInfo.envName);
            } else {
                codeEnv = null;
            }

            // Uses the notebook file with outputs only when it is up to date, otherwise the plain
            // notebook; only the path is taken here, and the file is copied after the transaction
            // has closed.
            notebookFile = jupyterService.isNotebookWithOutputsUpToDate(projectKey, notebook) ? jupyterService.getNotebookWithOutputsFile(projectKey, notebook) : jupyterService.getNotebookFileAsFile(projectKey, notebook);
        }

        // The random run id names both the notebook copy and the security context, keeping
        // concurrent exports of one notebook apart.
        String exportRunId = "export-" + SecretKeyGenerator.generate(8);
        JupyterSecurityService.JupyterKernelContext context = jupyterSecurityService.createContext(projectKey, notebook, authCtx, relevantProjectKeys, exportRunId, null, codeEnv);

        APITicketService.Ticket ticket = apiTicketService.getTicket(context.ticketSecret);
        assert ticket != null;
        // The context's run directory, wrapped in AutoDelete and closed on every exit path, is the
        // root for the notebook copy, the templates and the launched process.
        try (AutoDelete resourceRoot = new AutoDelete(new File(context.processRunDir));) {

            // A fresh Spark context whose fields are each exported below only when non-blank.
            JupyterSecurityService.JupyterKernelSparkContext sparkContext = new JupyterSecurityService.JupyterKernelSparkContext();

            // Export from a copy of the notebook named after the run id
            String notebookCopyName = "nbk_" + exportRunId + ".ipynb";
            DKUFileUtils.mkdirs(new File(resourceRoot, "dss-template"));
            // conf.json makes "dss-template" a template that extends the classic base and enables
            // text/html output.
            DKUFileUtils.writeFileUTF8(new File(resourceRoot, "dss-template/conf.json"),
                    "{\n" +
                    "    \"base_template\": \"classic\",\n" +
                    "    \"mimetypes\": {\n" +
                    "        \"text/html\": true\n" +
                    "    }\n" +
                    "}"
                            );

            // Derive the custom template from the bundled 'ipython_tmpl.tpl', rebased on the classic template
            String templateStr = DKUIOUtils.getResourceFileContent(JupyterExportService.class, "ipython_tmpl.tpl");
            // Rebases the bundled template onto the classic HTML template; if the "extends
            // 'basic.tpl'" text is absent the content is written unchanged.
            templateStr = templateStr.replace("extends 'basic.tpl'", "extends 'classic/index.html.j2'");
            DKUFileUtils.writeFileUTF8(new File(resourceRoot, "dss-template/index.html.j2"), templateStr);

            File notebookFileCopy = new File(resourceRoot, notebookCopyName);
            logger.debug("Copying ipynb to " + notebookFileCopy.getAbsolutePath() + " where it can be accessed");
            FileUtils.copyFile(notebookFile, notebookFileCopy);
            // From here the command points at the copy inside the run directory, not at the
            // project's own file.
            notebookFile = notebookFileCopy;
            List<String> cmd = getGenerateNotebookExportCmd(notebookFile, execute, cellTimeout);
            // Must run before launch: the template paths added below point into this copied tree.
            DKUFileUtils.copyDirectory(DKUApp.getResourceFile("jupyter", "nbconvert-templates"), resourceRoot, EnumSet.of(DKUFileUtils.CopyDirectoryFlags.NoPreserveFileDate), new FileFilter[0]);
            // Search paths, in order: run root, dss-template, base, basic, classic; "--template
            // dss-template" then selects the directory that holds the conf.json and index.html.j2
            // written above.
            cmd.add("--TemplateExporter.template_paths=" + resourceRoot.getAbsolutePath());
            cmd.add("--TemplateExporter.template_paths=" + new File(resourceRoot, "dss-template").getAbsolutePath());
            cmd.add("--TemplateExporter.template_paths=" + new File(resourceRoot, "base").getAbsolutePath());
            cmd.add("--TemplateExporter.template_paths=" + new File(resourceRoot, "basic").getAbsolutePath());
            cmd.add("--TemplateExporter.template_paths=" + new File(resourceRoot, "classic").getAbsolutePath());
            cmd.add("--TemplateExporter.extra_template_basedirs=" + resourceRoot.getAbsolutePath());
            cmd.add("--template");
            cmd.add("dss-template");

            logger.info("Export notebook with command : " + Joiner.on(" ").join(cmd));
            logger.info("Export notebook in : " + resourceRoot.getAbsolutePath());

            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            // UTF-8 output encoding in the child matches the UTF-8 decoding of the collected
            // stdout at the end.
            processBuilder.environment().put("PYTHONIOENCODING", "utf-8");
            processBuilder.environment().put("DKU_CURRENT_PROJECT_KEY", projectKey);
            // The child authenticates back with this ticket secret, which stays valid only until
            // the final block expires it.
            processBuilder.environment().put("DKU_API_TICKET", ticket.getSecret());
            processBuilder.environment().put("DKU_CALL_ORIGIN", "notebook");

            if (StringUtils.isNotBlank(sparkContext.pysparkSubmitArgs)) {
                processBuilder.environment().put("PYSPARK_SUBMIT_ARGS", sparkContext.pysparkSubmitArgs);
            }
            if (StringUtils.isNotBlank(sparkContext.sparkrSubmitArgs)) {
                processBuilder.environment().put("SPARKR_SUBMIT_ARGS", sparkContext.sparkrSubmitArgs);
            }
            if (StringUtils.isNotBlank(sparkContext.toreeSubmitArgs)) {
                processBuilder.environment().put("TOREE_SUBMIT_ARGS", sparkContext.toreeSubmitArgs);
            }
            if (StringUtils.isNotBlank(sparkContext.sparklyrConfig)) {
                processBuilder.environment().put("DKU_SPARKLYR_CONFIG", sparkContext.sparklyrConfig);
            }

            // additionalPythonPath is the context's own list, so adding the pyspark path also
            // changes context.pythonPath. Example: PYTHONPATH "/a" with entries [/b, /c] gives
            // "/a:/b:/c" on Unix; with PYTHONPATH unset and no entries, the variable is not set.
            List<String> additionalPythonPath = context.pythonPath;
            if (StringUtils.isNotBlank(sparkContext.pysparkPythonPath)) {
                additionalPythonPath.add(sparkContext.pysparkPythonPath);
            }
            String pythonPath = System.getenv("PYTHONPATH");
            if (additionalPythonPath.size() > 0) {
                pythonPath = (pythonPath == null ? "" : pythonPath + File.pathSeparator) + StringUtils.join(additionalPythonPath, File.pathSeparator);
            }
            if (pythonPath != null) {
                processBuilder.environment().put("PYTHONPATH", pythonPath);
            }
            // Always set, joined with the platform path separator like PYTHONPATH.
            processBuilder.environment().put("DKU_SOURCE_LIB_R_PATH", StringUtils.join(context.rsrcPath, File.pathSeparator));
            if (StringUtils.isNotBlank(sparkContext.sparkHome)) {
                processBuilder.environment().put("SPARK_HOME", sparkContext.sparkHome);
            }

            logger.debug("Generate insight from notebook : " + StringUtils.join(processBuilder.command(), " "));

            // stdout goes only to the byte collector that becomes the HTML; stderr is logged at
            // INFO and also collected by the completion handler, which judges the exit code in
            // handle(rv).
            DKUtils.ErrorCollectingExecCompletionHandler completionHandler = new DKUtils.ErrorCollectingExecCompletionHandler("Jupyter notebook creation failed");
            DKUtils.ByteCollectingSubscription outputCollector = new DKUtils.ByteCollectingSubscription();
            DKUtils.ExecOutputConsumer consumer = new DKUtils.ExecOutputConsumer()
                    .withOutputConsumer(outputCollector)
                    .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                    .withErrorConsumer(completionHandler);
            // Launched through the process launch service under the JUPYTER_KERNEL cgroup type,
            // with the run directory passed along.
            final IsolableProcess p = insecureProcessesLaunchService.launch(authCtx, projectKey, GeneralSettingsDAO.CGrouppableProcessType.JUPYTER_KERNEL, resourceRoot, processBuilder);
            // Stream consumption starts right after launch so the child's pipes are drained while
            // it runs.
            consumer.start(p.getInputStream(), p.getErrorStream(), p.getOutputStream());
            // While waiting, an abort of the surrounding future runs this hook and kills the
            // process; closing the hook when the wait ends unregisters it.
            try (FutureAborter.AutoCloseableAbortHook abortHook = FutureAborter.pushAutoCloseableHook(new Runnable() {
                public void run() {
                    try {
                        p.evilKill();
                    } catch (IOException e) {
                        logger.warn("Unable to stop notebook export", e);
                    }
                }
            });) {
                int rv = p.waitFor();
                // A failing exit code is turned into an exception by the completion handler, using
                // the stderr it collected.
                completionHandler.handle(rv);
            } catch (ProcessDiedException e) {
                throw e;
            } catch(Exception e) {
                throw new IOException("Process failure", e);
            } finally {
                // finish() runs before the collected bytes are read below, so the HTML is complete
                // once this returns.
                consumer.finish();
            }
            return new String(outputCollector.getCollected(), StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Error when joining stderr/stdout thread reader.", e);
        } catch (Exception e) {
            // Every other failure is logged once here and rethrown unchanged.
            logger.error("Notebook export failed", e);
            throw e;
        } finally {
            apiTicketService.expireTicket(ticket);
        }
    }

    public JupyterExport create_NT(AuthCtx authCtx, String projectKey, String notebook, boolean execute) throws Exception {
        // Passing 0 makes the five-argument version fall back to the configured timeout.
        return this.create_NT(authCtx, projectKey, notebook, execute, 0);
    }

    public JupyterExport create_NT(AuthCtx authCtx, String projectKey, String notebook, boolean execute, int cellTimeout) throws Exception {
        // Zero or negative means "use config": the parameter, or 60 seconds when it is absent.
        if (cellTimeout <= 0) {
            cellTimeout = ApplicationConfigurator.getParams().getIntParam("dku.jupyterExport.cellTimeout", EXPORT_EXECUTE_CELL_TIMEOUT);
        }
        checkNotebookExistence(projectKey, notebook);
        final ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forJupyterNotebookExport(authCtx, projectKey, notebook);
        // The usage context is bound to this thread only for the export and is cleared in the
        // finally block even when generation fails.
        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
        try {
            JupyterExport export = new JupyterExport(projectKey, notebook);
            // The file is named after the timestamp set when the JupyterExport is built; nothing
            // is written until generateHtml succeeds, so a failed export leaves no file.
            File insightHtmlFile = getExportFile(projectKey, notebook, export.timestamp);
            export.html = this.generateHtml(authCtx, projectKey, notebook, execute, cellTimeout);
            FileUtils.writeStringToFile(insightHtmlFile, export.html, "UTF-8");
            return export;
        } finally {
            CurrentComputeResourceUsageContext.clear();
        }
    }

    /**
     * Always uses the configured timeout and writes nothing to the exports directory; the HTML
     * only lives in memory on its way to the PDF.
     */
    public byte[] createPdf_NT(AuthCtx authCtx, String projectKey, String notebook, boolean execute) throws Exception {
        int cellTimeout = ApplicationConfigurator.getParams().getIntParam("dku.jupyterExport.cellTimeout", EXPORT_EXECUTE_CELL_TIMEOUT);
        checkNotebookExistence(projectKey, notebook);
        final ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forJupyterNotebookExport(authCtx, projectKey, notebook);
        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
        try {
            String html = this.generateHtml(authCtx, projectKey, notebook, execute, cellTimeout);
            return htmlToPdf(prepareHtmlForPdf(html));
        } finally {
            CurrentComputeResourceUsageContext.clear();
        }
    }

    /**
     * Reads the stored HTML for one exact timestamp; a missing file surfaces as the exception
     * thrown by FileUtils.
     */
    public JupyterExport get_NT(String projectKey, String notebook, long timestamp) throws Exception {
        checkNotebookExistence(projectKey, notebook);
        File insightHtmlFile = getExportFile(projectKey, notebook, timestamp);
        String html = FileUtils.readFileToString(insightHtmlFile);
        JupyterExport export = new JupyterExport(projectKey, notebook, timestamp, html);
        return export;
    }

    /**
     * Returns null when the exports directory cannot be listed; otherwise files are sorted by
     * name, descending. Example: 1700.html, 1800.html, notes.txt sort as notes.txt, 1800.html,
     * 1700.html; notes.txt fails the filter and 1800.html is returned with timestamp 1800. With no
     * matching file, the export keeps the values its constructor gave it.
     */
    public JupyterExport getLast_NT(String projectKey, String notebook) throws Exception {
        JupyterExport export = new JupyterExport(projectKey, notebook);
        checkNotebookExistence(projectKey, notebook);
        File exportDir = getExportsDir(projectKey, notebook);
        File[] exportFiles = exportDir.listFiles();
        if (exportFiles == null) {
            // No exports
            return null;
        }
        Arrays.sort(exportFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        Collections.reverse(Arrays.asList(exportFiles));
        for(File f : exportFiles) {
            String fileName = FilenameUtils.removeExtension(f.getName());
            if (f.isFile() &&
                FilenameUtils.getExtension(f.getName()).equals("html") &&
                fileName.matches("\\d*")) { // Avoid interpreting another type of file ?
                export.html = FileUtils.readFileToString(f);
                export.timestamp = Long.parseLong(fileName);
                break;
            }
        }
        return export;
    }

    /**
     * Same filter as getLast_NT, newest first by reversed path order; a missing directory gives an
     * empty list, and withContent=false skips reading files, leaving each html as "".
     */
    public List<JupyterExport> list_NT(String projectKey, String notebook, boolean withContent) throws Exception {
        List<JupyterExport> list = new ArrayList<JupyterExport>();
        checkNotebookExistence(projectKey, notebook);
        File exportDir = getExportsDir(projectKey, notebook);
        File[] exportFiles = exportDir.listFiles();
        if (exportFiles == null) {
            // No exports
            return list;
        }
        Arrays.sort(exportFiles);
        Collections.reverse(Arrays.asList(exportFiles));
        for (File f : exportFiles) {
            String fileName = FilenameUtils.removeExtension(f.getName());
            if (f.isFile() &&
                FilenameUtils.getExtension(f.getPath()).equals("html") &&
                fileName.matches("\\d*")) { // Avoid interpreting another type of file ?
                String html = !withContent ? "" : FileUtils.readFileToString(f);
                long timestamp = Long.parseLong(fileName);
                JupyterExport export = new JupyterExport(projectKey, notebook, timestamp, html);
                list.add(export);
            }
        }
        return list;
    }

    /**
     * Opens its own read transaction and throws NotFoundException when the notebook's file is
     * absent.
     */
    private void checkNotebookExistence(String projectKey, String notebook) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            RelFile notebookFile = jupyterService.getNotebookFile(projectKey, notebook);
            if (!t.exists(notebookFile)) {
                throw new NotFoundException("Notebook does not exist");
            }
        }
    }

    /**
     * Resolves to exports/jupyter-notebooks/<projectKey>/<name> under the application's configured
     * file root.
     */
    private File getExportsDir(String projectKey, String name) {
        return ApplicationConfigurator.getFile("exports", "jupyter-notebooks", projectKey, name);
    }

    /**
     * Example: timestamp 1234 gives <exports dir>/1234.html, the naming the get and list methods
     * parse back.
     */
    private File getExportFile(String projectKey, String name, long timestamp) {
        return new File(getExportsDir(projectKey, name), timestamp + ".html");
    }
    
    /**
     * Writes the HTML into a temporary folder, runs the Node script on it and returns the PDF
     * bytes; the script's exit code alone is not trusted, so a missing output file also fails.
     */
    private byte[] htmlToPdf(String html) throws Exception {
        try (AutoDelete tempFolder = DSSTempUtils.getTempFolder("jupyter-export", "pdf-export")) {
            File htmlInputFile = new File(tempFolder, "notebook.html");
            File pdfOutputFile = new File(tempFolder, "notebook.pdf");
            FileUtils.writeStringToFile(htmlInputFile, html, StandardCharsets.UTF_8);
            runHtmlToPdfScript(htmlInputFile, pdfOutputFile);
            if (!pdfOutputFile.isFile()) {
                throw new IOException("HTML to PDF conversion did not produce a PDF file");
            }
            return FileUtils.readFileToByteArray(pdfOutputFile);
        }
    }

    /**
     * Blank or null HTML is returned unchanged. The removals below make code inputs visible in the
     * PDF, since a static document has no working toggle.
     */
    private String prepareHtmlForPdf(String html) {
        if (StringUtils.isBlank(html)) {
            return html;
        }
        // Both quote styles of the hideCode body class are replaced, so the CSS rule keyed on it
        // no longer matches.
        String normalizedHtml = html.replace("<body class=\"hideCode\">", "<body>")
                                    .replace("<body class='hideCode'>", "<body>");

        // Remove the code toggle link and the style hiding code inputs in PDF mode
        normalizedHtml = normalizedHtml.replaceAll("(?s)<a\\s+id=['\"]toggleCode['\"][^>]*>.*?</a>", "");
        // (?s) lets the toggle-link pattern match anchors spanning several lines; this one drops
        // the CSS rule that hides input cells.
        normalizedHtml = normalizedHtml.replaceAll("(?s)body\\.hideCode\\s+div\\.code_cell\\s+div\\.input\\s*\\{[^}]*\\}", "");
        return normalizedHtml;
    }

    /**
     * Runs "node <script> <html> <pdf> <true|false>" from the script directory, the last argument
     * being the Chrome sandboxing setting. stdout is logged at INFO and stderr both logged at WARN
     * and collected, so a non-zero exit raises an IOException quoting the script's stderr.
     */
    private void runHtmlToPdfScript(File htmlInputFile, File pdfOutputFile) throws IOException, InterruptedException {
        File scriptDirectory = new File(new File(DKUApp.getInstallFolder(), "resources"), GRAPHICS_EXPORT_SCRIPT_DIRECTORY);
        File scriptFile = new File(scriptDirectory, HTML_TO_PDF_SCRIPT_NAME);
        // Fails early with the resolved path when the script is not installed, before any process
        // is started.
        if (!scriptFile.isFile()) {
            throw new IOException("Unable to find HTML export script: " + scriptFile.getAbsolutePath());
        }
        boolean enforceSandboxing = BaseExportService.isChromeSandboxingEnabled();
        List<String> command = Arrays.asList("node",
                scriptFile.getAbsolutePath(),
                htmlInputFile.getAbsolutePath(),
                pdfOutputFile.getAbsolutePath(),
                Boolean.toString(enforceSandboxing));
        DKUtils.ByteCollectingSubscription errorCollector = new DKUtils.ByteCollectingSubscription();
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.directory(scriptDirectory);
        int returnCode = new DKUtils.ExecBuilder()
                .withProcessBuilder(processBuilder)
                .withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.WARN))
                .withErrorConsumer(errorCollector)
                .exec();
        if (returnCode != 0) {
            String error = new String(errorCollector.getCollected(), StandardCharsets.UTF_8);
            throw new IOException("HTML to PDF conversion failed with code " + returnCode + ": " + error);
        }
    }

    /**
     * Logger shared by all export steps, including the full nbconvert command line at INFO.
     */
    static Logger logger = Logger.getLogger("dku.insights.jupyter");

    /**
     * Supplies notebook file locations and the outputs-up-to-date check used by generateHtml.
     */
    @Autowired IJupyterService jupyterService;

    @Autowired
    TransactionService transactionService;

    @Autowired BackendAPITicketService apiTicketService;

    @Autowired
    InsecureProcessesLaunchService insecureProcessesLaunchService;

    @Autowired JupyterSecurityService jupyterSecurityService;

    @Autowired ProjectsService projectsService;
}
