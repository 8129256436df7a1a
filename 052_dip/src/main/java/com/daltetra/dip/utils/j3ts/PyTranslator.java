/*
 * Generates Python source files from Java model classes. translate logs where each root mapping is
 * scanned from and written to, and finds classes carrying PyModel as entry points. It maps those
 * entry points through one shared PyTypeMapper and renders the results into an in-memory
 * filesystem. That filesystem is synced to the output directory only after everything has been
 * generated. Generation groups the mapped types by definition file into one .py each, then adds
 * optional metadata JSON and a list of the Java sources involved.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.InMemoryFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.j2py.annotations.PyModel;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Translates Java classes into Python classes
 */
public class PyTranslator extends Translator {
    public PyTranslator(File installDir, File outputDirectory, boolean shouldGenerateMetadata) {
        super(installDir, outputDirectory, shouldGenerateMetadata);
    }

    @Override
    public void translate() throws Exception {
        Stopwatch sw = Stopwatch.createStarted();
        // Step 1: scan all model classes
        for (ClassScanner.RootMapping rootMapping : rootMappings) {
            System.out.println("[+] Root mapping");
            System.out.println("[+]   - Scan from: " + rootMapping.directoryOrJarName);
            File outDir;
            // With no target directory the mapping writes straight into outputDirectory; outDir
            // here is only printed.
            if (rootMapping.targetDirectory != null) {
                outDir = new File(outputDirectory, rootMapping.targetDirectory.toString());
            } else {
                outDir = outputDirectory;
            }
            System.out.println("[+]   - Output in: " + outDir);
        }
        System.out.println("[+] Output directory: " + outputDirectory.getAbsolutePath());

        ClassScanner classScanner = new ClassScanner(PyModel.class, rootMappings, inputDirectory);
        List<Class<?>> entryPoints = classScanner.scanEntryPoints();
        // Step 2: translate types
        PyTypeMapper typeMapper = new PyTypeMapper(classScanner);
        // The mapped types come from the mapper's accumulated state after all entry points are
        // mapped, not from the entry point list itself.
        List<PyMappedType> exploredTypes = exploreFromEntryPoints(typeMapper, entryPoints);
        // Step 3: generate code
        InMemoryFS files = generateFiles(exploredTypes, classScanner, shouldGenerateMetadata);
        // Any exception before this point stops translate before the sync, so disk is written only
        // once the in-memory files are complete.
        syncChangesToDisk(files, outputDirectory);
        System.out.println("[+] Done! Total time: " + DKUtils.getElapsed(sw));
    }

    protected static List<PyMappedType> exploreFromEntryPoints(PyTypeMapper typeMapper, List<Class<?>> entryPoints) throws Exception {
        Stopwatch sw = Stopwatch.createStarted();
        for (Class<?> clazz : entryPoints) {
            // The mapper keeps state across these calls, which is why one instance serves every
            // entry point.
            typeMapper.mapTypeAndGenerateUnion(clazz);
        }
        List<PyMappedType> mappedTypes = typeMapper.getAllMappedTypes();
        System.out.println("[+] Translate types: " + DKUtils.getElapsed(sw) + " (" + mappedTypes.size() + " types)");
        return mappedTypes;
    }

    private MetadataFile generateMetadata(List<PyMappedType> mappedTypes) {
        MetadataFile metadata = new MetadataFile();
        for (PyMappedType mt : mappedTypes) {
            // Types with no definition file produce no Python file, so they also get no metadata
            // entry.
            if (mt.definitionFileNoExt == null) {
                continue;
            }
            metadata.mappings.add(mt.getPersistedTypeMeta());
        }
        // Sorting by javaType keeps the metadata order independent of the order in which types
        // were mapped.
        metadata.mappings.sort(Comparator.comparing(o -> o.javaType));
        return metadata;
    }

    private InMemoryFS generateFiles(List<PyMappedType> mappedTypes, ClassScanner classScanner, boolean shouldGenerateMetadata) throws IOException {
        Stopwatch sw = Stopwatch.createStarted();
        // One emitter per output file, keyed by its path
        Map<RelFile, PyFileEmitter> files = new TreeMap<>();


        // A TreeSet drops duplicates when several types share a source file and keeps the list
        // sorted.
        Set<RelFile> currentSourcePaths = new TreeSet<>();
        // we add j3ts tool itself in the list of files that generate things
        currentSourcePaths.add(classScanner.getSourceFileForClassIfExists(this.getClass()).getParent());

        for (PyMappedType mt : mappedTypes) {
            RelFile sourceFile = classScanner.getSourceFileForClassIfExists(mt.javaType);
            // Types whose source file cannot be found are left out, which is why the list is only
            // best effort.
            if (sourceFile != null) {
                currentSourcePaths.add(sourceFile);
            }

            if (mt.definitionFileNoExt == null) {
                continue;
            }
            // Types sharing a definition file reuse one emitter, receiving their definitions in
            // mappedTypes order.
            PyFileEmitter fileEmitter = files.get(mt.definitionFileNoExt);
            if (fileEmitter == null) {
                fileEmitter = new PyFileEmitter(new RelFile(mt.definitionFileNoExt));
                files.put(mt.definitionFileNoExt, fileEmitter);
            }
            fileEmitter.writeTypeDefinition(mt);
        }
        // Phase 3: Now, generate all Python code
        InMemoryFS tmpFs = new InMemoryFS();
        for (PyFileEmitter fileEmitter : files.values()) {
            tmpFs.writeStringUTF8(fileEmitter.definitionFileNameNoExt + ".py", fileEmitter.generateCode());
        }
        // Phase 4: generate metadata file
        if (shouldGenerateMetadata) {
            System.out.println("[+] Generate metadata");
            tmpFs.writeObject("j2py-generated-metadata.json", generateMetadata(mappedTypes));
        } else {
            System.out.println("[+] Skip metadata generation");
        }

        System.out.println("[+] Generate best effort list of Java sources (" + currentSourcePaths.size() + " files)");
        // Paths are joined one per line, in the set's sorted order.
        tmpFs.writeStringUTF8("java-source-paths.txt", currentSourcePaths.stream().map(RelFile::getFullPath).collect(Collectors.joining("\n")));

        // Integer division truncates, so 2047 bytes reports as 1 kB and anything under 1024 bytes
        // as 0.
        long totalSizeOnDisk = FSUtils.calculateSize(tmpFs, RelFile.root()) / 1024;
        System.out.println("[+] Generate PY files: " + DKUtils.getElapsed(sw) + " (" + totalSizeOnDisk + "kB)");
        return tmpFs;
    }


    /**
     * Holds the sorted mappings passed to writeObject for the metadata JSON.
     */
    private static class MetadataFile {
        List<PyMappedType.PersistedTypeMeta> mappings = new ArrayList<>();
    }
}
