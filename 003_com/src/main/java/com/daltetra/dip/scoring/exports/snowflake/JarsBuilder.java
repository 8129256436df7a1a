/*
 * Builds the jars a Snowflake Java function needs from a saved model. compileAndPackageJar first
 * exports the model's scoring code as a jar with a generated base class. It then writes a small
 * wrapper class, compiles it with the running JVM's javac and packages it into a second jar. The
 * wrapper extends a Snowflake base model that matches the prediction type and creates the base
 * class in a static block. The jar files and the class name are set only by that method, so
 * getFilesToUploadToSnowflake and getClassFullyQualifiedName must be called after it.
 */
package com.daltetra.dip.scoring.exports.snowflake;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.scoring.exports.JarScoring;
import com.daltetra.dip.scoring.exports.ScoringExporter;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.daltetra.scoring.builders.Build;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.jspecify.annotations.Nullable;

public class JarsBuilder {

    private final File workDir;
    private final FullModelId fmi;
    /**
     * Appended to both generated class names, so builds with different suffixes produce different
     * classes.
     */
    private final String modelSuffixIdentifier;

    /**
     * Stays null until compileAndPackageJar runs.
     */
    private File scoringJarFile;
    private File wrapperJarFile;
    private String finalClassName;

    public JarsBuilder(File workDir, FullModelId fmi, String modelSuffixIdentifier) {
        this.workDir = workDir;
        this.fmi = fmi;
        this.modelSuffixIdentifier = modelSuffixIdentifier;
    }

    public List<File> getFilesToUploadToSnowflake() throws IOException {
        // The scoring jar, the wrapper jar and the file from
        // DKUApp.getDaltetraApplicationStringF(). The caller uploads all three and lists them as
        // imports.
        return Lists.<File>newArrayList(
            scoringJarFile,
            wrapperJarFile,
            DKUApp.getDaltetraApplicationStringF());
    }

    public String getClassFullyQualifiedName() {
        // Matches the package written into the wrapper source.
        return "dsssnowflake."+finalClassName;
    }

    public void compileAndPackageJar(Build.DssPipelineMeta meta) throws Exception {
        // Builds with no threshold override.
        compileAndPackageJar(meta, null);
    }

    /**
     * The threshold is used only for binary probabilistic models. When it is null, string
     * concatenation writes the literal null into the generated constructor call.
     */
    public void compileAndPackageJar(Build.DssPipelineMeta meta, @Nullable Double forcedClassifierThreshold) throws Exception {

        /* Generate a scoring jar */
        String baseClassName = "BaseGeneratedModel" + modelSuffixIdentifier;
        finalClassName = "SnowflakeGeneratedModel" + modelSuffixIdentifier;

        // The name is fixed within workDir, so reusing a folder overwrites the earlier jar.
        scoringJarFile = new File(workDir, "snowflake-generated-base-model.jar");
        try (FileOutputStream fos = new FileOutputStream(scoringJarFile)) {
            // The exported base class goes into package dsssnowflake, where the wrapper source
            // refers to it.
            ScoringExporter exporter = new ScoringExporter(new JarScoring(true, fmi, "dsssnowflake."+baseClassName));
            exporter.exportToStream(fos);
        }

        /* Generate and compile our wrapper */

        String source = "package dsssnowflake;\n";

        // Each supported type picks the Snowflake base model that the wrapper extends. The static
        // block sets that model once, when the class loads.
        switch (meta.type) {
            case REGRESSION:
                source += "public class " + finalClassName + " extends com.daltetra.scoring.generated.snowflake.SnowflakeRegressionBaseModel {\n";
                /* Init the static model instance */
                source += "static { model = new dsssnowflake." + baseClassName + "(); } }\n";
                break;
            case MULTI_TARGET_REGRESSION:
                source += "public class " + finalClassName + " extends com.daltetra.scoring.generated.snowflake.SnowflakeMultiTargetRegressionBaseModel {\n";
                /* Init the static model instance */
                source += "static { model = new dsssnowflake." + baseClassName + "(); } }\n";
                break;
            case CLASSIFICATION_ONLY:
                // A classification model without probabilities stops the build here, before any
                // source file is written.
                throw new Error("unsupported classif only");
            case BINARY_PROBABILISTIC:
                source += "public class " + finalClassName + " extends com.daltetra.scoring.generated.snowflake.SnowflakeBinaryClassificationBaseModel {\n";
                source += "static { model = new dsssnowflake." + baseClassName + "(" + forcedClassifierThreshold + "); } }\n";
                break;
            case MULTICLASS_PROBABILISTIC:
                source += "public class " + finalClassName + " extends com.daltetra.scoring.generated.snowflake.SnowflakeMulticlassBaseModel {\n";
                source += "static { model = new dsssnowflake." + baseClassName + "(); } }\n";
                break;
            default:
                break;
        }

        // The directory mirrors the package. Without -d, javac writes the class file next to its
        // source, which is where the packaging step reads it.
        File sourceFile = new File(workDir, "dsssnowflake/" + finalClassName + ".java");
        DKUFileUtils.mkdirsParent(sourceFile);
        DKUFileUtils.writeFileUTF8(sourceFile, source);
        String javaHome = System.getProperty("java.home");
        // javac is taken from the running JVM's java.home; a runtime that has no javac fails here,
        // before compilation.
        File javaCompiler = new File(javaHome + "/bin/javac");
        if (!javaCompiler.exists()) {
            throw new IllegalArgumentException("No suitable java compiler found in JAVA_HOME: " + javaHome);
        }
        /* compile our wrapper */
        String jarName = "snowflake-generated-model-wrapper.jar";
        logger.info("Will use " + javaCompiler.getAbsolutePath() + " to compile " + jarName);
        // --release 17 matches RUNTIME_VERSION '17' in the created function. The classpath holds
        // the scoring jar and the installed scoring library, so both the generated base class and
        // the Snowflake base models resolve.
        ProcessBuilder pb = new ProcessBuilder(
            javaCompiler.getAbsolutePath(),
            "--release", "17",
            "-cp", scoringJarFile.getAbsolutePath() + ":" + DKUApp.getInstallFile(new String[]{"dist", "daltetra-scoring.jar"}),
            sourceFile.getPath());
        DKUtils.execAndLogThrows(pb);

        /* Package into a JAR */

        File classFile = new File(workDir, "dsssnowflake/" + finalClassName + ".class");
        wrapperJarFile = new File(workDir, jarName);
        // The wrapper jar holds only the compiled wrapper class; the base model stays in the
        // scoring jar, which is uploaded separately.
        try (FileOutputStream fos = new FileOutputStream(wrapperJarFile)) {
            Manifest manifest = new Manifest();
            // JarOutputStream writes the manifest first, so its version attribute is set before
            // the stream is opened.
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            try (JarOutputStream jar = new JarOutputStream(fos, manifest)) {
                // The entry path has to match the package path for the class to load as
                // dsssnowflake plus the class name.
                JarEntry clazzEntry = new JarEntry("dsssnowflake/" + finalClassName + ".class");
                jar.putNextEntry(clazzEntry);
                jar.write(Files.toByteArray(classFile));
                jar.flush();
                jar.closeEntry();
            }
        }

        logger.info("Jar compiled successfully to " + wrapperJarFile.getAbsolutePath());
    }

    private static final DKULogger logger = DKULogger.getLogger("dku");
}
