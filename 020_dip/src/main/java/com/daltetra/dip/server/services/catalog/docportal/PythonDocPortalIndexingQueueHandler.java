/*
 * Keeps a Lucene index of Python documentation in step with backend events. A
 * documentation-generated event clears or deletes the affected scope, then walks every package,
 * module, class and function the doc portal service returns and adds one document per node, tagged
 * with its node type and package scope. A project-deleted event removes that project's entries,
 * and a flush request commits the writer and refreshes the searcher. Deletion matches on the
 * projectKey and packageScope values that indexSingleEntry writes, so the two must stay in step.
 * The index manager's refresh thread is started when the first generated event is handled.
 */
package com.daltetra.dip.server.services.catalog.docportal;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.docportal.PythonDocPortalService.DocPortalDocumentationGeneratedEvent;
import com.daltetra.dip.docportal.PythonDocPortalService.DocPortalDocumentationProjectDeletedEvent;
import com.daltetra.dip.docportal.PythonDocPortalService.DocPortalPackagesToIndex;
import com.daltetra.dip.docportal.PythonDocPortalService.PackageScope;
import com.daltetra.dip.docportal.PythonDocPortalService.Param;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PythonDocPortalIndexingQueueHandler extends AbstractIndexingQueueHandler {

    /**
    * A helper class used to index a list of (package, module, class, function) tuples
    */
    public static class IndexedEntry {
        public String projectKey;
        public String authorized_members;
        public String packageName;
        public String moduleName;
        public String className;
        public String functionName;
        public String name;
        public List<Param> arguments;
        public String importPath;
        public String docstring;
        public PackageScope packageScope;
        /**
         * Fields that do not apply to a node are passed as null. For example, a module entry has
         * null className and functionName, and name repeats the most specific of packageName,
         * moduleName, className or functionName.
         */
        public IndexedEntry(String projectKey, String authorized_members, String importPath, String packageName, String moduleName, String className, String functionName,
                String name, List<Param> arguments, String docstring, String path, PackageScope packageScope) {
            this.projectKey = projectKey;
            this.authorized_members = authorized_members;
            this.importPath = importPath;
            this.packageName = packageName;
            this.moduleName = moduleName;
            this.className = className;
            this.functionName = functionName;
            this.name = name;
            this.arguments = arguments;
            this.docstring = docstring;
            this.packageScope = packageScope;
        }

    }

    public static final Set<String> FACETS = new HashSet<>();
    /**
     * Document type key used here to build every document; the search service uses the same key to
     * look up analyzers, mappings and JSON payloads.
     */
    public static final String TYPE = IndexableType.DOC_PORTAL.index();

    /**
     * This field and projectKey are the keys removePreviouslyIndexedPackage deletes by, and the
     * search service filters on them for access control.
     */
    public static final String PACKAGE_SCOPE_FIELD = "packageScope";
    public static final String PROJECT_KEY_FIELD = "projectKey";
    public static final String DOCSTRING_FIELD = "docstring";
    /**
     * Holds the nodeType argument of indexSingleEntry, one of PACKAGE, MODULE, CLASS or FUNCTION,
     * for faceting.
     */
    public static final String NODE_TYPE_FIELD = "nodeType";
    public static final String IMPORT_PATH_FIELD = "importPath";
    public static final String ARGUMENTS_FIELD = "arguments";
    // MODULE / CLASS / FUNCTION / PACKAGE
    public static final String NAME_FIELD = "name";
    public static final String FUNCTION_NAME_FIELD = "functionName";
    public static final String CLASS_NAME_FIELD = "className";
    public static final String MODULE_NAME_FIELD = "moduleName";
    public static final String PACKAGE_NAME_FIELD = "packageName";

    public PythonDocPortalIndexingQueueHandler() {
        super("docportal-queue-handler");
    }

    /**
     * Supplies the documentation output path, the package list per scope and the parsed
     * documentation tree of each package.
     */
    @Autowired
    private PythonDocPortalService docPortalService;

    /**
     * This analyzer and the index manager below are looked up by the same qualifiers in the search
     * service, so indexing and searching share one index and one field mapping.
     */
    @Autowired
    @Qualifier("pythonDocPortalMappingsAnalyzer")
    private LuceneMappingsAnalyzer pythonDocPortalMappingsAnalyzer;
    @Autowired
    @Qualifier("pythonDocPortalIndexManager")
    private LuceneIndexManager pythonDocPortalIndexManager;

    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        // Event names other than the three cases fall through and are ignored.
        switch (event.getName()) {
            case "docportal-documentation-generated":
                DocPortalDocumentationGeneratedEvent docEvent = (DocPortalDocumentationGeneratedEvent) event;

                // Per-package failures are logged inside indexPackages and do not stop the flag
                // below from being set.
                indexPackages(docEvent.clearAllPreviousDocuments, docEvent.packagesToIndex);

                // Start the refresh thread once, after the first indexing
                if (!initialized) {
                    pythonDocPortalIndexManager.startRefreshThread();
                }
                initialized = true;
                break;

            case "docportal-documentation-project-deleted":
                DocPortalDocumentationProjectDeletedEvent docProjectDeletedEvent = (DocPortalDocumentationProjectDeletedEvent)event;
                // Only PROJECT-scoped entries with this key are removed; GLOBAL entries stay in
                // the index.
                removePreviouslyIndexedPackage(docProjectDeletedEvent.projectKey, PackageScope.PROJECT);
                break;

            case "flush-requested":
                // A flush is the point where an incremental indexing run becomes visible, because
                // indexPackages commits only after a full reindex.
                pythonDocPortalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
                break;
        }
    }

    /**
     * Index the documentation of the given packages
     *
     * @param clearAllPreviousDocuments whether the whole index is cleared before indexing
     * @param packagesToIndex a PackagesToIndex tuple listing all packages to clear / index, if clearAllPreviousDocuments is
     *                          false only the modified packages has to be deleted and reindexed
     */
    private void indexPackages(boolean clearAllPreviousDocuments, List<DocPortalPackagesToIndex> packagesToIndex) throws InterruptedException, IOException {

        // After a full clear there is nothing to delete per package, which is why the loop skips
        // removal in that case.
        if (clearAllPreviousDocuments) {
            logger.debug("clearing documentation portal index");
            pythonDocPortalIndexManager.clearIndex();
        }

        logger.debugV("Will index %d packages", packagesToIndex.size());
        for (DocPortalPackagesToIndex packageToIndex : packagesToIndex) {
            try {
                // On an incremental run the scope's old documents are deleted first; without this,
                // reindexing a project would add a second copy of every node.
                if (!clearAllPreviousDocuments) {
                    removePreviouslyIndexedPackage(packageToIndex.projectKey(), packageToIndex.packageScope());
                }

                indexPackage(packageToIndex);
            } catch (Exception e) {
                logger.error("Could not index python package", e);
            }
        }
        // Only a full reindex commits here; incremental changes wait for a flush-requested event.
        if (clearAllPreviousDocuments) {
            logger.debug("Complete reindexing done");
            pythonDocPortalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        }

    }

    /**
     * Deletes every document whose packageScope matches and, when projectKey is non-null, whose
     * projectKey also matches. FILTER clauses are ANDed without scoring. A null projectKey widens
     * the delete to the whole scope, e.g. all GLOBAL entries.
     */
    public void removePreviouslyIndexedPackage(String projectKey, PackageScope packageScope) throws IOException, InterruptedException {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        if (projectKey != null) {
            booleanQueryBuilder.add(new TermQuery(new Term(PROJECT_KEY_FIELD, projectKey)), BooleanClause.Occur.FILTER);
        }

        booleanQueryBuilder.add(new TermQuery(new Term(PACKAGE_SCOPE_FIELD, packageScope.toString())), BooleanClause.Occur.FILTER);
        BooleanQuery booleanQuery = booleanQueryBuilder.build();
        pythonDocPortalIndexManager.deleteDocuments(booleanQuery);
    }


    private void indexPackage(DocPortalPackagesToIndex packagesToIndex) throws IOException, InterruptedException {

        // Strips the base folder and the following separator. For example, base "/data/home" and
        // output "/data/home/docs/P1" give "docs/P1". The output path is assumed to lie under the
        // base folder, or the substring is wrong or throws.
        String filePathRelativeToHome = docPortalService.getOutputPath(packagesToIndex.projectKey()).getAbsolutePath()
                .substring(DKUApp.getBaseFolder().length() + 1);

        logger.info("Start indexing for: " + filePathRelativeToHome);
        // Each scope indexes its named packages and then the root package, fetched with a null
        // name, which holds classes and functions outside any package.
        switch (packagesToIndex.packageScope()) {
            case PROJECT:
                List<String> packages = docPortalService.listPackages(packagesToIndex.projectKey());
                for (String p : packages) {
                    PythonDocPortalService.Package docPackage = docPortalService.getProjectPythonDoc(packagesToIndex.projectKey(), p);
                    indexPackage(docPackage, packagesToIndex.projectKey(), packagesToIndex.packageScope(), filePathRelativeToHome);
                }
                //if the project itself has classes or functions
                PythonDocPortalService.Package root = docPortalService.getProjectPythonDoc(packagesToIndex.projectKey(), null);
                // Passing the project key ties root-level entries to the project, so access
                // filtering covers them too.
                indexPackage(root, packagesToIndex.projectKey(), packagesToIndex.packageScope(), filePathRelativeToHome);
                break;
            case GLOBAL:

                packages = docPortalService.listPackages(null);
                for (String p : packages) {
                    PythonDocPortalService.Package docPackage = docPortalService.getGlobalPythonDoc(p);
                    indexPackage(docPackage, packagesToIndex.projectKey(), packagesToIndex.packageScope(), filePathRelativeToHome);
                }

                //classes or functions outside of any package
                root = docPortalService.getGlobalPythonDoc(null);
                // The root of the GLOBAL scope is stored with a null project key, while the named
                // packages above carry packagesToIndex.projectKey().
                indexPackage(root, null, packagesToIndex.packageScope(), filePathRelativeToHome);
                break;
            default: throw new IllegalArgumentException("Unknown packageScope: " + packagesToIndex.packageScope());
        }
        logger.info("Done indexing for: " + filePathRelativeToHome);
    }

    /**
     * Indexes one documentation tree. It returns early when there is no package or the package
     * carries a documentation error, so a broken package adds nothing at all.
     */
    private void indexPackage(PythonDocPortalService.Package p, String projectKey, PackageScope packageScope, String filePathRelativeToHome) throws InterruptedException {
        if (p == null) {
            if (projectKey != null) {
                logger.debugV("Not indexing %s (%s) because package is empty for packageScope %s", projectKey, filePathRelativeToHome, packageScope);
            } else {
                logger.debugV("Not indexing %s because package is empty for packageScope %s", filePathRelativeToHome, packageScope);
            }
            return;
        }

        if (p.documentationError != null) {
            logger.infoV("Not indexing %s from %s because of documentation error for packageScope %s", p.name, projectKey, packageScope);
            return;
        }
        String packageName = p.name;
        String importPath = p.importPath;
        // An import path of "." marks the root package. Nulling both values means no PACKAGE entry
        // is written and every child entry has null packageName and importPath.
        if (".".equals(p.importPath)) {
            packageName = null;
            importPath = null;
        }

        if (packageName!= null) {
            IndexedEntry entry = new IndexedEntry(
                    projectKey,
                    null,
                    importPath,
                    packageName,
                    null,
                    null,
                    null,
                    packageName,
                    null,
                    null,
                    filePathRelativeToHome,
                    packageScope);
            indexSingleEntry(entry, "PACKAGE");
        }

        // A package with no modules still keeps its PACKAGE entry written above.
        if (p.modules == null) {
            return;
        }
        for (PythonDocPortalService.Module m : p.modules) {
            IndexedEntry moduleEntry = new IndexedEntry(
                    projectKey,
                    null,
                    importPath,
                    packageName,
                    m.name,
                    null,
                    null,
                    m.name,
                    null,
                    m.docstring,
                    filePathRelativeToHome,
                    packageScope
                    );
            indexSingleEntry(moduleEntry, "MODULE");

            // Classes are indexed before module-level functions. Each class is followed by its own
            // methods, which carry the class name in className.
            if (m.classes != null) {
                for (PythonDocPortalService.Class c : m.classes) {
                    IndexedEntry classEntry = new IndexedEntry(
                            projectKey,
                            null,
                            importPath,
                            packageName,
                            m.name,
                            c.name,
                            null,
                            c.name,
                            c.params,
                            c.docstring,
                            filePathRelativeToHome,
                            packageScope
                    );
                    indexSingleEntry(classEntry, "CLASS");
                    // Index the functions of classes here
                    indexFunction(projectKey, importPath, packageName, m.name, c.name, filePathRelativeToHome, c.functions, packageScope);
                }
            }
            // Index the functions at the module level here
            indexFunction(projectKey, importPath, packageName, m.name, null, filePathRelativeToHome, m.functions, packageScope);
        }
    }

    /**
     * Writes one FUNCTION entry per function under the given package, module and optional class,
     * and does nothing for a null list.
     */
    private void indexFunction(String projectKey, String importPath, String packageName, String moduleName, String className, String filePathRelativeToHome, List<PythonDocPortalService.Function> functions, PackageScope packageScope) throws InterruptedException {
        if (functions == null) {
            return;
        }
        for (PythonDocPortalService.Function f : functions) {
            IndexedEntry funcEntry = new IndexedEntry(
                    projectKey,
                    null,
                    importPath,
                    packageName,
                    moduleName,
                    className,
                    f.name,
                    f.name,
                    f.params,
                    f.docstring,
                    filePathRelativeToHome,
                    packageScope);
            indexSingleEntry(funcEntry, "FUNCTION");
        }
    }

    /**
     * @param e an Entry (Class, Module, Function, Package)
     * @param nodeType used for faceted search, either MODULE / CLASS / FUNCTION / PACKAGE
     */
    public void indexSingleEntry(IndexedEntry e, String nodeType) throws InterruptedException {

        // Builds the arguments field from the parameters that have both a non-blank name and a
        // non-blank type. For example, (x, int), (y, blank type), (blank name, str) gives "x:
        // int". A null argument list leaves the field null, while a list with no typed parameters
        // gives an empty string.
        String params = null;
        if (e.arguments != null) {
            List<String> ss = new ArrayList<>();
            for (Param p : e.arguments) {
                if (StringUtils.isBlank(p.name)) continue;
                if (StringUtils.isNotBlank(p.type)) {
                    ss.add(p.name + ": " + p.type);
                }
            }
            params = String.join(", ", ss);
        }
        // The builder takes its field mapping from the doc portal analyzer for TYPE, which is the
        // same mapping the search service parses queries with.
        LuceneDocBuilder doc = LuceneDocBuilder.from(TYPE, pythonDocPortalMappingsAnalyzer);

        doc.addString(PROJECT_KEY_FIELD, e.projectKey);
        doc.addString(PACKAGE_NAME_FIELD, e.packageName);
        doc.addString(MODULE_NAME_FIELD, e.moduleName);
        doc.addString(CLASS_NAME_FIELD, e.className);
        doc.addString(FUNCTION_NAME_FIELD, e.functionName);
        doc.addString(NAME_FIELD, e.name);
        doc.addString(ARGUMENTS_FIELD, params);
        doc.addString(IMPORT_PATH_FIELD, e.importPath);
        doc.addString(DOCSTRING_FIELD, e.docstring);
        doc.addString(NODE_TYPE_FIELD, nodeType);
        // The toString form must equal the term queried in removePreviouslyIndexedPackage and in
        // the search service's GLOBAL filter, or those entries will never be deleted or granted.
        doc.addString(PACKAGE_SCOPE_FIELD, e.packageScope.toString());
        pythonDocPortalIndexManager.addDocument(doc);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.docportal.indexer");
}
