/*
 * Works out which launcher and README files are missing from web app folders in a code studio, and
 * writes files edited in the code studio back into the project's web apps.
 * getDSSWebAppMissingFiles matches each subfolder to a project web app by id and keys each result
 * as "prefix_id/filename". getCodeStudioWebAppMissingFiles classifies bundle subfolders with
 * WebAppTypeHeuristic and keys each result as "folder/filename". Both fill the same classpath
 * templates with package lists looked up by type key. writeFileToDSS goes the other way: it parses
 * the "name_id/file" path and either updates the web app's code or writes the raw file.
 */
package com.daltetra.dip.codestudio.runtime.webapps;

import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.runtime.TemplatedContentGenerator;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

@Service
public class CodeStudioWebAppService {
    private final WebAppsService webAppsService;
    private final WebAppsDAO webAppsDAO;
    private final TemplatedContentGenerator templatedContentGenerator;
    /**
     * The only two generated files; writeFileToDSS writes these as raw files instead of routing
     * them into the web app's code.
     */
    protected static final String WEBAPP_LAUNCHER_PY = "vscode_launch.py";
    protected static final String README_MD = "README.md";
    /**
     * Classpath folder of the templates; the generated filename is appended to it to pick the
     * template.
     */
    private static final String WEBAPP_TEMPLATE_PATH = "/com/daltetra/dip/codestudio/webapps/";
    /**
     * Keys are the web app type, or "type/FRAMEWORK" for standard web apps; lookups use
     * getOrDefault, so an unknown key joins to an empty package list.
     */
    private static final Map<String, List<String>> WEBAPP_PACKAGES = Map.of(
            "STREAMLIT", List.of("streamlit"),
            "DASH", List.of("dash"),
            "BOKEH", List.of("bokeh"),
            "STANDARD/FLASK", List.of("flask", "lxml"),
            "STANDARD/FASTAPI", List.of("fastapi", "uvicorn", "lxml")
    );
    /**
     * Each entry gets AUTOREFRESH_PACKAGE_COMMENT appended before joining, e.g. "flask-sock"
     * becomes "flask-sock   # to enable autorefresh".
     */
    private static final Map<String, List<String>> WEBAPP_AUTOREFRESH_PACKAGES = Map.of(
            "DASH", List.of("flask-sock"),
            "STANDARD/FLASK", List.of("flask-sock"),
            "STANDARD/FASTAPI", List.of("websockets")
    );
    private static final String AUTOREFRESH_PACKAGE_COMMENT = "   # to enable autorefresh";
    CodeStudioWebAppService(WebAppsService webAppsService,
                            WebAppsDAO webAppsDAO,
                            TemplatedContentGenerator templatedContentGenerator) {
        this.webAppsService = webAppsService;
        this.webAppsDAO = webAppsDAO;
        this.templatedContentGenerator = templatedContentGenerator;
    }
    /**
     * Lists the project's web apps once and indexes them by id; Collectors.toMap throws
     * IllegalStateException if two share an id. Only direct subdirectories are examined: plain
     * files are skipped silently, and folders whose leaf name matches no web app id are logged and
     * skipped. Returns path-to-content pairs, and an empty map when nothing is missing.
     */
    public Map<String, String> getDSSWebAppMissingFiles(Transaction t,
                                                                          CodeStudioObject codeStudio,
                                                                          RelFile webappRootFolder,
                                                                          Map<String, String> prefixes) throws IOException {
        Map<String, WebApp> webapps =
                webAppsDAO.listUnsafe(codeStudio.getProjectKey()).stream().collect(Collectors.toMap(WebApp::getId, webapp -> webapp));
        Map<String, String> missingFiles = new HashMap<>();
        for (RelFile webappFolder : t.listFiles(webappRootFolder)) {
            if (t.isDirectory(webappFolder)) {
                WebApp webapp = webapps.get(webappFolder.getLeafName());
                if (webapp != null) {
                    missingFiles.putAll(getDSSWebAppMissingFiles(t, webappFolder, webapp, prefixes));
                } else {
                    logger.warnV("webapps zone subfolder %s does not match any project webapp - ignoring",
                            webappFolder.getFullPath());
                }
            }
        }
        return missingFiles;
    }

    /**
     * The result has zero, one or two entries, depending on which of the launcher and README
     * already exist in the folder.
     */
    private Map<String, String> getDSSWebAppMissingFiles(Transaction t, RelFile webappFolder, WebApp webapp,
                                                         Map<String, String> prefixes) throws IOException {
        // This check only logs; generation still continues for the folder.
        if (!t.isDirectory(webappFolder)) {
            logger.warn("Failed to get attributes of " + webappFolder.getFullPath() + " -- ignoring it for code studio sync");
        }
        String packagesLookupKey = webapp.type;
        // For standard web apps the backend framework is appended; e.g. type "STANDARD" with
        // FASTAPI gives "STANDARD/FASTAPI", which selects fastapi, uvicorn and lxml plus
        // websockets.
        if(webapp.params instanceof StandardWebAppMeta.StandardWebAppParams) {
            StandardWebAppMeta.StandardWebAppParams standardParams = (StandardWebAppMeta.StandardWebAppParams) webapp.params;
            StandardWebAppMeta.BackendFramework framework = standardParams.backendFramework;
            // A missing framework is treated as FLASK, so the key still hits the FLASK entries.
            if(framework == null){
                framework = StandardWebAppMeta.BackendFramework.FLASK;
            }
            packagesLookupKey += ("/" + framework.name());
        }
        // Map.of rejects null values, so a web app with a null display name makes this throw
        // NullPointerException.
        Map<String, String> substitutions = Map.of(
                "webappName", webapp.getDisplayName(),
                "webappPackages", String.join(System.lineSeparator(), WEBAPP_PACKAGES.getOrDefault(packagesLookupKey, List.of())),
                "webappAutoRefreshPackages", String.join(System.lineSeparator(),
                        WEBAPP_AUTOREFRESH_PACKAGES.getOrDefault(packagesLookupKey, List.of())
                        .stream().map(s -> s + AUTOREFRESH_PACKAGE_COMMENT).toList()),
                "webappType", packagesLookupKey);
        return Stream.of(
                generateDSSWebAppMissingFile(t, webappFolder, substitutions, WEBAPP_LAUNCHER_PY, prefixes),
                generateDSSWebAppMissingFile(t, webappFolder, substitutions, README_MD, prefixes)
        ).flatMap(Optional::stream).collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }
    /**
     * Renders nothing when the file already exists. Otherwise the folder part of the key is the
     * caller's prefix for this id, falling back to the sanitized display name. E.g. name "Sales
     * Dash/v2", id "abc12" and no prefix give "Sales_Dash_v2_abc12/README.md".
     */
    private Optional<Pair<String, String>> generateDSSWebAppMissingFile(Transaction t,
                                                                             RelFile webappFolder,
                                                                             Map<String, String> substitutions,
                                                                             String filename,
                                                                             Map<String, String> prefixes) throws IOException {
        if (!t.exists(new RelFile(webappFolder, filename))) {
            String webappId = webappFolder.getLeafName();
            String path = prefixes.getOrDefault(webappId, sanitize(substitutions.get("webappName"))) + "_" + webappId + "/" + filename;
            String content = templatedContentGenerator.generate(WEBAPP_TEMPLATE_PATH + filename, substitutions, true);
            return Optional.of(Pair.of(path, content));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Keeps a display name from adding path levels or spaces: '/' and ' ' become '_', '\' becomes
     * '-', so "a/b c" becomes "a_b_c".
     */
    private static String sanitize(String name) {
        return name.replace('/', '_').replace('\\', '-').replace(' ', '_');
    }

    /**
     * Checks only direct subdirectories of the bundle. Streamlit is tested first, so a folder that
     * has a .streamlit directory and also imports dash counts as STREAMLIT; folders matching
     * neither are ignored. Keys start with the folder's leaf name, so two folders cannot produce
     * the same key.
     */
    public Map<String, String> getCodeStudioWebAppMissingFiles(Transaction t,
                                                               RelFile bundleFolder) throws IOException {
        List<Pair<String, String>> missingFiles = new ArrayList<>();
        for (RelFile folder : t.listFiles(bundleFolder)) {
            if(t.isDirectory(folder)) {
                if(WebAppTypeHeuristic.isStreamlitWebapp(t, folder)) {
                    missingFiles.addAll(getMissingCodeStudioWebAppResources(t, folder, "STREAMLIT"));
                } else if(WebAppTypeHeuristic.isDashWebapp(t, folder)) {
                    missingFiles.addAll(getMissingCodeStudioWebAppResources(t, folder, "DASH"));
                }
            }
        }
        return missingFiles.stream().collect(Collectors.toMap(Pair::getKey, Pair::getValue));
    }

    private List<Pair<String, String>> getMissingCodeStudioWebAppResources(Transaction t, RelFile webappFolder, String webappType) throws IOException {
        return Stream.of(
                generateCodeStudioWebAppMissingFile(t, webappFolder, WEBAPP_LAUNCHER_PY, webappType),
                generateCodeStudioWebAppMissingFile(t, webappFolder, README_MD, webappType)
        ).flatMap(Optional::stream).toList();
    }
    private Optional<Pair<String, String>> generateCodeStudioWebAppMissingFile(Transaction t,
                                                                                RelFile webappFolder,
                                                                                String filename,
                                                                                String webappType) throws IOException {
        if (!t.exists(new RelFile(webappFolder, filename))) {
            // Substitutions are built only when a file is missing; here the web app name is the
            // folder's leaf name, not a display name.
            Map<String, String> substitutions = Map.of("webappName", webappFolder.getLeafName(),
                    "webappType", webappType,
                    "webappPackages", String.join(System.lineSeparator(), WEBAPP_PACKAGES.getOrDefault(webappType, List.of())),
                    "webappAutoRefreshPackages", String.join(System.lineSeparator(),
                            WEBAPP_AUTOREFRESH_PACKAGES.getOrDefault(webappType, List.of())
                            .stream().map(s -> s + AUTOREFRESH_PACKAGE_COMMENT).toList()));
            String content = templatedContentGenerator.generate(WEBAPP_TEMPLATE_PATH + filename, substitutions, true);
            // Key is relative to the bundle folder, e.g. "myapp/vscode_launch.py".
            return Optional.of(Pair.of(webappFolder.getLeafName() + "/" + filename, content));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns true when something was saved or written and the caller must commit. The path must
     * be "name_id/relative/file". E.g. "/Sales_abc12/backend.py" yields folder "Sales_abc12", web
     * app id "abc12" and filename "backend.py". Unknown web apps and paths with fewer than two
     * elements are logged and yield false.
     */
    public boolean writeFileToDSS(RWTransaction t,
                                  CodeStudioObject codeStudio,
                                  String filePath,
                                  String payload) throws Exception {
        boolean needToCommit = false;
        // Strips any leading run of '/' and '.', so "./x/y" and "../x/y" both become "x/y".
        Path path = Paths.get(filePath.replaceAll("^[/\\.]+", ""));
        if (path.getNameCount() < 2) {
            logger.warnV("Malformed Web App file name '%s', ignoring this file", filePath);
        } else {
            // The filename may span several elements, e.g. "sub/file.py"; Path.toString joins them
            // with the default file system's separator.
            String filename = path.subpath(1, path.getNameCount()).toString();
            String[] nameParts = path.getName(0).toString().split("_");
            // The id is the text after the last underscore, so underscores inside the display name
            // are harmless; a folder name with no underscore is used whole as the id.
            String webAppId = nameParts[nameParts.length - 1];
            WebApp preExisting = webAppsService.getOrNull(codeStudio.getProjectKey(), webAppId);
            if(preExisting == null) {
                logger.warnV("Can't add a Web App that is not present in DSS, ignoring: '%s'", path);
            } else {
                if (!WEBAPP_LAUNCHER_PY.equals(filename) && !README_MD.equals(filename)) {
                    // Any other file goes through the params; a false result means the params do
                    // not recognize the filename, and nothing is saved.
                    needToCommit = preExisting.params.setCodeForFile(payload, filename);
                    if (needToCommit) {
                        // The web app is saved first, then a handler built from it writes its code
                        // files.
                        webAppsService.save(preExisting, false);
                        WebAppHandler wah = WebAppHandler.buildHandler(preExisting);
                        wah.writeCodeFiles();
                    } else {
                        logger.warnV("Ignoring unknown file %s for web app '%s' (%s)", path, preExisting.name, preExisting.id);
                    }
                } else {
                    // Launcher and README files are written as-is into the project's web_apps folder
                    Path dssPath = Paths.get(webAppId).resolve(filename);
                    // Builds projects/<projectKey>/web_apps/<id>/<filename>, splitting a
                    // multi-level filename into separate elements.
                    Stream<String> pathElements = Stream.concat(Stream.of("projects", codeStudio.getProjectKey(), "web_apps"),
                            StreamSupport.stream(dssPath.spliterator(), false).map(Path::toString));
                    RelFile dssFile = new RelFile(pathElements.toList());
                    t.writeStringUTF8(dssFile, payload);
                    needToCommit = true;
                }
            }
        }
        return needToCommit;
    }
    private static final DKULogger logger = DKULogger.getLogger("dip.codestudio.runtime");
}
