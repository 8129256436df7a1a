/*
 * Shared base for command-line plugin tools. It takes the format class name from a positional
 * argument and the classpath and JSON settings from the options that fillOptions registers.
 * getFormat then builds an isolated class loader from those paths and loads the format class
 * through it, while init sets up log4j.
 */
package com.daltetra.dip.plugin.tools;

import com.daltetra.dip.plugin.CustomFormat;
import com.daltetra.dip.util.IsolatedClassLoaderBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URL;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.Loader;

public abstract class RunBase {

    private final String formatClass;
    private final String libPath;
    private final String jarFilePath;
    private final String classesDir;
    protected final JsonObject config;
    protected final JsonObject pluginConfig;

    /**
     * formatClassPos selects which positional argument holds the format class name. Options that
     * are absent come through as null.
     */
    RunBase(CommandLine cmdLine, int formatClassPos) {
        this(cmdLine.getArgs()[formatClassPos], cmdLine.getOptionValue("classes-dir"), cmdLine.getOptionValue("jar-file"), cmdLine.getOptionValue("lib"), cmdLine.getOptionValue("config"),
                cmdLine.getOptionValue("pluginConfig"));
    }

    /**
     * With assertions enabled, exactly one of classesDir and jarFilePath must be non-blank. A
     * blank or null config string leaves config or pluginConfig null, so subclasses must check
     * before use, and malformed JSON makes Gson throw here.
     */
    RunBase(String formatClass, String classesDir, String jarFilePath, String libPath, String config, String pluginConfig) {
        assert StringUtils.isNotBlank(classesDir) || StringUtils.isNotBlank(jarFilePath);
        assert StringUtils.isBlank(classesDir) || StringUtils.isBlank(jarFilePath);
        this.formatClass = formatClass;
        this.classesDir = classesDir;
        this.jarFilePath = jarFilePath;
        this.libPath = libPath;
        this.config = StringUtils.isBlank(config) ? null : new Gson().fromJson(config, JsonObject.class);
        this.pluginConfig = StringUtils.isBlank(pluginConfig) ? null : new Gson().fromJson(pluginConfig, JsonObject.class);
    }

    /**
     * Each call builds a fresh class loader from the library jars found recursively under libPath
     * plus the plugin jar or classes directory, then loads formatClass through it.
     */
    CustomFormat getFormat() throws Exception {
        IsolatedClassLoaderBuilder classLoaderBuilder = new IsolatedClassLoaderBuilder();
        if (StringUtils.isNotBlank(libPath)) {
            classLoaderBuilder.withJarsInRecursiveDir(libPath);
        }
        if (StringUtils.isNotBlank(jarFilePath)) {
            classLoaderBuilder.withJarFile(jarFilePath);
        }
        if (classesDir != null) {
            classLoaderBuilder.withJarsInDir(classesDir);
        }
        ClassLoader classLoader = classLoaderBuilder.build();
        return new PluginClazzLoader(classLoader).loadClazz(formatClass);
    }

    /**
     * Uses log4j.properties from the classpath if present; otherwise it falls back to a basic
     * console setup.
     */
    static void init() {
        URL u = Loader.getResource("log4j.properties");
        if ( u == null ){
            System.err.println("Logging resource not found ...");
            BasicConfigurator.configure();
        } else {
            PropertyConfigurator.configure(Loader.getResource("log4j.properties"));
        }
    }

    public static void fillOptions(Options opts) {
        opts.addOption(Option.builder("lib").longOpt("lib").hasArg().build());
        opts.addOption(Option.builder("jarFile").longOpt("jar-file").hasArg().build());
        opts.addOption(Option.builder("classesDir").longOpt("classes-dir").hasArg().build());
        opts.addOption(Option.builder("config").longOpt("config").hasArg().build());
        opts.addOption(Option.builder("pluginConfig").longOpt("plugin-config").hasArg().build());
    }
}
