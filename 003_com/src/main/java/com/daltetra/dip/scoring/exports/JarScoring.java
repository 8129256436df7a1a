/*
 * Builds JAR archives for Java scoring in three modes. A library jar merges only the bundled
 * scoring and shaded libraries. A thin jar holds a generated scoring class plus the model's
 * resources. A fat jar is a thin jar with the libraries merged in. The generated class is a copy
 * of one template class chosen from the pipeline meta type, renamed with ASM to the requested name
 * and set as the manifest's main class. Model resources go under a "_ClassName/" folder next to
 * the class. One set of entry names is shared across every write, so a name already written is
 * skipped during merging.
 */
package com.daltetra.dip.scoring.exports;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SavedModelCodes;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.objectweb.asm.ClassReader;
import com.daltetra.dss.shadelib.org.objectweb.asm.ClassWriter;
import com.daltetra.dss.shadelib.org.objectweb.asm.commons.ClassRemapper;
import com.daltetra.dss.shadelib.org.objectweb.asm.commons.SimpleRemapper;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.generated.AbstractGeneratedModel;
import com.daltetra.scoring.generated.BPClassificationTemplate;
import com.daltetra.scoring.generated.ClusteringTemplate;
import com.daltetra.scoring.generated.MPClassificationTemplate;
import com.daltetra.scoring.generated.MultiTargetRegressionTemplate;
import com.daltetra.scoring.generated.NPClassificationTemplate;
import com.daltetra.scoring.generated.RegressionTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The mode is fixed at construction: with no model id, writeTo, makeFileName and getCompatibility
 * all take the library-jar branch.
 */
public class JarScoring implements ScoringExporter.ScoringWriter {
    public static final String CONTENT_TYPE = "application/java-archive";

    public JarScoring() {
        this.includeLibs = false;
        this.fullModelId = null;
        this.fullClassName = null;
    }

    /**
     * When fullModelId is non-null, fullClassName must match FULLY_QUALIFIED_CLASS_NAME or the
     * thin and fat builds fail; includeLibs selects the fat jar.
     */
    public JarScoring(boolean includeLibs, FullModelId fullModelId, String fullClassName) {
        this.includeLibs = includeLibs;
        this.fullModelId = fullModelId;
        this.fullClassName = fullClassName;
    }

    @Override
    public CompatibilityWithReason getCompatibility() throws IOException {
        // A library-only jar has no model, so it is reported compatible without any check.
        if (this.fullModelId == null) {
            return CompatibilityWithReason.ok();
        } else {
            return ScoringExporter.makeModelDetails(fullModelId).javaExportCompatibility;
        }
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    /**
     * Captures an optional package, made of dot-terminated segments that each start with a
     * lowercase letter, and a class name starting with an uppercase letter. "com.example.MyModel"
     * gives "com.example." and "MyModel". "MyModel" gives a null package, and "com.example.model"
     * does not match.
     */
    public static final Pattern FULLY_QUALIFIED_CLASS_NAME = Pattern.compile("^((?:[a-z]\\w*+\\.)++)?([A-Z]\\w*+)$");

    private final boolean includeLibs;
    private final FullModelId fullModelId;
    private final String fullClassName;

    /**
     * The name is a fixed prefix, then the slug of the head ML task name, then "-assembly" for a
     * fat jar, then ".jar".
     */
    public static String makeJarName(FullModelId fmi, boolean fat) throws IOException {
        return "daltetra-model-" + PathUtils.slugify(fmi.getHeadMLTask().name) + (fat ? "-assembly" : "") + ".jar";
    }

    /**
     * The whole string, product version included, is slugified before ".jar" is appended.
     */
    public static String makeLibJarName() {
        return PathUtils.slugify("daltetra-scoring-libs_" + ApplicationConfigurator.getDSSVersion().product_version) + ".jar";
    }

    @Override
    public void writeTo(OutputStream os) throws Exception {
        if (fullModelId == null) {
            makeLibJar(os);
        } else if (includeLibs) {
            makeFatJar(os);
        } else {
            makeThinJar(os);
        }
    }

    private void makeThinJar(OutputStream out) throws IOException, CodedException {
        // Closing the jar stream also closes the caller's output stream.
        JarOutputStream jar = (JarOutputStream) makeScoringJar(out).first;
        jar.flush();
        jar.close();
    }

    private void makeFatJar(OutputStream out) throws IOException, CodedException {
        Pair<JarOutputStream, Set<String>> pair = makeScoringJar(out);
        JarOutputStream jar = pair.first;
        // Seeding the set with the scoring jar's names means library entries with the same names,
        // including META-INF/MANIFEST.MF, are skipped, so the generated manifest with its main
        // class is kept.
        Set<String> entries = new HashSet<>(pair.second);
        mergeLibJars(jar, entries);
        jar.flush();
        jar.close();
    }

    private void makeLibJar(OutputStream out) throws IOException {
        // No manifest is given here, so any META-INF entries come from the merged jars; when
        // several share a name, the first merged one wins.
        JarOutputStream jar = new JarOutputStream(out);
        Set<String> entries = new HashSet<>();
        mergeLibJars(jar, entries);
        jar.flush();
        jar.close();
    }

    @Override
    public String makeFileName() throws IOException {
        return fullModelId == null ? makeLibJarName() : makeJarName(fullModelId, includeLibs);
    }

    private static void mergeLibJars(JarOutputStream jar, Set<String> entries) throws IOException {
        // Order matters: the scoring jar is merged first, so its entries win over duplicates in
        // the shaded assembly, which is limited to the two listed package prefixes.
        mergeJar(new File(ApplicationConfigurator.getInstallFolder(), "dist/daltetra-scoring.jar"), jar, entries);
        mergeJar(new File(ApplicationConfigurator.getInstallFolder(), "lib/shadelib/dss-shadelib-assembly.jar"), jar, entries,
            "com/daltetra/dss/shadelib/com/google/gson/", "com/daltetra/dss/shadelib/org/joda/time/");
    }

    /**
     * With no prefixes every entry is a candidate; otherwise only names starting with one of them
     * are. Names already in entries are skipped, since a zip stream rejects duplicate entry names.
     * The set is updated in place for later merges.
     */
    private static void mergeJar(File from, JarOutputStream into, Set<String> entries, String... allowedPrefixes) throws IOException {
        try (JarFile in = new JarFile(from)) {
            Enumeration<JarEntry> inEntries = in.entries();
            while (inEntries.hasMoreElements()) {
                JarEntry entry = inEntries.nextElement();
                if (allowedPrefixes.length > 0) {
                    boolean allowed = false;
                    for (String prefix : allowedPrefixes) {
                        if (entry.getName().startsWith(prefix)) {
                            allowed = true;
                            break;
                        }
                    }
                    if (!allowed) {
                        continue;
                    }
                }

                if (!entries.add(entry.getName())) {
                    continue;
                }

                // The copy constructor carries over the source entry's metadata, such as its time,
                // and the bytes are streamed unchanged.
                into.putNextEntry(new JarEntry(entry));
                IOUtils.copy(in.getInputStream(entry), into);
                into.flush();
                into.closeEntry();
            }
        }
    }

    /** Create a scoring-only JAR (without third-party libs) */
    private Pair<JarOutputStream, Set<String>> makeScoringJar(OutputStream out) throws IOException, CodedException {
        // Analysis prediction models need their pipeline meta filled in first, which the meta-file
        // check below relies on.
        boolean isAnalysisModel = fullModelId.type == FullModelId.Type.ANALYSIS;
        boolean isPrediction = fullModelId.getResolvedCoreParams().taskType == MLTask.MLTaskType.PREDICTION;

        if (isAnalysisModel && isPrediction) {
            //This is needed to generate json meta
            PredictionSMMgmtService.fillPipelineMeta(fullModelId);
        }

        // Without dss_pipeline_meta.json no template type can be read, so the model is rejected as
        // not Java-compatible.
        if (!fullModelId.getModelFile("dss_pipeline_meta.json").isFile()) {
            throw new CodedException(SavedModelCodes.ERR_ML_INCOMPATIBLE_MODEL_ENGINE, "Model meta file does not exist, model is probably not Java-compatible");
        }

        File resources = fullModelId.getModelFolder();

        // The class bytes are built before the jar stream exists, so a failure here writes no jar
        // bytes to out.
        byte[] scoringClass = makeScoringClass(fullClassName, resources);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, fullClassName);
        JarOutputStream jar = new JarOutputStream(out, manifest);

        // The JarOutputStream constructor has already written the manifest, so these names are
        // recorded to keep merged jars from adding a second one.
        Set<String> entries = new HashSet<>();
        entries.add("META-INF/");
        entries.add("META-INF/MANIFEST.MF");

        Pair<String, String> packageAndClass = splitPackageClass(fullClassName);
        String packageName = packageAndClass.first;
        String className = packageAndClass.second;

        String packagePath;
        if (packageName == null) {
            packagePath = "";
        } else {
            packagePath = packageName.replace('.', '/') + '/';
            // Writes one directory entry per package level: "com.example" becomes "com/example/",
            // giving "com/" and then "com/example/". Each entry takes the model folder's
            // modification time.
            int pos = packagePath.indexOf('/');
            while (pos != -1) {
                JarEntry packageEntry = new JarEntry(packagePath.substring(0, pos + 1));
                packageEntry.setTime(resources.lastModified());
                jar.putNextEntry(packageEntry);
                jar.flush();
                jar.closeEntry();
                entries.add(packageEntry.getName());
                pos = packagePath.indexOf('/', pos + 1);
            }
        }

        JarEntry clazz = new JarEntry(packagePath + className + ".class");
        clazz.setTime(resources.lastModified());
        jar.putNextEntry(clazz);
        jar.write(scoringClass);
        jar.flush();
        jar.closeEntry();
        entries.add(clazz.getName());

        // Resources sit beside the class, for example "com/example/_MyModel/" for
        // com.example.MyModel, or "_MyModel/" with no package.
        String resourcePrefix = packagePath + "_" + className + "/";
        JarEntry root = new JarEntry(resourcePrefix);
        root.setTime(resources.lastModified());
        jar.putNextEntry(root);
        jar.flush();
        jar.closeEntry();
        entries.add(resourcePrefix);

        // Resources are copied into a temporary folder, filtered into the jar, and the folder is
        // removed when this block closes.
        try (AutoDelete tmpResources = DSSTempUtils.getTempFolder("model-export", "model")) {
            ScoringExporter.copyResourcesFromFMI(tmpResources, fullModelId);

            putResourcesInJar(tmpResources, resourcePrefix, jar, entries);
        }

        // The jar stream is returned still open; callers add further entries if needed, then flush
        // and close it.
        return new Pair<>(jar, entries);
    }

    /**
     * All names are recorded in entries before writing. Directory paths get an entry with no
     * content, and file paths get their bytes copied.
     */
    private static void putResourcesInJar(File resources, String resourcePrefix, JarOutputStream jar, Set<String> entries) throws IOException {
        List<String> paths = prepareJarPaths(resources);
        paths.forEach(p -> entries.add(resourcePrefix + p));
        for (String path : paths) {
            File f = new File(resources, path);
            JarEntry entry = new JarEntry(resourcePrefix + path);
            entry.setTime(f.lastModified());
            jar.putNextEntry(entry);
            if (f.isFile()) {
                try (FileInputStream fis = new FileInputStream(f)) {
                    IOUtils.copy(fis, jar);
                }
            }
            jar.flush();
            jar.closeEntry();
        }
    }

    /**
     * The assert only runs with assertions enabled; a path that is not a directory yields an empty
     * list, because listFiles then returns null.
     */
    static List<String> prepareJarPaths(File root) {
        assert root.isDirectory();
        return prepareJarPaths(root, "");
    }

    /**
     * Walks the tree depth-first. Each directory is listed with a trailing slash before its
     * contents, even when it holds no allowed files. Only file names passing authorizedFileInJar
     * are kept, and the order follows listFiles.
     */
    private static List<String> prepareJarPaths(File dir, String prefix) {
        List<String> ret = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return ret;
        }
        for (File f : files) {
            String path = prefix + f.getName();

            if (f.isFile()) {
                if (authorizedFileInJar(f.getName())) {
                    ret.add(path);
                }
            } else if (f.isDirectory()) {
                path += "/";
                ret.add(path);
                ret.addAll(prepareJarPaths(f, path));
            }
        }
        return ret;
    }

    private static boolean authorizedFileInJar(String fileName) {
        // Only JSON files and the serialized pipeline models go into the jar
        return fileName.endsWith(".json") || fileName.equals("dss_pipeline_model.gz") || fileName.equals("dss_prediction_intervals_model.gz");
    }

    /**
     * @throws IllegalArgumentException when fullyQualifiedClassName is not a valid class name.
     */
    static Pair<String, String> splitPackageClass(String fullyQualifiedClassName) {
        // The captured package keeps its trailing dot, which is stripped below: "com.example."
        // becomes "com.example".
        Matcher matcher = FULLY_QUALIFIED_CLASS_NAME.matcher(fullyQualifiedClassName);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid fully-qualified class name: " + fullyQualifiedClassName);
        }
        String packageName = matcher.group(1);
        String className = matcher.group(2);
        if (packageName != null) {
            if (packageName.length() <= 1) {
                packageName = null;
            } else {
                packageName = packageName.substring(0, packageName.length() - 1);
            }
        }
        return new Pair<>(packageName, className);
    }

    static byte[] makeScoringClass(String fullClassName, File resources) throws IOException, CodedException {
        // The meta is read from the model folder; a null meta or a null type means no template
        // applies, so the model is rejected.
        Build.DssPipelineMeta meta = Build.pipelineMeta(resources.toURI().toURL());
        if (meta != null && meta.type != null) {
            Class<? extends AbstractGeneratedModel<?>> clazz;
            switch (meta.type) {
                case REGRESSION:
                    clazz = RegressionTemplate.class;
                    break;
                case MULTI_TARGET_REGRESSION:
                    clazz = MultiTargetRegressionTemplate.class;
                    break;
                case CLASSIFICATION_ONLY:
                    clazz = NPClassificationTemplate.class;
                    break;
                case BINARY_PROBABILISTIC:
                    clazz = BPClassificationTemplate.class;
                    break;
                case MULTICLASS_PROBABILISTIC:
                    clazz = MPClassificationTemplate.class;
                    break;
                case CLUSTERING:
                    clazz = ClusteringTemplate.class;
                    break;
                default:
                    throw new IllegalStateException("Unrecognized model type " + meta.type);
            }

            // The template is read by name from the classpath, and a ClassWriter built from the
            // reader with flags 0 does not recompute frames or maxima. Only the template's own
            // internal name is remapped to the requested one, so references to other classes stay
            // as they are.
            String oldClassName = clazz.getCanonicalName();
            ClassReader cr = new ClassReader(oldClassName);
            ClassWriter cw = new ClassWriter(cr, 0);
            // Copy the template class under the requested class name
            ClassRemapper rca = new ClassRemapper(cw, new SimpleRemapper(
                    oldClassName.replace('.', '/'), fullClassName.replace('.', '/')));
            cr.accept(rca, ClassReader.EXPAND_FRAMES);
            return cw.toByteArray();
        } else {
            throw new CodedException(SavedModelCodes.ERR_ML_INCOMPATIBLE_MODEL_ENGINE, "Model is not java-compatible, can't make Jar");
        }
    }
}
