/*
 * Builds a child-first class loader from plugin code locations. The builder methods add to three
 * path lists: roots searched at any depth for jar files, directories used directly as classpath
 * entries, and single files. Paths are checked only when getFiles runs; missing ones are logged
 * and skipped. getClassLoader turns the remaining files into URLs for a loader that searches its
 * own classpath before its parent for both classes and resources.
 */
package com.daltetra.dip.plugin.tools;

import com.google.common.collect.Lists;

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

import org.apache.log4j.Logger;

public class PluginCodeLoader {
    private static Logger logger = Logger.getLogger("dku.plugin.classloader");
    /**
     * Each directory here becomes one classpath entry and is not searched for jars.
     */
    private List<String> directories;
    private List<String> files;
    /**
     * Roots whose jar files are collected at any depth.
     */
    private List<String> recursiveDirectories;

    public PluginCodeLoader() {
        directories = Lists.newArrayList();
        files = Lists.newArrayList();
        recursiveDirectories = Lists.newArrayList();
    }

    public PluginCodeLoader withJarsInRecursiveDir(String path) {
        this.recursiveDirectories.add(path);
        return this;
    }

    public PluginCodeLoader withJarsInRecursiveDirs(String... paths) {
        this.recursiveDirectories.addAll(Lists.newArrayList(paths));
        return this;
    }

    public PluginCodeLoader withDir(String path) {
        this.directories.add(path);
        return this;
    }

    public PluginCodeLoader withDirs(String... paths) {
        this.directories.addAll(Lists.newArrayList(paths));
        return this;
    }

    public PluginCodeLoader withFile(String path) {
        this.files.add(path);
        return this;
    }

    public PluginCodeLoader withFiles(String... paths) {
        this.files.addAll(Lists.newArrayList(paths));
        return this;
    }

    public List<File> getFiles() throws IOException {
        List<File> deps = Lists.newArrayList();
        for (String directory : this.recursiveDirectories) {
            File directoryFile = new File(directory);
            if (directoryFile.exists()) {
                // An empty option set means symbolic links are not followed, and Integer.MAX_VALUE
                // removes the depth limit. If the root is a regular file, the walk visits just
                // that file, so a root that is itself a jar is still added.
                Files.walkFileTree(directoryFile.toPath(), new HashSet(), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        // The match is a case-sensitive name suffix, so a file named "lib.JAR" is
                        // skipped.
                        if (file.toString().endsWith(".jar")) {
                            deps.add(file.toFile());
                        }

                        return FileVisitResult.CONTINUE;
                    }
                });
            } else {
                logger.warn("Path " + directory + " doesn't exist");
            }
        }

        // Result order is jars from recursive roots, then directories, then files, and this
        // becomes the loader's URL search order.
        for (String filePath : this.directories) {
            File file = new File(filePath);
            if (file.exists() && file.isDirectory()) {
                deps.add(file);
            } else {
                logger.warn("Path " + filePath + " doesn't exist or is not a directory");
            }
        }
        for (String filePath : this.files) {
            File file = new File(filePath);
            // Only existence is checked, so a directory passed as a file is also accepted.
            if (file.exists()) {
                deps.add(file);
            } else {
                logger.warn("Path " + filePath + " doesn't exist");
            }
        }
        return deps;
    }

    public URLClassLoader getClassLoader() throws IOException {
        List<URL> urls = Lists.newArrayList();
        for (File file : getFiles()) {
            try {
                // For an existing directory, toURI adds a trailing slash, which URLClassLoader
                // needs in order to treat the URL as a directory rather than a jar.
                urls.add(file.toURI().toURL());
            } catch (MalformedURLException e) {
                logger.warn("Path " + file.getAbsolutePath() + " could not be transformed into URL", e);
            }
        }

        // The parent is the loader that loaded this class, and it is used only when the plugin
        // URLs lack a class or resource.
        return new ChildFirstClassLoader(urls.toArray(new URL[0]), this.getClass().getClassLoader());
    }

    private static class ChildFirstClassLoader extends URLClassLoader {
        public ChildFirstClassLoader(URL[] classpath, ClassLoader parent) {
            super(classpath, parent);
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    c = super.loadClass(name, resolve);
                }
            }

            if (resolve) {
                resolveClass(c);
            }

            return c;
        }

        @Override
        public URL getResource(String name) {
            // Resources use the same child-first order as classes.
            URL url = findResource(name);
            if (url == null) {
                // not found in this loader, try delegating to parent
                url = super.getResource(name);
            }
            return url;
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            // This loader's matches come first and the parent's follow. A jar visible to both
            // loaders yields duplicate URLs.
            List<URL> urls = new ArrayList<URL>();

            Enumeration<URL> rUrls = findResources(name);
            if (rUrls != null) {
                urls.addAll(Collections.list(rUrls));
            }
            if (getParent() != null) {
                Enumeration<URL> rUrls2 = getParent().getResources(name);
                if (rUrls2 != null) {
                    urls.addAll(Collections.list(rUrls2));
                }
            }
            return Collections.enumeration(urls);
        }
    }
}
