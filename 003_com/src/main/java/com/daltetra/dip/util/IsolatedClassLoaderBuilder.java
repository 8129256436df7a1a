package com.daltetra.dip.util;

import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builder for creating an isolated classloader that looks up classes in its own classpath before its parent
 */
public class IsolatedClassLoaderBuilder {

    private final List<File> directories = new ArrayList<>();
    private final List<File> files = new ArrayList<>();
    private final List<File> recursiveDirectories = new ArrayList<>();
    private final List<String> fallThroughPackages = new ArrayList<>();
    private final List<String> nonFallThroughPackages = new ArrayList<>();

    /**
     * Add the name of packages that should never be isolated but always loaded by the parent class loader.
     * Caution must be taken with this feature as, by delegating class loading to the parent, it doesn't guarantee that the class loaded will be the one we expect.
     * It is particularly useful for packages "belonging" to the java API. For example javax.*, java.* (see {@link ClassLoader#loadClass(String)}).
     * Note that subpackages of the parents which are not in the to-be-isolated class loader will effectively be defined by the parent class loader.
     * 
     * @param packages the packages that should be loaded from the parent class loader directly
     * @return the builder
     */
    public IsolatedClassLoaderBuilder withFallThroughPackages(List<String> packages) {
        // Entries are validated one by one, so entries before a rejected one stay added.
        Preconditions.checkNotNull(packages, "packages name cannot be null");
        for (String packageName : packages) {
            Preconditions.checkNotNull(packageName, "Package name cannot be null");
            Preconditions.checkArgument(StringUtils.isNotBlank(packageName), "Package name cannot be empty or blank");
            // Appending a dot ensure that TestClasssomething wouldn't match the packages "TestClass"
            String packageNameWithDot = packageName.endsWith(".") ? packageName : packageName + ".";
            fallThroughPackages.add(packageNameWithDot);
        }
        return this;
    }

    /**
     * Packages that stay isolated even though they are inside a fall-through package, for example
     * "org.foo.impl" with fall-through "org.foo".
     *
     * @param packages the packages that should be loaded by the isolated class loader first
     * @return the builder
     */
    public IsolatedClassLoaderBuilder withNonFallThroughPackages(List<String> packages) {
        Preconditions.checkNotNull(packages, "packages name cannot be null");
        for (String packageName : packages) {
            Preconditions.checkNotNull(packageName, "Package name cannot be null");
            Preconditions.checkArgument(StringUtils.isNotBlank(packageName), "Package name cannot be empty or blank");
            nonFallThroughPackages.add(packageName.endsWith(".") ? packageName : packageName + ".");
        }
        return this;
    }

    /**
     * Add an entire dir, recursively.
     * Calling this method is equivalent to call multiple time {@link #withJarFile(File)}
     * 
     * @param directory the directory in which all .jar should be recursively added
     * @return the builder
     */
    public IsolatedClassLoaderBuilder withJarsInRecursiveDir(File directory) {
        Preconditions.checkNotNull(directory);
        recursiveDirectories.add(directory);
        return this;
    }

    public IsolatedClassLoaderBuilder withJarsInRecursiveDir(String path) {
        return withJarsInRecursiveDir(new File(path));
    }

    /**
     * Add a directory itself as a classpath entry
     * 
     * @param directory the directory to be added to the classpath
     * @return the builder
     */
    public IsolatedClassLoaderBuilder withJarsInDir(File directory) {
        Preconditions.checkNotNull(directory);
        directories.add(directory);
        return this;
    }

    public IsolatedClassLoaderBuilder withJarsInDir(String path) {
        return withJarsInDir(new File(path));
    }

    /**
     * Add a single archive file to be used as classpath
     * 
     * @param file the archive to be added
     * @return the builder
     */
    public IsolatedClassLoaderBuilder withJarFile(File file) {
        Preconditions.checkNotNull(file);
        files.add(file);
        return this;
    }

    public IsolatedClassLoaderBuilder withJarFile(String path) {
        return withJarFile(new File(path));
    }

    /**
     * Create the class loader if no path is missing or part of it if some path could not be found. 
     * 
     * @return the isolated class loader
     * @throws IOException if an error occurred while getting the files
     */
    public URLClassLoader build() throws IOException {
        final List<URL> urls = new ArrayList<>();
        // A path that cannot become a URL is logged and skipped, so the loader can end up with
        // fewer entries than requested.
        for (File file : getFiles()) {
            try {
                urls.add(file.toURI().toURL());
            } catch (MalformedURLException e) {
                logger.warn("Path " + file.getAbsolutePath() + " could not be transformed into URL", e);
            }
        }
        // The parent is the loader that loaded this builder. The fall-through list is passed
        // without copying, so later withFallThroughPackages calls on this builder also change an
        // already built loader.
        return new IsolatedClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader(), fallThroughPackages, nonFallThroughPackages);
    }

    /**
     * Order matters: URLClassLoader searches its URLs in list order, so on a duplicate class name,
     * jars from recursive directories win over plain directories, which win over single files.
     * Missing paths are logged and skipped, never thrown.
     */
    private List<File> getFiles() throws IOException {
        final List<File> deps = new ArrayList<>();
        for (File directoryFile : recursiveDirectories) {
            if (directoryFile.exists()) {
                // An empty option set means symbolic links are not followed. Depth is unlimited.
                // The order of jars within one tree depends on the file system. Only names ending
                // in lowercase ".jar" are kept. If the path is a file rather than a directory,
                // that file alone is visited.
                Files.walkFileTree(directoryFile.toPath(), new HashSet<>(), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        if (file.toString().endsWith(".jar")) {
                            deps.add(file.toFile());
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            } else {
                logger.warn("Path " + directoryFile.getPath() + " doesn't exist");
            }

        }
        for (File directory : directories) {
            if (directory.exists() && directory.isDirectory()) {
                // The directory itself becomes one classpath root. Jars inside it are not
                // expanded.
                deps.add(directory);
            } else {
                logger.warn("Path " + directory.getPath() + " doesn't exist or is not a directory");
            }

        }
        for (File file : files) {
            if (file.exists()) {
                deps.add(file);
            } else {
                logger.warn("Path " + file.getPath() + " doesn't exist");
            }
        }
        return deps;
    }

    private static class IsolatedClassLoader extends URLClassLoader {

        private final List<String> fallThroughPackages;
        private final List<String> nonFallThroughPackages;

        public IsolatedClassLoader(URL[] classpath, ClassLoader parent, List<String> fallThroughPackages, List<String> nonFallThroughPackages) {
            super(classpath, parent);
            this.fallThroughPackages = fallThroughPackages;
            this.nonFallThroughPackages = nonFallThroughPackages;
        }

        /**
         * Child-first lookup. Fall-through names go through normal parent-first delegation. Every
         * other name is searched in this loader's URLs first. Only ClassNotFoundException falls
         * back to the parent. Other errors, such as LinkageError, propagate.
         */
        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> c = findLoadedClass(name);
            if (c == null) {

                if (isPartOfFallThroughPackage(name)) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Loading class " + name + " directly via parent classloader as it part of a fall-through package");
                    }
                    // Fall through the hierarchy package as requested
                    c = super.loadClass(name, resolve);
                } else {
                    // Isolate the package
                    try {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Loading class " + name);
                        }
                        c = findClass(name);
                        if (logger.isTraceEnabled()) {
                            logger.trace("Class " + name + " loaded from classloader");
                        }
                    } catch (ClassNotFoundException e) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Class " + name + " not found in classloader, loading it from parent classloader");
                        }
                        c = super.loadClass(name, resolve);
                    }
                }
            }

            if (resolve) {
                resolveClass(c);
            }
            return c;
        }

        @Override
        public URL getResource(String name) {
            // Resources are always looked up in this loader first, even for fall-through packages.
            URL url = findResource(name);
            if (url == null) {
                url = super.getResource(name);
            }
            return url;
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            // This loader's URLs come before the parent's, the reverse of the default order.
            // Duplicates are not removed.
            final List<URL> urls = new ArrayList<>(toList(findResources(name)));
            ClassLoader parent = getParent();
            if (parent != null) {
                urls.addAll(toList(parent.getResources(name)));
            }
            return Collections.enumeration(urls);
        }

        private boolean isPartOfFallThroughPackage(String name) {
            // This is a plain prefix match, and subpackages match too. Each stored prefix ends
            // with a dot, so "com.foo" matches "com.foo.bar.Baz" but not "com.foobar.Baz". Names in a
            // non-fall-through package stay isolated.
            return fallThroughPackages.stream().anyMatch(name::startsWith) && nonFallThroughPackages.stream().noneMatch(name::startsWith);
        }

        private static List<URL> toList(Enumeration<URL> items) {
            // A null enumeration is treated as empty.
            return items != null ? Collections.list(items) : Collections.emptyList();
        }

    }

    /**
     * This logger is a dedicated class loader logger so as to be able to independently trigger TRACE messages of class loaders
     */
    private static final Logger logger = Logger.getLogger("dku.utils.classloader");

}
