package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.RelFile;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Lists the classes of the root folders and jars without loading them: the ones that carry the
 * entry point annotation, and the subclasses of each class.
 */
public class ClassScanner {
    public static class RootMapping {
        public final File directoryOrJarName;
        /** Where the sources of the root's classes stand, relative to the input directory (may be null) */
        public final String sourceDirectory;
        /** Where the files generated from the root's classes go, relative to the output directory (null: at its top) */
        public final String targetDirectory;

        public RootMapping(File directoryOrJarName, String sourceDirectory, String targetDirectory) {
            this.directoryOrJarName = directoryOrJarName;
            this.sourceDirectory = sourceDirectory;
            this.targetDirectory = targetDirectory;
        }
    }

    private final Class<? extends Annotation> entryPointAnnotation;
    private final List<RootMapping> rootMappings;
    private final File inputDirectory;
    private final SimpleMetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory();
    /** Class name to the first root that holds it */
    private final Map<String, RootMapping> classToRoot = new HashMap<>();
    private final Map<String, TreeSet<String>> directSubclasses = new HashMap<>();
    private final TreeSet<String> entryPointNames = new TreeSet<>();
    private ClassLoader classLoader;

    public ClassScanner(Class<? extends Annotation> entryPointAnnotation, List<RootMapping> rootMappings) {
        this(entryPointAnnotation, rootMappings, null);
    }

    public ClassScanner(Class<? extends Annotation> entryPointAnnotation, List<RootMapping> rootMappings, File inputDirectory) {
        this.entryPointAnnotation = entryPointAnnotation;
        this.rootMappings = rootMappings;
        this.inputDirectory = inputDirectory;
    }

    /**
     * Scans every root, and returns the classes that carry the annotation, sorted by name
     */
    public List<Class<?>> scanEntryPoints() throws IOException {
        List<URL> urls = new ArrayList<>();
        for (RootMapping rootMapping : rootMappings) {
            File root = rootMapping.directoryOrJarName;
            if (root.isDirectory()) {
                try (Stream<Path> paths = Files.walk(root.toPath())) {
                    for (Path p : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
                        scanClassFile(rootMapping, Files.readAllBytes(p));
                    }
                }
            } else if (root.isFile()) {
                try (JarFile jar = new JarFile(root)) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (entry.getName().endsWith(".class")) {
                            try (InputStream is = jar.getInputStream(entry)) {
                                scanClassFile(rootMapping, is.readAllBytes());
                            }
                        }
                    }
                }
            } else {
                System.out.println("[!] Not found, skipped: " + root);
                continue;
            }
            urls.add(root.toURI().toURL());
        }
        // Classes that are also on the classpath are the same Class objects as the tool's own
        classLoader = new URLClassLoader(urls.toArray(new URL[0]), Thread.currentThread().getContextClassLoader());

        List<Class<?>> entryPoints = new ArrayList<>();
        for (String name : entryPointNames) {
            Class<?> clazz = load(name);
            if (clazz != null) entryPoints.add(clazz);
        }
        System.out.println("[+] Scanned " + classToRoot.size() + " classes, " + entryPoints.size() + " with @" + entryPointAnnotation.getSimpleName());
        return entryPoints;
    }

    private void scanClassFile(RootMapping rootMapping, byte[] bytes) throws IOException {
        MetadataReader reader;
        try {
            reader = metadataReaderFactory.getMetadataReader(new ByteArrayResource(bytes));
        } catch (IOException | RuntimeException e) {
            return; // module-info and the like
        }
        String className = reader.getClassMetadata().getClassName();
        if (classToRoot.putIfAbsent(className, rootMapping) != null) {
            return;
        }
        String superClassName = reader.getClassMetadata().getSuperClassName();
        if (superClassName != null) {
            directSubclasses.computeIfAbsent(superClassName, k -> new TreeSet<>()).add(className);
        }
        for (String interfaceName : reader.getClassMetadata().getInterfaceNames()) {
            directSubclasses.computeIfAbsent(interfaceName, k -> new TreeSet<>()).add(className);
        }
        if (reader.getAnnotationMetadata().hasAnnotation(entryPointAnnotation.getName())) {
            entryPointNames.add(className);
        }
    }

    private Class<?> load(String name) {
        try {
            return Class.forName(name, false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            System.out.println("[!] Cannot load " + name + ": " + e);
            return null;
        }
    }

    /** Whether the class is one of the scanned roots' */
    public boolean isScanned(Class<?> clazz) {
        return classToRoot.containsKey(clazz.getName());
    }

    /** The classes of the roots that directly extend or implement the given one */
    public List<Class<?>> getDirectSubclasses(Class<?> clazz) {
        List<Class<?>> out = new ArrayList<>();
        for (String name : directSubclasses.getOrDefault(clazz.getName(), new TreeSet<>())) {
            Class<?> subclass = load(name);
            if (subclass != null) out.add(subclass);
        }
        return out;
    }

    public boolean hasSubclasses(Class<?> clazz) {
        return directSubclasses.containsKey(clazz.getName());
    }

    /**
     * Where the files generated from the class go, without extension: the target directory of its
     * root, its package, and its top-level class (nested classes share the file of their top-level
     * class). Null for a class of no root.
     */
    public RelFile getDefinitionFileNoExt(Class<?> clazz) {
        Class<?> topLevel = getTopLevelClass(clazz);
        RootMapping rootMapping = classToRoot.get(topLevel.getName());
        if (rootMapping == null) {
            return null;
        }
        RelFile file = RelFile.fromPath(topLevel.getName().replace('.', '/'));
        return rootMapping.targetDirectory == null ? file : RelFile.fromPath(rootMapping.targetDirectory).append(file);
    }

    /**
     * The Java source file of the class, relative to the input directory, or null when there is none
     */
    public RelFile getSourceFileForClassIfExists(Type type) {
        Class<?> topLevel = getTopLevelClass((Class<?>) type);
        RootMapping rootMapping = classToRoot.get(topLevel.getName());
        if (rootMapping == null || rootMapping.sourceDirectory == null || inputDirectory == null) {
            return null;
        }
        RelFile file = RelFile.fromPath(rootMapping.sourceDirectory).append(RelFile.fromPath(topLevel.getName().replace('.', '/') + ".java"));
        return new File(inputDirectory, file.getFullPath()).isFile() ? file : null;
    }

    private static Class<?> getTopLevelClass(Class<?> clazz) {
        while (clazz.getEnclosingClass() != null) {
            clazz = clazz.getEnclosingClass();
        }
        return clazz;
    }
}
