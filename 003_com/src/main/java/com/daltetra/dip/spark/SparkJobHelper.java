/*
 * Builds Spark job descriptions for subclasses, which supply the Spark version through
 * getSparkVersionFromSettings and the concrete job through newSparkJob. makeJob is the shared
 * path: it sets the app name and fixed conf entries, applies port-range settings, appends the
 * caller's conf, then adds every file from getJarsList and the arguments. The jar list is gathered
 * from install folders, plugins, connection settings and environment variables, and is
 * de-duplicated by file name so the first occurrence wins. The static composeConf methods merge
 * cluster, override and job-specific settings and expand variables in their values. Other static
 * helpers map Spark versions to Scala versions and read Hadoop user names by reflection.
 */
package com.daltetra.dip.spark;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.logging.LimitedLogFactory;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract base parameterized by the job type it fills. Instances carry the project, auth context
 * and cluster settings given to the constructor, and subclasses decide how the four-argument
 * getJarsList assembles jars.
 */
public abstract class SparkJobHelper<T extends SparkJob> {

  private static final DKULogger logger = DKULogger.getLogger("dku.spark.helper");

  /**
   * Read once at class load from the DKU_SPARK_VERSION environment variable. When that is blank
   * the value is "1.X", which getScalaVersion rejects and which isSparkAtLeast treats as older
   * than any 3.x check; the field is not final, so it can be reassigned at runtime.
   */
  public static String SPARK_VERSION = StringUtils.defaultIfBlank(System.getenv("DKU_SPARK_VERSION"), "1.X");

  public static final String JARS_VERSION = "2.0";

  /**
   * Spark major.minor lines for which a spark-snowflake_<version> ivy folder is picked directly;
   * any other 3.x or 4.x line falls back to the matching LATEST_VERSION constant in getJarsList.
   */
  private static final HashSet<String> VERSIONS_3 = Sets.newHashSet("3.0", "3.1", "3.2", "3.3", "3.4", "3.5");
  private static final HashSet<String> VERSIONS_4 = Sets.newHashSet("4.0", "4.1");
  private static final String LATEST_VERSION_3 = "3.5";
  private static final String LATEST_VERSION_4 = "4.1";
  /**
   * Takes a leading digit, a dot and the following digits up to a word boundary: "3.4.1" gives
   * "3.4" and "4.0.0-preview" gives "4.0". A string that does not start this way does not match,
   * which leaves the caller's "3.0" default in place.
   */
  private static final Pattern MAJOR_MINOR_PATTERN = Pattern.compile("^([0-9]\\.[0-9]+)\\b.*$");

  /**
   * Subfolders of lib/ivy in the install folder whose jars getJarsList scans, in this order,
   * before any other source.
   */
  public static final List<String> IVY_RUN_CONFS = ImmutableList.of("backend-run", "common-run");
  /**
   * File names under the install dist folder that are appended to every jar list; they are added
   * as paths without checking that the files exist.
   */
  public static final List<String> JARS_TO_SEND_TO_SPARK = ImmutableList.of(
      "daltetra-core.jar",
      "daltetra-app-platform.jar",
      "daltetra-dss-core.jar",
      "daltetra-prepare-core.jar",
      "daltetra-dip.jar",
      "daltetra-scoring.jar",
      "daltetra-hproxy-client.jar",
      "daltetra-spark-gcp-credentials-provider.jar",
      "daltetra-spark-iceberg-tls-configurer.jar",
      "daltetra-spark-azure-credentials-provider.jar",
      "daltetra-spark-authentication-filter.jar",
      "daltetra-spark3-aws-credentials-provider.jar"
      );

  // Ivy jars that are not sent to Spark (unless listed in INCLUDED_IVY_JARS)
  public static final List<Pattern> EXCLUDED_IVY_JARS = ImmutableList.of(
          Pattern.compile("aspectj.*"),
          Pattern.compile("aopalliance.*"),
          Pattern.compile("metrics-graphite.*"),
          Pattern.compile("metrics-healthchecks.*"),
          Pattern.compile("google(?!-cloud-core).*"),
          Pattern.compile("guice.*"),
          Pattern.compile("gax.*"),
          Pattern.compile("grpc.*"),
          Pattern.compile("httpc.*"),
          Pattern.compile("javax\\.inject.*"),
          Pattern.compile("netty-.*")
          );

  /**
   * Substrings that rescue a jar from EXCLUDED_IVY_JARS: "netty-resolver-dns-x.jar" matches
   * netty-.* but contains this entry, so shouldExclude returns false for it.
   */
  public static final List<String> INCLUDED_IVY_JARS = ImmutableList.of(
          "netty-resolver-dns"
          );

  /**
   * Constructor values kept for subclasses; getJarsList also reads sparkSettings for the extra
   * spark-submit jars.
   */
  protected final String projectKey;
  protected final AuthCtx authCtx;
  protected final SparkSettings sparkSettings;
  protected final HadoopSettings hadoopSettings;

  /** Returns true if the hadoop version string indicates it is CDP 7.3.1 SP3+ */
  private static boolean isCdp731Sp3OrAbove() {
          // Reads DKU_HADOOP_VERSION_STRING on each call. A blank or missing value yields false,
          // so such setups keep the spring jars from ivy.
          String hadoopVersion = System.getenv("DKU_HADOOP_VERSION_STRING");
          if (StringUtils.isBlank(hadoopVersion)) {
                  return false;
          }
          // find() searches anywhere in the string, ignoring case. A value containing
          // "cdh7.3.1.p700" gives groups 7, 3, 1 and 700, which equal CDP_SPRING_THRESHOLD and so
          // return true; "cdh7.1.9.p1000" stops at 1 < 3 and returns false.
          Matcher matcher = CDP_VERSION_PATTERN.matcher(hadoopVersion);
          if (!matcher.find()) {
                  return false;
          }
          // Parsing can still fail on digit runs too large for an int; that case and any other
          // exception are logged and reported as false.
          try {
                  int major = Integer.parseInt(matcher.group(1));
                  int minor = Integer.parseInt(matcher.group(2));
                  int patch = Integer.parseInt(matcher.group(3));
                  int extra = Integer.parseInt(matcher.group(4));
                  return compareVersions(new int[] { major, minor, patch, extra }, CDP_SPRING_THRESHOLD) >= 0;
          } catch (Exception e) {
                  logger.warn("Unable to find if hadoop is a CDP 7.3.1 SP3+", e);
                  return false;
          }
  }

  /**
   * Compares element by element up to the shorter array's length and returns the sign of the first
   * difference. Arrays equal on that prefix compare as 0, so {7,3,1} against a four-element
   * threshold counts as equal.
   */
  private static int compareVersions(int[] candidate, int[] threshold) {
          for (int i = 0; i < threshold.length && i < candidate.length; i++) {
                  if (candidate[i] != threshold[i]) {
                          return Integer.compare(candidate[i], threshold[i]);
                  }
          }
          return 0;
  }

  /**
   * Finds Cloudera's spring jars in the version used by spark, or in another
   * version if not found
   */
  private static List<File> findClouderaSpringJars() {
          // Returns an empty list, never null, when DKU_SPARK_HOME is blank, the spring version
          // cannot be read or the jars folder is missing; getJarsList then adds nothing.
          String sparkHome = System.getenv("DKU_SPARK_HOME");
          if (StringUtils.isBlank(sparkHome)) {
                  return ImmutableList.of();
          }
          // The version comes from Spark's own spring-core jar, e.g. spring-core-5.3.9.jar gives
          // "5.3.9", so the replacements match what Spark ships.
          String version = findSparkSpringVersion(sparkHome);
          if (StringUtils.isBlank(version)) {
                  logger.warn("Cannot detect Spark's spring version; skipping Cloudera spring overrides.");
                  return ImmutableList.of();
          }
          // sparkHome has the form /.../parcels/SOMETHING/lib/spark or /.../parcels/SOMETHING/lib/spark/
          // if we go 2 folders up, we get /.../parcels/SOMETHING and then the jar folder
          File clouderaJars = new File(new File(sparkHome).getParentFile().getParentFile(), "jars");
          if (!clouderaJars.exists() || !clouderaJars.isDirectory()) {
                  logger.warn("Cannot locate Cloudera jars directory; skipping Cloudera spring overrides.");
                  return ImmutableList.of();
          }
          List<File> replacements = new ArrayList<>();
          List<String> allSpringJars = new ArrayList<>();
          // Collected first so that the fallback below can look for the same artifact in another
          // version. listFiles returns null on an I/O error, and in that case the list stays
          // empty.
          File[] allClouderaJars = clouderaJars.listFiles();
          if (allClouderaJars != null) {
                  for (File f : allClouderaJars) {
                          if (f.getName().startsWith("spring-") && f.getName().endsWith(".jar")) {
                                  allSpringJars.add(f.getName());
                          }
                  }
          }
          // For each artifact the exact-version jar is preferred, e.g. spring-aop-5.3.9.jar.
          // Otherwise the first listed jar whose name starts with the artifact name is used; the
          // listing is not sorted, so which version is taken depends on the file system. An
          // artifact with no candidate is skipped with a warning.
          for (String base : SPRING_JARS_TO_PICK_FROM_CDP) {
                  File jar = new File(clouderaJars, base + "-" + version + ".jar");
                  if (jar.isFile()) {
                          replacements.add(jar);
                  } else {
                          logger.warn("Expected Cloudera spring jar not found: " + jar.getAbsolutePath()
                                          + ". Trying to pick one in a different version");
                          List<String> candidates = allSpringJars.stream().filter(n -> n.startsWith(base)).toList();
                          if (candidates.isEmpty()) {
                                  logger.warn("  no other jar found for " + base);
                          } else {
                                  replacements.add(new File(clouderaJars, candidates.get(0)));
                          }
                  }
          }
          return replacements;
  }

  /**
   * Returns the version part of the first spring-core-*.jar found in <sparkHome>/jars, or null
   * when that folder is absent or holds no such jar.
   */
  private static String findSparkSpringVersion(String sparkHome) {
          File sparkJars = new File(sparkHome, "jars");
          if (!sparkJars.isDirectory()) {
                  return null;
          }
          String jarPrefix = "spring-core-", jarExtension = ".jar";
          for (File f : DKUFileUtils.listFiles(sparkJars)) {
                  String name = f.getName();
                  if (name.startsWith(jarPrefix) && name.endsWith(jarExtension)) {
                          return name.substring(jarPrefix.length(), name.length() - jarExtension.length());
                  }
          }
          return null;
  }

  protected SparkJobHelper(String projectKey, AuthCtx authCtx, SparkSettings sparkSettings, HadoopSettings hadoopSettings) {
    this.projectKey = projectKey;
    this.authCtx = authCtx;
    this.sparkSettings = sparkSettings;
    this.hadoopSettings = hadoopSettings;
  }

  /**
   * Only the prefix is checked: "3.x" maps to 2.12 and "4.x" to 2.13. A null or empty argument
   * falls back to SPARK_VERSION, while a blank but non-empty string is kept and then rejected. Any
   * other version, including the "1.X" default, throws IllegalArgumentException.
   */
  public static String getScalaVersion(String sparkVersion) {
    String sparkVersionClean = StringUtils.defaultIfEmpty(sparkVersion, SPARK_VERSION);
    if (sparkVersionClean.startsWith("3.")) {
      return "2.12";
    } else if (sparkVersionClean.startsWith("4.")) {
      return "2.13";
    } else {
      throw new IllegalArgumentException(String.format("Spark version '%s' is no longer supported", sparkVersionClean));
    }
  }

  /**
   * Static flag, so the parse warning below is logged once per loaded class rather than on every
   * call.
   */
  private static boolean warnedAbourSparkVersionParseability = false;
  /**
   * Checks SPARK_VERSION, not the job's settings. With "3.4.1", isSparkAtLeast(3, 3) is true
   * through the equal-major branch and isSparkAtLeast(4, 0) is false. With "1.X", a check against
   * major 1 throws on "X" and returns false after the one-time warning, while checks against a
   * higher major return false without parsing the minor.
   */
  public static boolean isSparkAtLeast(int major, int minor) {
    try {
      String[] parts = SPARK_VERSION.split("\\.");
      return (Integer.parseInt(parts[0]) > major) || (Integer.parseInt(parts[0]) == major  && Integer.parseInt(parts[1]) >= minor);
    } catch (Exception e) {
      if (!warnedAbourSparkVersionParseability) {
        logger.warn("Can't check if spark is " + major + "." + minor + " or more recent", e);
        warnedAbourSparkVersionParseability = true;
      }
    }
    return false;
  }

  /**
   * Passes the version from the subclass through getScalaVersion, so unsupported versions throw
   * here too.
   */
  public String getScalaVersionFromSettings() {
    return getScalaVersion(getSparkVersionFromSettings());
  }

  public abstract String getSparkVersionFromSettings();

  /**
   * Only version strings starting with "1." or "2." are rejected; anything else passes, including
   * values that getScalaVersion would later reject.
   */
  public void failIfUnsupportedSpark() {
	String sparkVersion = getSparkVersionFromSettings();

    if (sparkVersion.startsWith("1.") || sparkVersion.startsWith("2.")) {
      throw new IllegalArgumentException("DSS integration to version " + sparkVersion + " is no longer supported, upgrade Spark to 3.x");
    }
  }

  /**
   * Resolves the version once and passes it, with the Scala version derived from it, to the
   * subclass implementation.
   */
  public List<File> getJarsList(boolean withJetty, boolean withSparklingWater) {
	String sparkVersion = getSparkVersionFromSettings();
	return getJarsList(getScalaVersion(sparkVersion), sparkVersion, withJetty, withSparklingWater);
  }

  protected abstract List<File> getJarsList(String scalaVersion, String sparkVersion, boolean withJetty, boolean withSparklingWater);

  /**
   * A name is excluded when it fully matches some pattern in EXCLUDED_IVY_JARS and contains none
   * of INCLUDED_IVY_JARS. The look-ahead in the google pattern keeps names starting with
   * "google-cloud-core", while "google-http-client.jar" is dropped.
   */
  public static boolean shouldExclude(String filename) {
    for (Pattern excludePattern: EXCLUDED_IVY_JARS) {
      if (excludePattern.matcher(filename).matches()) {
        if (!INCLUDED_IVY_JARS.stream().anyMatch(f -> filename.contains(f))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Appends seven fixed paths under the install folder, split between lib/shadelib and
   * lib/dss-shadelib, without checking that they exist; callers must pass a mutable list.
   */
  public static void addShadedLibJars(List<File> jars) {
    jars.add(new File(ApplicationConfigurator.getInstallFolder() + "/lib/shadelib", "dss-shadelib-assembly.jar"));
    jars.add(new File(ApplicationConfigurator.getInstallFolder() + "/lib/shadelib", "dss-shadelib-aws-sdk2.jar"));
    jars.add(new File(ApplicationConfigurator.getInstallFolder() + "/lib/shadelib", "dss-shadelib-azure.jar"));
    jars.add(new File(ApplicationConfigurator.getInstallFolder() + "/lib/shadelib", "dss-shadelib-gcp.jar"));
    jars.add(new File(ApplicationConfigurator.getInstallFolder() + "/lib/dss-shadelib", "dss-shadelib-apache-poi.jar"));
    jars.add(new File(ApplicationConfigurator.getInstallFolder() + "/lib/dss-shadelib", "dss-shadelib-treasuredata.jar"));
    jars.add(new File(ApplicationConfigurator.getInstallFolder() + "/lib/dss-shadelib", "dss-shadelib-cassandra.jar"));
  }


  /**
   * Builds the classpath in a fixed order: ivy run-conf jars, shaded jars, dist jars, the two
   * Scala-suffixed Spark jars, lib/third, plugin lib folders, global lib/java, Snowflake jars when
   * needed, Sparkling Water, configured extra jars and replacement spring jars. The final pass
   * keeps the first file of each name, so earlier sources win over later ones that have the same
   * jar name.
   */
  public List<File> getJarsList(String scalaVersion, String sparkVersion, boolean withJetty, boolean withSparklingWater, boolean withLivy) {
          // Computed once because it drives both the spring- filter in the ivy loop and the
          // replacement jars added near the end; the two steps must agree, or the list would lack
          // spring jars or carry two versions of them.
          boolean replaceSpringJars = isCdp731Sp3OrAbove();
          List<File> jars = new ArrayList<>();
          for (String runConf: IVY_RUN_CONFS) {
                  for (File f: DKUFileUtils.listJarFiles(ApplicationConfigurator.getInstallFolder() + "/lib/ivy/" + runConf)) {
                          // A jar is kept only if all four tests pass. jetty-io is always kept
                          // while other jetty- jars need withJetty, livy- jars need withLivy,
                          // spring- jars are dropped when replacements will be added, and
                          // shouldExclude must not match.
                          if ((withJetty || f.getName().startsWith("jetty-io") || !f.getName().startsWith("jetty-"))
                                  && (withLivy || !f.getName().contains("livy-"))
                                  && (!(replaceSpringJars && f.getName().startsWith("spring-")))
                                  && (!shouldExclude(f.getName()))) {
                                  jars.add(f);
                          }
                  }
          }

          addShadedLibJars(jars);

          for (String dist: JARS_TO_SEND_TO_SPARK) {
            jars.add(new File(ApplicationConfigurator.getInstallFolder() + "/dist/" + dist));
          }

          // For Scala 2.12 this adds dist/dss-spark-public_2.12-2.0.jar and
          // dist/dss-spark-main_2.12-5.1.jar, as built by getSparkJar.
          for (String scalaDist: ImmutableList.of("dss-spark-public", "dss-spark-main")) {
            jars.add(getSparkJar(scalaVersion, scalaDist));
          }

          // Add the remaining third party jars, in all conf
          for (File f: DKUFileUtils.listJarFiles(ApplicationConfigurator.getInstallFolder() + "/lib/third")) {
                  // The listJarFiles output is filtered again by extension, and the hive-udf jar
                  // is left out.
                  if (!f.getName().endsWith(".jar")) continue;
                  if (!f.getName().contains("daltetra-hive-udf")) {
                          jars.add(f);
                  }
          }

          // Plugin jars are gathered only when a Spring context exists; without one this step is
          // skipped. A failure on one plugin is logged and the loop moves on to the next.
          if (SpringUtils.getInstance() != null) {
                  // Add jars for plugins, if any
                  IPluginsRegistryService ps = SpringUtils.getBean(IPluginsRegistryService.class);
                  for (InstalledPluginDesc ipd: ps.getLoadedPlugins()) {
                          String pluginId = ipd.desc.id;
                          try {
                                  File pluginDir = ps.getActualPluginFolder(pluginId);
                                  if (pluginDir.isDirectory()) {
                                          if (new File(pluginDir, "lib").isDirectory()) {
                                                  jars.addAll(DKUFileUtils.listJarFiles(new File(pluginDir, "lib")));
                                          }
                                  }
                          } catch (Exception e) {
                                  logger.warn("Failed to gather jars from plugin " + pluginId, e);
                          }
                  }
          }

          // Add the jars from global lib/java
          File javaLib = ApplicationConfigurator.getFile("lib", "java");
          // A missing lib/java folder is not an error; nothing is added.
          if (javaLib.isDirectory()) {
                  jars.addAll(DKUFileUtils.listJarFiles(javaLib));
          }

          // Check if Snowflake is used by one of the connections
          // If so, the snowflake spark connector and jdbc driver jars must be added to the jars list
          boolean needsSnowflakeSparkJar = false;
          // The flag turns on when any Snowflake connection has native Spark integration and
          // MANAGED driver mode. A connection that cannot be cast or read is logged and skipped.
          // An IOException from listing connections leaves the flag false, so no Snowflake jars
          // are added.
          try {
                  Map<String, DSSConnection> allConnections = ConnectionsDAO.get().listUnsafe();
                  for (DSSConnection conn : allConnections.values()) {
                          if ("Snowflake".equals(conn.type)) {
                                  try {
                                          SnowflakeConnection sconn = (SnowflakeConnection) conn;
                                          needsSnowflakeSparkJar |= sconn.params.useSparkNativeIntegration
                                                          && sconn.params.driverMode == SnowflakeConnection.SnowflakeDriverMode.MANAGED;
                                  } catch (Exception e) {
                                          logger.warn("Failed to read Snowflake connection " + conn.name, e);
                                  }
                          }
                  }
          } catch (IOException e) {
                  logger.warn("Failed to read connections", e);
          }
          if (needsSnowflakeSparkJar) {
                  logger.info("Adding Spark-Snowflake jars");
                  // Version choice traced: "3.3.2" gives "3.3" with the legacy driver, i.e. folder
                  // spark-snowflake_3.3 plus jdbc-snowflake-legacy. "3.5.1" gives "3.5" with the
                  // new driver, and "3.7.0" is not in VERSIONS_3, so it becomes "3.5" with the new
                  // driver. A null, blank or unmatched version stays "3.0" and uses the legacy
                  // driver.
                  String majorMinor = "3.0";
                  Matcher majorMinorMatcher = MAJOR_MINOR_PATTERN.matcher(StringUtils.defaultIfBlank(sparkVersion, "3.0"));
                  if (majorMinorMatcher.matches()) {
                          majorMinor = majorMinorMatcher.group(1);
                          logger.info("Found spark major.minor from version: " + majorMinor);
                  }

                  boolean legacySnowflakeDriver = !majorMinor.startsWith("4.") && !majorMinor.equals("3.5");

                  if (majorMinor.startsWith("3.") && !VERSIONS_3.contains(majorMinor)) {
                          majorMinor = LATEST_VERSION_3;
                          legacySnowflakeDriver = false; // back to default version if not supported anymore
                  } else if (majorMinor.startsWith("4.") && !VERSIONS_4.contains(majorMinor)) {
                          majorMinor = LATEST_VERSION_4;
                          legacySnowflakeDriver = false; // back to default version if not supported anymore
                  }
                  logger.info("Final spark major.minor: " + majorMinor + ", using legacy driver : " + legacySnowflakeDriver);
                  jars.addAll(DKUFileUtils.listJarFiles(DKUApp.getInstallFile("lib", "ivy", "spark-snowflake_" + majorMinor)));

                  if (legacySnowflakeDriver) {
                          // use old driver
                          jars.addAll(DKUFileUtils.listJarFiles(DKUApp.getInstallFile("lib", "ivy", "jdbc-snowflake-legacy")));
                  } else {
                          // use new driver
                          jars.addAll(DKUFileUtils.listJarFiles(DKUApp.getInstallFile("lib", "ivy", "jdbc-snowflake")));
                  }
          }

          // A missing Sparkling Water folder only logs a warning; the job is still built.
          if (withSparklingWater) {
                  File swDir = ApplicationConfigurator.getFile("lib", "sparkling-water");
                  if (swDir.isDirectory()) {
                          jars.addAll(DKUFileUtils.listJarFiles(swDir));
                  } else {
                          logger.warn("sparkling-water directory not found (" + swDir + "), job will probably fail");
                  }
          }

          // Each configured path is expanded with global variables rather than project variables
          // before it is added, through expandAllowUnresolved.
          if (sparkSettings.additionalSparkSubmitJars != null) {
                  VariablesContext variablesContext = SpringUtils.getBean(VariablesService.class).getForGlobal();
                  for (String jarPath : sparkSettings.additionalSparkSubmitJars) {
                          jars.add(new File(variablesContext.expandAllowUnresolved(jarPath)));
                  }
          }

          // These take the place of the spring- ivy jars that the first loop skipped under the
          // same flag.
          if (replaceSpringJars) {
                  // if this is a CDP cluster, then we need to force the spring version used by spark
                  jars.addAll(findClouderaSpringJars());
          }

          // Ensure all jars are unique by name
          Set<String> jarNames = Sets.newHashSet();
          // Keyed by file name, so two copies of x.jar in different folders keep only the first.
          // Entries not ending in .jar, such as extra submit paths without that extension, are
          // keyed by absolute path instead, so they are never merged by name.
          List<File> cleanedJars = Lists.newArrayList();
          for (File jar: jars) {
                  String fileName = jar.getName();
                  if (!fileName.endsWith(".jar")) {
                      // if filename does not end with ".jar", use absolute path
                      fileName = jar.getAbsolutePath();
                  }
                  if (!jarNames.contains(fileName)) {
                          jarNames.add(fileName);
                          cleanedJars.add(jar);
                  }
          }
          return cleanedJars;
  }

  /**
   * The version suffix differs by artifact: dss-spark-main uses 5.1 and anything else uses 2.0.
   * The path is built without checking that the file exists.
   */
  public static File getSparkJar(String scalaVersion, String project) {
          String v = "2.0";
          if ("dss-spark-main".equals(project)) {
                  v = "5.1";
          }
          return new File(ApplicationConfigurator.getInstallFolder() + "/dist/" + project
                          + "_" + scalaVersion + "-" + v + ".jar");
  }

  /**
   * Drops entries with a blank key, turns blank values into "" and keeps each secret flag; a
   * repeated key keeps its last value.
   */
  private static Map<String, SimpleKeyValue> cleanupEmptyClusterProps(List<ClusterProperty> props) {
    Map<String, SimpleKeyValue> kvs = Maps.newHashMap();
    for (ClusterProperty kv: props) {
      if (StringUtils.isBlank(kv.key)) continue;
      kvs.put(kv.key, new SimpleKeyValue(kv.key, StringUtils.defaultIfBlank(kv.value, ""), kv.secret));
    }
    return kvs;
  }

  /**
   * Same cleanup for user overrides, but every entry comes out with secret set to false.
   */
  private static  Map<String, SimpleKeyValue> cleanupEmptyKeyValues(List<SimpleKeyValue> props) {
    Map<String, SimpleKeyValue> kvs = Maps.newHashMap();
    for (SimpleKeyValue kv: props) {
      if (StringUtils.isBlank(kv.key)) continue;
      kvs.put(kv.key, new SimpleKeyValue(kv.key, StringUtils.defaultIfBlank(kv.value, ""), false));
    }
    return kvs;
  }

  /**
   * Merges two layers into one map keyed by property name: the cleaned cluster conf from sec, then
   * additionalConf. additionalConf overwrites a cluster value with the same key and is taken as
   * is, blank keys included. A null sparkSettings falls back to the global cluster selection,
   * which here serves only the enabled check. The result order follows the HashMap, not the
   * inputs.
   */
  public static List<SimpleKeyValue> composeConf(AuthCtx authCtx, String projectKey, SparkSettings sparkSettings, SparkExecRuntimeConfig sec, List<SimpleKeyValue> additionalConf) throws IOException {
    if (sparkSettings == null) {
        sparkSettings = new ClusterSelector().selectGlobal(authCtx).getSparkSettings();
    }

    if (!sparkSettings.sparkEnabled) {
      throw ErrorContext.iae("Cannot resolve Spark configuration: Spark is not enabled on this DSS instance");
    }

    Map<String, SimpleKeyValue> resolvedConfig = Maps.newHashMap();

    // Cluster configs
    resolvedConfig.putAll(cleanupEmptyClusterProps(sec.conf));

    // Additional job-specific config

    for (SimpleKeyValue kv: additionalConf) {
        resolvedConfig.put(kv.key, kv);
    }

    List<SimpleKeyValue> ret = Lists.newArrayList();
    for (Entry<String, SimpleKeyValue> e: resolvedConfig.entrySet()) {
      ret.add(e.getValue());
    }

    return expandConf(authCtx, projectKey, ret);
  }

  /**
   * Returns the named parent runtime config without applying soc.conf, after the same null
   * fallback and enabled check as composeConf.
   */
  public static SparkExecRuntimeConfig getExecutionConfigWithoutOverrides(AuthCtx authCtx, SparkSettings sparkSettings, SparkOverrideConfig soc) throws IOException {
    if (sparkSettings == null) {
      sparkSettings = new ClusterSelector().selectGlobal(authCtx).getSparkSettings();
    }

    if (!sparkSettings.sparkEnabled) {
      throw ErrorContext.iae("Cannot resolve Spark configuration: Spark is not enabled on this DSS instance");
    }

    return sparkSettings.getByName(soc.inheritConf);
  }

  /**
   * Three layers, each overwriting the one before it key by key: the parent config named by
   * soc.inheritConf, the cleaned soc.conf, then additionalConf. For example, spark.executor.memory
   * at 2g in the parent and 4g in soc.conf resolves to 4g unless additionalConf also sets it.
   * Unlike the other overload, this one requires a non-null sparkSettings.
   */
  public static List<SimpleKeyValue> composeConf(AuthCtx authCtx, String projectKey, SparkSettings sparkSettings, SparkOverrideConfig soc, Map<String, String> additionalConf) throws IOException {
    if (!sparkSettings.sparkEnabled) {
        throw ErrorContext.iae("Cannot resolve Spark configuration: Spark is not enabled on this DSS instance");
    }

    SparkExecRuntimeConfig parentConfig = sparkSettings.getByName(soc.inheritConf);

    Map<String, SimpleKeyValue> resolvedConfig = Maps.newHashMap();

    // Cluster configs
    resolvedConfig.putAll(cleanupEmptyClusterProps(parentConfig.conf));

    // User-defined override config
    resolvedConfig.putAll(cleanupEmptyKeyValues(soc.conf));

    // Additional job-specific config

    for (Entry<String,String> e: additionalConf.entrySet()) {
      resolvedConfig.put(e.getKey(), new SimpleKeyValue(e.getKey(), e.getValue()));
    }

    List<SimpleKeyValue> ret = Lists.newArrayList();
    for (Entry<String, SimpleKeyValue> e: resolvedConfig.entrySet()) {
      ret.add(e.getValue());
    }

    return expandConf(authCtx, projectKey, ret);
  }

  /**
   * Returns conf unchanged unless port-range auto configuration is on and the Spark version starts
   * with "2" or "3". Otherwise the entries are rebuilt through a map, so a later duplicate of a
   * key replaces an earlier one, and three Spark port keys are set over any user values. With
   * start 10000 and end 10100, both ports become 10000 and spark.port.maxRetries becomes 100, so
   * Spark can try successive ports inside the range.
   */
  private List<SimpleKeyValue> getConfWithPortRange(List<SimpleKeyValue> conf) {
    PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
    if (!dssPortRange.enabled || !dssPortRange.autoSparkConfig) {
      return conf;
    }
    // Checked only when the JVM runs with assertions enabled.
    assert dssPortRange.isValid() : "Port range not defined properly";
    Map<String, String> returnedConfMap = Maps.newHashMap();
    for (SimpleKeyValue confEntry : conf) {
      returnedConfMap.put(confEntry.key, confEntry.value);
    }

    String sparkVersion = getSparkVersionFromSettings();
    if (!sparkVersion.startsWith("2") && !sparkVersion.startsWith("3")) {
        String message = "DSS port range auto configuration does not support Spark version " + sparkVersion;
        logger.warn(message);
        return conf;
    }

    logger.info("Adding port range configuration to spark job");
    returnedConfMap.put("spark.blockManager.port", Integer.toString(dssPortRange.start));
    returnedConfMap.put("spark.driver.port", Integer.toString(dssPortRange.start));
    returnedConfMap.put("spark.port.maxRetries", Integer.toString(dssPortRange.end - dssPortRange.start));

    List<SimpleKeyValue> returnedConf = Lists.newArrayList();
    for (Entry<String, String> e : returnedConfMap.entrySet()) {
      returnedConf.add(new SimpleKeyValue(e.getKey(), e.getValue()));
    }
    return returnedConf;
  }

  /**
   * Appends to the job's conf list after whatever makeJob has already put there; nothing is
   * de-duplicated.
   */
  protected void buildCommandArgs(T ret, Map<String, String> conf) {
    for (Entry<String,String> r: conf.entrySet()) {
        ret.conf.add(new SimpleKeyValue(r.getKey(), r.getValue()));
    }
  }

  protected void buildCommandArgs(T ret, List<SimpleKeyValue> conf) {
    ret.conf.addAll(conf);
  }

  protected abstract T newSparkJob();

  /**
   * Shared builder: a fresh job from newSparkJob, then the name, the fixed entries, the conf
   * adjusted for the port range, every jar from getJarsList as an absolute path and finally args.
   * Callers set className and file afterwards.
   */
  protected T makeJob(String appName, boolean withJetty, boolean withSparklingWater, List<SimpleKeyValue> conf, String... args) {
    T cmdline = newSparkJob();
    cmdline.name = appName;
    // Names longer than 63 characters are cut to their first 62. A 70-character name is kept whole
    // in cmdline.name but becomes 62 characters in spark.app.name.
    String sparkAppNameConfValue = appName.length() > 63 ? appName.substring(0, 62) : appName;
    cmdline.conf.add(new SimpleKeyValue("spark.app.name", sparkAppNameConfValue));
    // Limited-log settings travel in the conf as the JSON string produced by LimitedLogFactory.
    cmdline.conf.add(new SimpleKeyValue("spark.dku.limitedLogs", LimitedLogFactory.toJSON()));
    if (withSparklingWater) {
        // SparklingWater jobs run without dynamic allocation
        cmdline.conf.add(new SimpleKeyValue("spark.dynamicAllocation.enabled", "false"));
    }
    conf = getConfWithPortRange(conf);
    buildCommandArgs(cmdline, conf);

    // getJarsList runs its full scan for every job built, including the folder listings and the
    // read of connections.
    for (File f: getJarsList(withJetty, withSparklingWater)) {
      cmdline.jars.add(f.getAbsolutePath());
    }
    cmdline.args.addAll(Arrays.asList(args));
    return cmdline;
  }

  /**
   * No args, file or class are set here; the caller fills in what the job needs.
   */
  public T makeRawJob(String appName, boolean withJetty, List<SimpleKeyValue> conf) {
      return makeJob(appName, withJetty, false, conf);
  }

  /**
   * Runs mainClass from the dss-spark-main jar that matches the Scala version of the settings.
   */
  public T makeClassJob(String appName, boolean withJetty, List<SimpleKeyValue> conf, String mainClass, String... args) {
      String scalaVersion = getScalaVersionFromSettings();

      T cmdline = makeJob(appName, withJetty, false, conf, args);
      cmdline.className = mainClass;
      cmdline.file = getSparkJar(scalaVersion, "dss-spark-main").getAbsolutePath();

      return cmdline;
  }

  /**
   * Like makeClassJob, but without Jetty jars, with optional Sparkling Water, and with each given
   * file added as an absolute path to nonSecretGlobalFiles.
   */
  public T makeClassJobWithNonSecretGlobalFiles(String appName, List<SimpleKeyValue> conf, Collection<File> files, boolean withSparklingWater, String mainClass, String... args) {
    String scalaVersion = getScalaVersionFromSettings();

    T cmdline = makeJob(appName, false, withSparklingWater, conf, args);
    cmdline.className = mainClass;
    for (File f: files) {
        cmdline.nonSecretGlobalFiles.add(f.getAbsolutePath());
    }
    cmdline.file = getSparkJar(scalaVersion, "dss-spark-main").getAbsolutePath();

    return cmdline;
  }

  /**
   * The script path is stored as given, not made absolute; Jetty and Sparkling Water jars are both
   * off.
   */
  public T makePyJob(String appName, List<SimpleKeyValue> conf, String pyFile, String... args) {
    T cmdline = makeJob(appName, false, false, conf, args);
    cmdline.file = pyFile;
    return cmdline;
  }

  /**
   * Same as makePyJob, with an R script as the file.
   */
  public T makeRJob(String appName, List<SimpleKeyValue> conf, String rFile, String... args) {
    T cmdline = makeJob(appName, false, false, conf, args);
    cmdline.file = rFile;
    return cmdline;
  }

  /**
   * Returns paths relative to pluginsFolder, each ending in "/", for component folders that the
   * job does not need. For installed/p holding python-formats and recipes, only
   * "installed/p/recipes/" is excluded. If p held only recipes and had no lib folder, its recipes,
   * lib, java-lib and resource folders would all be excluded.
   */
  protected Set<String> buildExcludedPluginFoldersList(File pluginsFolder) {
    Set<String> keptComponentTypes = Sets.newHashSet();
    keptComponentTypes.add("python-formats");
    keptComponentTypes.add("python-fs-providers");
    keptComponentTypes.add("java-formats");
    keptComponentTypes.add("java-fs-providers");
    keptComponentTypes.add("jython-processors");

    Set<String> excluded = Sets.newHashSet();
    // Both the installed and dev trees are scanned, and a missing tree is skipped.
    for (String type: new String[] {"installed", "dev"}) {
        File pluginTypeFolder = new File(pluginsFolder, type);
        if (!pluginTypeFolder.exists() || !pluginTypeFolder.isDirectory()) {
            continue;
        }
        for (File pluginFolder: DKUFileUtils.listFiles(pluginTypeFolder)) {
            if (!pluginFolder.isDirectory()) {
                continue;
            }
            boolean keptSomething = false;
            for (File componentFolder: DKUFileUtils.listFiles(pluginFolder)) {
                if (!componentFolder.isDirectory()) {
                    continue;
                }
                if (keptComponentTypes.contains(componentFolder.getName())) {
                    keptSomething = true;
                } else if (!Arrays.asList("lib", "java-lib", "resource").contains(componentFolder.getName())) {
                    // Every other subfolder whose name is not a kept component type is excluded.
                    // lib, java-lib and resource are handled below.
                    excluded.add(type + "/" + pluginFolder.getName() + "/" + componentFolder.getName() + "/");
                }
            }
            // A lib folder alone marks the plugin as kept, so its lib, java-lib and resource
            // folders stay even without a kept component type.
            if (new File(pluginFolder, "lib").isDirectory()) {
                // lib containing jars for formats
                keptSomething = true;
            }
            if (!keptSomething) {
                excluded.add(type + "/" + pluginFolder.getName() + "/lib/");
                excluded.add(type + "/" + pluginFolder.getName() + "/java-lib/");
                excluded.add(type + "/" + pluginFolder.getName() + "/resource/");
            }
        }
    }
    return excluded;
  }

  /** The following methods use reflection to access hadoop libs,
   * falling back to the system user name */

  public static String safeGetLoginUserName() {
    // UserGroupInformation is loaded through this class's loader, so no Hadoop classes are needed
    // at compile time. When the class is absent, or any reflective step fails with one of the
    // listed exceptions, the JVM's user.name is returned. An exception thrown by getLoginUser
    // itself arrives wrapped in InvocationTargetException and takes the same fallback.
    try {
      Class<?> clazz = SparkJobHelper.class.getClassLoader().loadClass("org.apache.hadoop.security.UserGroupInformation");
      Object loginUser = clazz.getMethod("getLoginUser").invoke(null);
      return (String) loginUser.getClass().getMethod("getUserName").invoke(loginUser);
    } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
      return System.getProperty("user.name");
    }
  }

  public static String safeGetCurrentUserName() {
    // Same lookup through getCurrentUser, which can differ from the login user when the code runs
    // inside a Hadoop doAs block.
    try {
      Class<?> clazz = SparkJobHelper.class.getClassLoader().loadClass("org.apache.hadoop.security.UserGroupInformation");
      Object loginUser = clazz.getMethod("getCurrentUser").invoke(null);
      return (String) loginUser.getClass().getMethod("getUserName").invoke(loginUser);
    } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
      return System.getProperty("user.name");
    }
  }

  public static String safeGetLoginShortUserName() {
    // Returns getShortUserName of the login user, which is the name without realm or host parts,
    // with the same user.name fallback.
    try {
      Class<?> clazz = SparkJobHelper.class.getClassLoader().loadClass("org.apache.hadoop.security.UserGroupInformation");
      Object loginUser = clazz.getMethod("getLoginUser").invoke(null);
      return (String) loginUser.getClass().getMethod("getShortUserName").invoke(loginUser);
    } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
      return System.getProperty("user.name");
    }
  }

  public static String safeGetCurrentShortUserName() {
    // Short name of the current user, with the same fallback.
    try {
      Class<?> clazz = SparkJobHelper.class.getClassLoader().loadClass("org.apache.hadoop.security.UserGroupInformation");
      Object loginUser = clazz.getMethod("getCurrentUser").invoke(null);
      return (String) loginUser.getClass().getMethod("getShortUserName").invoke(loginUser);
    } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
      return System.getProperty("user.name");
    }
  }

  /**
   * Expands variables in every value using the project-and-user context; keys and secret flags are
   * copied unchanged. Unresolved references are handled by expandAllowUnresolved, and the Spring
   * VariablesService bean must be available.
   */
  private static List<SimpleKeyValue> expandConf(AuthCtx authCtx, String projectKey, List<SimpleKeyValue> conf) {
    VariablesContext variablesContext = SpringUtils.getBean(VariablesService.class).getForProjectAndUser(authCtx, projectKey);
    List<SimpleKeyValue> ret = new ArrayList<>();
    for (SimpleKeyValue skv : conf) {
        ret.add(new SimpleKeyValue(skv.key, variablesContext.expandAllowUnresolved(skv.value), skv.secret));
    }
    return ret;
  }

  /*****************************************************************
   *
   * Common interfaces
   *
   *****************************************************************/

  public enum RunMode {
    SPARK,
    PYSPARK,
    SPARKR
  };

  /**
   * Exposes a running job's identity, local run folder, whether the driver runs remotely and its
   * resource usage. It extends AutoCloseable, so a context can be held in try-with-resources.
   */
  public interface SparkJobContext extends AutoCloseable {
    AuthCtx getAuthCtx();
    String getJobId();

    File getLocalRunDir();

    boolean driverRunsRemotely();
    boolean impersonatesRemotely();
    String runAsHadoopUser() throws IOException;
    RemoteRunEnvDef getRemoteRunEnvDef();

    int doubleCheckRunStarted() throws Exception;
    ComputeResourceUsage getComputeResourceUsage();
  }

  /**
   * postProcess may throw any Exception, so callers must handle checked failures from each
   * post-processor.
   */
  public interface SparkJobPostProcessor {
    void postProcess(SparkJobContext sjc) throws Exception;
  }

  /**
   * Used by isCdp731Sp3OrAbove; the trailing group requires a non-digit or the end of the string
   * right after the patch number.
   */
  private static final Pattern CDP_VERSION_PATTERN = Pattern.compile(
          "cdh([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.p([0-9]+)([^0-9]|$)",
          Pattern.CASE_INSENSITIVE);
          // group 1 is the top version (7)
          // group 2 is the middle version (3)
          // group 3 is the last version (1)
          // group 4 is the patch number (700)
          // group 5 is just the end of the string

  private static final int[] CDP_SPRING_THRESHOLD = new int[] { 7, 3, 1, 700 };

  /**
   * Artifact name prefixes that findClouderaSpringJars looks up in the jars folder; each is
   * combined with the detected version as <name>-<version>.jar.
   */
  private static final List<String> SPRING_JARS_TO_PICK_FROM_CDP = ImmutableList.of(
          "spring-aop",
          "spring-expression",
          "spring-context");

}
