/*
 * Defines what a SQL translator relying on Snowflake UDFs must supply: files to upload, each with
 * a target directory, and function definitions naming their handler, signature and the set of
 * uploaded paths they import. ShakerSQLTranslator calls getUDFResources and getUDFs on such a
 * translator after each of its translate calls and collects both lists into its result. The static
 * helpers build the upload list from StandardResource values, while
 * SnowflakeFunctionDef.importStandardResources adds the import paths for the same values. Each
 * import is the target directory without its leading slash, followed by the file name.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.DKUApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface SnowflakeUDFProcessorTranslator extends ProcessorSQLTranslator {
	/**
	 * Pairs a local file with the directory it is uploaded to: "/jars" for every jar here, and an
	 * empty path for the root.
	 */
	class SnowflakeUDFResource {
		public final File file;
		public final String targetPath;

		public SnowflakeUDFResource(File file, String targetPath) {
			this.file = file;
			this.targetPath = targetPath;
		}
	}

	/**
	 * Holds the five strings as given. The constructor seeds imports with the two base entries,
	 * which match the two files from createStandardResourceList.
	 */
	class SnowflakeFunctionDef {
		public final String name;
		public final String inputDeclaration;
		public final String typesDeclaration;
		public final String outputType;
		public final String handler;
		/**
		 * Each import mirrors an uploaded resource. For example, "jars/daltetra-core.jar" matches
		 * dist/daltetra-core.jar placed under "/jars". Both switches must stay in sync.
		 */
		public final Set<String> imports;
		public SnowflakeFunctionDef(String name, String handler, String inputDeclaration, String typesDeclaration, String outputType) {
			this.name = name;
			this.handler = handler;
			this.inputDeclaration = inputDeclaration;
			this.typesDeclaration = typesDeclaration;
			this.outputType = outputType;

			imports = new HashSet<>();
			imports.add("jars/daltetra-prepare-core.jar");
			imports.add("daltetra-app-str.txt");
		}

		/**
		 * Each value adds its import paths, and SHADELIB adds three. Because imports is a HashSet,
		 * repeated values or repeated calls add nothing new, and iteration order is not the order
		 * of insertion.
		 */
		public void importStandardResources(StandardResource...standardResources) {
			for(StandardResource sr : standardResources) {
				switch (sr) {
					case DKU_CORE_JAR:
						imports.add("jars/daltetra-core.jar");
						break;
					case COMMONS_LANG_JAR:
						imports.add("jars/commons-lang-2.6.jar");
						break;
					case COMMONS_NET_JAR:
						imports.add("jars/commons-net-3.10.0.jar");
						break;
					case ORGJSON_JAR:
						imports.add("jars/json-20231013.jar");
						break;
					case GUAVA_JAR:
						imports.add("jars/guava-32.1.3-jre.jar");
						break;
					case LOG4J_JAR:
						imports.add("jars/reload4j-1.2.22.jar");
						break;
					case SHADELIB:
						imports.add("jars/dss-shadelib-assembly.jar");
						imports.add("jars/dss-shadelib-aws-sdk2.jar");
						imports.add("jars/dss-shadelib-azure.jar");
						break;
				}
			}
		}
	}

	/**
	 * By default only the two base files are uploaded. An implementation whose definitions import
	 * further standard resources needs to add those files too, for example with
	 * addStandardResources, or those imports have no uploaded file.
	 */
	default List<SnowflakeUDFResource> getUDFResources() throws IOException {
		return createStandardResourceList();
	}

	/**
	 * Function definitions for this translator, gathered by ShakerSQLTranslator alongside
	 * getUDFResources.
	 */
	List<SnowflakeFunctionDef> getUDFs();

	static enum StandardResource {
		SHADELIB, DKU_CORE_JAR, GUAVA_JAR, COMMONS_LANG_JAR, COMMONS_NET_JAR, LOG4J_JAR, ORGJSON_JAR
	}

	/**
	 * Returns a new mutable list on each call, so a caller can append to it with
	 * addStandardResources.
	 */
	public static List<SnowflakeUDFResource> createStandardResourceList() throws IOException {
		List<SnowflakeUDFResource> l = new ArrayList<>();
		l.add(new SnowflakeUDFResource(DKUApp.getInstallFile("dist/daltetra-prepare-core.jar"), "/jars"));
		// An empty target path puts this file at the root, matching the bare "daltetra-app-str.txt"
		// import.
		l.add(new SnowflakeUDFResource(DKUApp.getDaltetraApplicationStringF(), ""));
		return l;
	}

	/**
	 * Appends to the caller's list in place. Unlike the import set, a List keeps duplicates, so
	 * passing a value twice uploads the same file twice. SHADELIB adds three entries and every
	 * other value adds one, all under "/jars".
	 */
	public static void addStandardResources(List<SnowflakeUDFResource> list, StandardResource... standardResources) {
		for(StandardResource sr : standardResources) {
			switch (sr) {
				case DKU_CORE_JAR:
					list.add(new SnowflakeUDFResource(DKUApp.getInstallFile("dist/daltetra-core.jar"), "/jars"));
					break;
				case COMMONS_LANG_JAR:
					list.add(new SnowflakeUDFResource(DKUApp.getInstallFile("lib/ivy/common-run/commons-lang-2.6.jar"), "/jars"));
					break;
				case COMMONS_NET_JAR:
					list.add(new SnowflakeUDFResource(DKUApp.getInstallFile("lib/ivy/common-run/commons-net-3.10.0.jar"), "/jars"));
					break;
				case ORGJSON_JAR:
					list.add(new SnowflakeUDFResource(DKUApp.getInstallFile("lib/ivy/common-run/json-20231013.jar"), "/jars"));
					break;
				case GUAVA_JAR:
					list.add(new SnowflakeUDFResource(DKUApp.getInstallFile("lib/ivy/common-run/guava-32.1.3-jre.jar"), "/jars"));
					break;
				case LOG4J_JAR:
					list.add(new SnowflakeUDFResource(DKUApp.getInstallFile("lib/ivy/common-run/reload4j-1.2.22.jar"), "/jars"));
					break;
				case SHADELIB:
					list.add(new SnowflakeUDFResource(DKUApp.getInstallFile("lib/shadelib/dss-shadelib-assembly.jar"), "/jars"));
					list.add(new SnowflakeUDFResource(DKUApp.getInstallFile("lib/shadelib/dss-shadelib-aws-sdk2.jar"), "/jars"));
					list.add(new SnowflakeUDFResource(DKUApp.getInstallFile("lib/shadelib/dss-shadelib-azure.jar"), "/jars"));
					break;
			}
		}
	}
}
