package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.InMemoryFS;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the Java-to-TypeScript and Java-to-Python translators: the roots to scan, where the
 * sources are read from and where the files are written.
 * A subclass overrides translate() or translateInto(): each of them runs the other by default.
 */
public abstract class Translator {
    protected final List<ClassScanner.RootMapping> rootMappings = new ArrayList<>();
    protected File inputDirectory;
    protected File outputDirectory;
    protected boolean shouldGenerateMetadata;

    protected Translator() {
    }

    protected Translator(File inputDirectory, File outputDirectory, boolean shouldGenerateMetadata) {
        this.inputDirectory = inputDirectory;
        this.outputDirectory = outputDirectory;
        this.shouldGenerateMetadata = shouldGenerateMetadata;
    }

    /**
     * Classes of directoryOrJarName (a path in the input directory), sources in sourceDirectory,
     * generated files under targetDirectory of the output directory (null: the output directory)
     */
    public void addRootMapping(String directoryOrJarName, String sourceDirectory, String targetDirectory) {
        rootMappings.add(new ClassScanner.RootMapping(new File(inputDirectory, directoryOrJarName), sourceDirectory, targetDirectory));
    }

    /**
     * Classes of a folder or jar, whose generated files go under the path of their sources
     */
    public void addRootMapping(File directoryOrJar, String sourcePath) {
        rootMappings.add(new ClassScanner.RootMapping(directoryOrJar, sourcePath, sourcePath));
    }

    public void translate() throws Exception {
        translateInto(outputDirectory, shouldGenerateMetadata);
    }

    public void translateInto(File outputDirectory, boolean shouldGenerateMetadata) throws Exception {
        this.outputDirectory = outputDirectory;
        this.shouldGenerateMetadata = shouldGenerateMetadata;
        translate();
    }

    /**
     * Makes the output directory hold exactly the generated files; unchanged files are not rewritten
     */
    protected static void syncChangesToDisk(InMemoryFS files, File outputDirectory) throws IOException {
        outputDirectory.mkdirs();
        FSUtils.newRecursiveSync().from(files).to(new NativeFS(outputDirectory))
                .overwriteMode(FSUtils.OverwriteMode.SKIP_UNLESS_HASH_CHANGED).run();
    }
}
