/*
 * Builds and maintains a Lucene index of generated Python documentation from backend events. A
 * "docportal-documentation-generated" event carries a list of project/scope pairs, and each pair
 * becomes one document per package, module, class and function, tagged with its node type and
 * package scope. `indexPackages` either wipes the whole index or deletes each pair's earlier
 * documents before re-adding them. Project deletion removes that project's PROJECT-scope
 * documents. Flush requests commit the writer and refresh the searcher, and the searcher refresh
 * thread is started once, on the first generated event.
 */
package com.daltetra.dip.server.services.catalog.docportal;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.docportal.PythonDocPortalService;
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
    public static final Set<String> FACETS = new HashSet<>();

    /**
     * Document type name shared with the search service, which uses it to fetch this index's
     * analyzer, mappings and JSON payloads.
     */
    public static final String TYPE = IndexableType.DOC_PORTAL.index();

    /**
     * Field names written by `indexSingleEntry`; `removePreviouslyIndexedPackage` and the search
     * service query these same names, so renaming one breaks deletes and searches that use it.
     */
    public static final String PACKAGE_SCOPE_FIELD = "packageScope";
    public static final String PROJECT_KEY_FIELD = "projectKey";
    public static final String DOCSTRING_FIELD = "docstring";
    public static final String NODE_TYPE_FIELD = "nodeType";
    public static final String IMPORT_PATH_FIELD = "importPath";
    public static final String ARGUMENTS_FIELD = "arguments";
    public static final String NAME_FIELD = "name";
    public static final String FUNCTION_NAME_FIELD = "functionName";
    public static final String CLASS_NAME_FIELD = "className";
    public static final String MODULE_NAME_FIELD = "moduleName";
    public static final String PACKAGE_NAME_FIELD = "packageName";

    @Autowired
    private PythonDocPortalService docPortalService;

    @Autowired
    @Qualifier("pythonDocPortalMappingsAnalyzer")
    private LuceneMappingsAnalyzer pythonDocPortalMappingsAnalyzer;

    @Autowired
    @Qualifier("pythonDocPortalIndexManager")
    private LuceneIndexManager pythonDocPortalIndexManager;

    public PythonDocPortalIndexingQueueHandler() {
        super("doc-portal");
    }

    /**
     * One searchable node of the documentation tree. Members that do not apply to the node's level
     * stay null; for example, a module entry has no class or function name.
     */
    public static class IndexedEntry {
        public String projectKey;
        public String authorized_members;

        public String packageName;
        public String moduleName;
        public String className;
        public String functionName;
        public String name;

        public List<PythonDocPortalService.Param> arguments;
        public String importPath;
        public String docstring;
        public PythonDocPortalService.PackageScope packageScope;

        public IndexedEntry(String projectKey,
                            String authorized_members,
                            String importPath,
                            String packageName, String moduleName,
                            String className, String functionName, String name,
                            List<PythonDocPortalService.Param> arguments,
                            String docstring,
                            String path,
                            PythonDocPortalService.PackageScope scope) {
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
            this.packageScope = scope;
        }
    }

    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        // The event name selects the cast, so each name must always arrive with the matching event
        // subclass or the cast throws. Unknown names are ignored.
        switch(event.getName()) {
            case "docportal-documentation-generated": {
                PythonDocPortalService.DocPortalDocumentationGeneratedEvent documentationGeneratedEvent = (PythonDocPortalService.DocPortalDocumentationGeneratedEvent) event;
                indexPackages(documentationGeneratedEvent.clearAllPreviousDocuments,
                        documentationGeneratedEvent.packagesToIndex);
                // `initialized` is inherited state. It makes the refresh thread start only on the
                // first generated event and never again.
                if (!initialized) {
                    pythonDocPortalIndexManager.startRefreshThread();
                }
                initialized = true;
                break;
            } case "docportal-documentation-project-deleted": {
                // Only PROJECT-scope documents of the deleted project are removed; documents
                // indexed under another scope with the same key stay.
                PythonDocPortalService.DocPortalDocumentationProjectDeletedEvent projectDeletedEvent = (PythonDocPortalService.DocPortalDocumentationProjectDeletedEvent) event;
                removePreviouslyIndexedPackage(projectDeletedEvent.projectKey, PythonDocPortalService.PackageScope.PROJECT);
                break;
            } case "flush-requested":
                pythonDocPortalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
                break;
            default:
        }
    }

    private void indexPackages(boolean clearAllPreviousDocuments, List<PythonDocPortalService.DocPortalPackagesToIndex> packagesToIndex) throws InterruptedException, IOException {
        // On a full rebuild the index is emptied once up front, so the per-package delete below is
        // skipped and an explicit commit is done at the end. Otherwise no commit happens here; a
        // later "flush-requested" event commits the changes.
        if (clearAllPreviousDocuments) {
            logger.debug("clearing documentation portal index");
            pythonDocPortalIndexManager.clearIndex();
        }
        logger.debugV("Will index %d packages", packagesToIndex.size());
        for (PythonDocPortalService.DocPortalPackagesToIndex packageToIndex : packagesToIndex) {
            // A failure in one package is logged and the loop moves on, so the remaining packages
            // are still indexed.
            try {
                if (!clearAllPreviousDocuments) {
                    removePreviouslyIndexedPackage(packageToIndex.projectKey(), packageToIndex.packageScope());
                }
                indexPackage(packageToIndex);
            } catch (Exception e) {
                logger.error("Could not index python package", e);
            }
        }

        if (clearAllPreviousDocuments) {
            logger.debug("Complete reindexing done");
            pythonDocPortalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        }
    }

    /**
     * Deletes by exact term match on the scope and, when given, the project key. A null key widens
     * the delete to every document of that scope across all projects. For example, (null, GLOBAL)
     * clears all GLOBAL documentation. FILTER clauses only restrict the match and add no score.
     */
    public void removePreviouslyIndexedPackage(String projectKey,
                                               PythonDocPortalService.PackageScope scope) throws IOException, InterruptedException {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        if(projectKey != null){
            booleanQueryBuilder.add(new TermQuery(new Term(PROJECT_KEY_FIELD, projectKey)), BooleanClause.Occur.FILTER);
        }
        booleanQueryBuilder.add(new TermQuery(new Term(PACKAGE_SCOPE_FIELD, scope.toString())), BooleanClause.Occur.FILTER);
        BooleanQuery booleanQuery = booleanQueryBuilder.build();
        pythonDocPortalIndexManager.deleteDocuments(booleanQuery);
    }

    /**
     * Indexes every listed package, then the root, which is fetched with a null package name and
     * holds the top-level modules, classes and functions.
     */
    private void indexPackage(PythonDocPortalService.DocPortalPackagesToIndex packagesToIndex) throws IOException, InterruptedException {
        // Cuts the base folder and the following separator off the absolute output path. For
        // example, base "/data/home" and output "/data/home/docs/p" give "docs/p". The output path
        // must lie under the base folder for this to yield a relative path; the result is only
        // used in log messages.
        String filePathRelativeToHome = docPortalService.getOutputPath(packagesToIndex.projectKey(), packagesToIndex.packageScope().toString()).getAbsolutePath().substring(DKUApp.getBaseFolder().length()+1);
        logger.info("Start indexing for: " + filePathRelativeToHome);

        var packages = docPortalService.listPackages(packagesToIndex.projectKey(), packagesToIndex.packageScope().toString());
        for (String p : packages) {
            PythonDocPortalService.Package docPackage = docPortalService.getProjectPythonDoc(packagesToIndex.projectKey(), p, packagesToIndex.packageScope().toString());
            indexPackage(docPackage, packagesToIndex.projectKey(), packagesToIndex.packageScope(), filePathRelativeToHome);
        }
        PythonDocPortalService.Package root = docPortalService.getProjectPythonDoc(packagesToIndex.projectKey(), null, packagesToIndex.packageScope().toString());
        indexPackage(root, packagesToIndex.projectKey(), packagesToIndex.packageScope(), filePathRelativeToHome);
        logger.info("Done indexing for: " + filePathRelativeToHome);
    }

    private void indexPackage(PythonDocPortalService.Package p,
                              String projectKey,
                              PythonDocPortalService.PackageScope scope,
                              String filePathRelativeToHome) throws InterruptedException {
        // A null package means nothing was documented for this project and scope. Only a debug
        // line is logged.
        if (p == null) {
            if (projectKey != null) {
                logger.debugV("Not indexing %s (%s) because package is empty for packageScope %s", projectKey, filePathRelativeToHome, scope);
            } else {
                logger.debugV("Not indexing %s because package is empty for packageScope %s", filePathRelativeToHome, scope);
            }

            return;
        }
        // A package whose documentation failed is skipped entirely, including its modules, classes
        // and functions.
        if (p.documentationError != null) {
            logger.infoV("Not indexing %s from %s because of documentation error for packageScope %s", p.name, projectKey, scope);
            return;
        }

        String packageName = p.name;
        String importPath = p.importPath;
        if (".".equals(p.importPath)) {
            // A "." import path means there is no enclosing package: its content is indexed without package name or import path
            packageName = null;
            importPath = null;
        }
        // Only named packages get a PACKAGE entry, so the root contributes no entry of its own,
        // only its children.
        if (packageName != null) {
            IndexedEntry entry = new IndexedEntry(projectKey, null,
                    importPath, packageName,
                    null, null, null,
                    packageName,
                    null,
                    null,
                    filePathRelativeToHome,
                    scope);
            indexSingleEntry(entry, "PACKAGE");
        }

        // The tree is walked top-down, and each level passes its names to the next. Package-level
        // functions get null module and class names; methods get the enclosing class name.
        indexModules(projectKey, importPath, packageName, p.modules, filePathRelativeToHome, scope);
        indexClasses(projectKey, importPath, packageName, null, p.classes, filePathRelativeToHome, scope);
        indexFunctions(projectKey, importPath, packageName, null, null, filePathRelativeToHome, p.functions, scope);
    }

    private void indexModules(String projectKey,
                               String importPath,
                               String packageName,
                               List<PythonDocPortalService.Module> modules,
                               String filePathRelativeToHome,
                               PythonDocPortalService.PackageScope scope) throws InterruptedException {
        if (modules == null) {return;}
        for (PythonDocPortalService.Module m : modules) {
            // The module name doubles as `name`, which the search service boosts most.
            IndexedEntry moduleEntry = new IndexedEntry(
                    projectKey, null,
                    importPath,
                    packageName, m.name,
                    null, null,
                    m.name,
                    null,
                    m.docstring,
                    filePathRelativeToHome,
                    scope);
            indexSingleEntry(moduleEntry, "MODULE");
            indexClasses(projectKey, importPath, packageName, m.name, m.classes, filePathRelativeToHome, scope);
            indexFunctions(projectKey, importPath, packageName, m.name, null, filePathRelativeToHome, m.functions, scope);
        }
    }

    private void indexClasses(String projectKey,
                              String importPath,
                              String packageName,
                              String moduleName,
                              List<PythonDocPortalService.Class> classes,
                              String filePathRelativeToHome,
                              PythonDocPortalService.PackageScope scope) throws InterruptedException {
        if (classes == null) {return;}
        for (PythonDocPortalService.Class c : classes) {
            // Class constructor parameters are indexed as the class's arguments.
            IndexedEntry classEntry = new IndexedEntry(
                    projectKey, null,
                    importPath,
                    packageName, moduleName,
                    c.name, null, c.name,
                    c.params,
                    c.docstring,
                    filePathRelativeToHome,
                    scope);
            indexSingleEntry(classEntry, "CLASS");
            // Methods are indexed as FUNCTION entries that carry the class name, so they can be
            // told apart from module-level functions.
            indexFunctions(projectKey, importPath, packageName, moduleName, c.name, filePathRelativeToHome, c.functions, scope);
        }
    }

    private void indexFunctions(String projectKey,
                                String importPath,
                                String packageName,
                                String moduleName,
                                String className,
                                String filePathRelativeToHome,
                                List<PythonDocPortalService.Function> functions,
                                PythonDocPortalService.PackageScope scope) throws InterruptedException {
        if (functions == null) {return;}
        for (PythonDocPortalService.Function f : functions) {
            IndexedEntry funcEntry = new IndexedEntry(
                    projectKey, null,
                    importPath,
                    packageName, moduleName, className,
                    f.name, f.name,
                    f.params,
                    f.docstring,
                    filePathRelativeToHome,
                    scope);
            indexSingleEntry(funcEntry, "FUNCTION");
        }
    }

    /**
     * Writes one Lucene document through the index manager; it is not committed here.
     * `e.packageScope` must be non-null because `toString()` is called on it.
     */
    public void indexSingleEntry(IndexedEntry e, String nodeType) throws InterruptedException {
        String params = null;
        // Only parameters with both a non-blank name and a non-blank type are kept. For example,
        // (x, int), (y, blank), (z, str) gives "x: int, z: str". A non-null but empty or fully
        // filtered list gives "", while a null list leaves `params` null.
        if( e.arguments != null){
            List<String> ss = new ArrayList<>();
            for(PythonDocPortalService.Param param : e.arguments){
                if(StringUtils.isNotBlank(param.name) && StringUtils.isNotBlank(param.type)){
                    ss.add(param.name + ": " + param.type);
                }
            }
            params = String.join(", ", ss);
        }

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
        doc.addString(PACKAGE_SCOPE_FIELD, e.packageScope.toString());

        pythonDocPortalIndexManager.addDocument(doc);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.docportal.indexer");
}
