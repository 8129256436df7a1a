/*
 * Drives the Java-to-TypeScript translation. It scans the configured root mappings for classes
 * annotated with UIModel, then maps those classes and the types reachable from them into
 * TypeScript types. It renders them into .ts files held in memory, with an index file, and passes
 * the result to syncChangesToDisk. Foreign mappings loaded from an earlier run's metadata file let
 * already translated types be reused instead of regenerated. Custom mappings override the
 * TypeScript type for chosen classes. Call addForeignMapping and addCustomMapping before
 * translateInto, because the type mapper is given both collections when it is built there.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.InMemoryFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TSTranslator extends Translator {
	private final List<TSMappedType.ForeignMapping> foreignMappings = new ArrayList<>();
	private final HashMap<Class<?>, String> customMappings = new HashMap<>();

	public TSTranslator() {
	}

	public TSTranslator(File installDir, File outputDirectory, boolean shouldGenerateMetadata) {
		super(installDir, outputDirectory, shouldGenerateMetadata);
	}

	@Override
	public void translateInto(File outputDirectory, boolean shouldGenerateMetadata) throws Exception {
		Stopwatch sw = Stopwatch.createStarted();

		// This loop and the next one only log the configuration; the actual scanning happens after
		// them.
		for (ClassScanner.RootMapping rootMapping : rootMappings) {
			System.out.println("[+] Root mapping");
			System.out.println("[+]   - Scan from: " + rootMapping.directoryOrJarName);
			File outDir;
			// A root mapping's target directory is resolved relative to the overall output
			// directory; without one, its output goes straight into that directory.
			if (rootMapping.targetDirectory != null) {
				outDir = new File(outputDirectory, rootMapping.targetDirectory.toString());
			} else {
				outDir = outputDirectory;
			}
			System.out.println("[+]   - Output in: " + outDir);
		}

		for (TSMappedType.ForeignMapping foreignMapping : foreignMappings) {
			System.out.println("[+] Re-use already translated types");
			System.out.println("[+]   - From directory: " + foreignMapping.sourceDirectory);
			System.out.println("[+]   - TS import path: " + foreignMapping.importPathPrefix);
		}

		System.out.println("[+] Output directory: " + outputDirectory.getAbsolutePath());

		ClassScanner classScanner = new ClassScanner(UIModel.class, rootMappings);
		List<Class<?>> entryPoints = classScanner.scanEntryPoints();

		TSTypeMapper typeMapper = new TSTypeMapper(classScanner, foreignMappings, customMappings);
		// The mapping must be complete before generation starts, since file generation and
		// metadata both read the full list of mapped types.
		List<TSMappedType> exploredTypes = exploreFromEntryPoints(typeMapper, entryPoints);
		InMemoryFS files = generateFiles(exploredTypes, shouldGenerateMetadata);
		syncChangesToDisk(files, outputDirectory);

		System.out.println("[+] Done! Total time: " + DKUtils.getElapsed(sw));
	}

	private static class MetadataFile {
		/**
		 * Mirrors the JSON metadata layout, a single mappings array, so the same class serves for
		 * reading foreign metadata and writing this run's metadata.
		 */
		List<TSMappedType.PersistedTypeMeta> mappings = new ArrayList();
	}

	public void addForeignMapping(File sourceDirectory, String importPathPrefix) throws IOException {
		File metadataFile = new File(sourceDirectory, "j3ts-generated-metadata.json");
		MetadataFile parsed = (MetadataFile) JSON.parseFile(metadataFile, MetadataFile.class);

		TSMappedType.ForeignMapping foreignMapping = new TSMappedType.ForeignMapping();
		foreignMapping.sourceDirectory = sourceDirectory;
		foreignMapping.javaToTs = new HashMap();
		// Entries are keyed by Java type; if two entries share a javaType, the later one in the
		// file replaces the earlier.
		for (TSMappedType.PersistedTypeMeta meta : parsed.mappings) {
			foreignMapping.javaToTs.put(meta.javaType, meta);
		}
		foreignMapping.importPathPrefix = new File(importPathPrefix);
		foreignMappings.add(foreignMapping);
	}

	/**
	 * Calling this again for the same class replaces the earlier custom type.
	 */
	public void addCustomMapping(Class<?> clazz, String customType) {
		customMappings.put(clazz, customType);
	}

	private MetadataFile generateMetadata(List<TSMappedType> mappedTypes) {
		MetadataFile metadata = new MetadataFile();
		for (TSMappedType mt : mappedTypes) {
			// Uses the same filter as generateFiles, so the metadata describes exactly the types
			// written locally and never re-exports foreign ones.
			if (mt.tsDefinitionFileNoExt != null && mt.foreignMapping == null) {
				metadata.mappings.add(mt.getPersistedTypeMeta());
			}
		}
		// Sorting by Java type makes the metadata output stable from run to run.
		metadata.mappings.sort(Comparator.comparing(o -> o.javaType));
		return metadata;
	}

	/**
	 * Generate TypeScript source code files, returned in an in-memory filesystem.
	 */
	private InMemoryFS generateFiles(List<TSMappedType> mappedTypes, boolean shouldGenerateMetadata) throws IOException {
		Stopwatch sw = Stopwatch.createStarted();
		// Use a TreeMap so files are written in the same order
		Map<RelFile, TSFileEmitter> files = new TreeMap<>();

		// Initialize the index
		TSFileEmitter indexFileEmitter = new TSFileEmitter(new RelFile("index"));
		// The index emitter is registered before any type, so it is always emitted and can collect
		// exports while the types are processed.
		files.put(indexFileEmitter.tsDefinitionFileNameNoExt, indexFileEmitter);

		for (TSMappedType mt : mappedTypes) {
			if (mt.tsDefinitionFileNoExt != null && mt.foreignMapping == null) {
				TSFileEmitter emitter = files.get(mt.tsDefinitionFileNoExt);
				// Several mapped types can share one definition file; the first creates the
				// emitter and the rest append to it.
				if (emitter == null) {
					emitter = new TSFileEmitter(new RelFile(mt.tsDefinitionFileNoExt));
					files.put(mt.tsDefinitionFileNoExt, emitter);
				}
				emitter.writeTypeDefinition(mt);
				// Only types flagged for the index are re-exported from it.
				if (mt.addToIndex) {
					indexFileEmitter.addExport(mt);
				}
			}
		}

		InMemoryFS tmpFs = new InMemoryFS();
		for (TSFileEmitter emitter : files.values()) {
			// Note: we extensively rely on the order of iteration here. Make sure to use a
			// sorted map
			tmpFs.writeStringUTF8(emitter.tsDefinitionFileNameNoExt + ".ts", emitter.generateCode());
		}
		if (shouldGenerateMetadata) {
			System.out.println("[+] Generate metadata");
			tmpFs.writeObjectUnsafeNoMkdir("j3ts-generated-metadata.json", generateMetadata(mappedTypes));
		} else {
			System.out.println("[+] Skip metadata generation");
		}

		// The byte count is divided by 1024 with integer division, so 1500 bytes reports as 1kB.
		long totalSizeOnDisk = FSUtils.calculateSize(tmpFs, RelFile.root()) / 1024;
		System.out.println("[+] Generate TS files: " + DKUtils.getElapsed(sw) + " (" + totalSizeOnDisk + "kB)");
		return tmpFs;
	}

	/**
	 * Scans all given entry points, recursively following all fields at each steps
	 */
	private static List<TSMappedType> exploreFromEntryPoints(TSTypeMapper typeMapper,
															 List<Class<?>> entryPoints) throws Exception {
		Stopwatch sw = Stopwatch.createStarted();
		for (Class<?> clazz : entryPoints) {
			// The mapper keeps state across calls, so types reached from earlier entry points are
			// shared, and getAllMappedTypes returns everything reached from all of them.
			typeMapper.mapTypeAndGenerateUnion(clazz);
		}
		List<TSMappedType> mappedTypes = typeMapper.getAllMappedTypes();
		System.out.println("[+] Translate types: " + DKUtils.getElapsed(sw) + " (" + mappedTypes.size() + " types)");
		return mappedTypes;
	}


}
