/*
 * Wraps user Scala source in a class named by defaultClassName, compiles it into a directory with
 * an embedded compiler, loads that class and packs the directory's class files into a jar.
 * executeFunction then builds a Spark session and opens the recipe's dataset inputs as DataFrames,
 * which it also registers as temp tables. It instantiates the compiled class as a MultiTransformer
 * and saves each returned DataFrame to the declared output with the same smart name. compile must
 * run first, in FUNCTION mode, for executeFunction's cast to succeed. addJar passes the jar to the
 * Spark context through a compat helper.
 */
package com.daltetra.dip.spark.recipe

import java.io._
import java.util.jar.{JarEntry, JarOutputStream}

import com.daltetra.dip.recipes.code.scala.CodeMode
import com.daltetra.dip.spark._
import com.daltetra.dip.utils._
import com.daltetra.dss.spark.{DaltetraSparkContext, FlowComputableType, MultiTransformer}
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils
import org.apache.spark.SparkContext
import org.apache.log4j.Logger

import scala.reflect.io.{AbstractFile, Path}
import scala.reflect.internal.util.{AbstractFileClassLoader, BatchSourceFile}
import scala.tools.nsc.reporters.StoreReporter

object SparkScalaRecipeExecutor {
    val defaultClassName = "CustomScalaRecipe"
    val logger = Logger.getLogger("dku.spark.recipe.scala")

    def addJar(jarFile: File, sc: SparkContext) {
        com.daltetra.dip.spark.compat.addJarDynamically(jarFile, sc)
    }

    def compile(compileDir: File, jarFile: File, source: String, codeMode: CodeMode): Class[_] = {
        // FREE_FORM makes the source the body of a no-argument function returning Any. FUNCTION
        // makes it the body of transform, so the source's last expression must be the output map.
        val wrappedCode = codeMode match {
            case CodeMode.FREE_FORM => s"""class $defaultClassName extends (() => Any) with java.io.Serializable {
  def apply() = {
$source
  }
}
"""
            case CodeMode.FUNCTION => s"""class $defaultClassName extends com.daltetra.dss.spark.MultiTransformer {
  def transform(inputDatasets: Map[String, org.apache.spark.sql.DataFrame], sparkContext: org.apache.spark.SparkContext, sqlContext: org.apache.spark.sql.SQLContext, dkuContext: com.daltetra.dss.spark.DaltetraSparkContext): Map[String, org.apache.spark.sql.DataFrame] = {
$source
  }
}
"""
        }
        val codeFile = new File(compileDir, s"$defaultClassName.scala")

        FileUtils.writeStringToFile(codeFile, wrappedCode)

        logger.info(s"Compile into ${compileDir.getAbsolutePath}")

        // The reporter only collects diagnostics, which are logged below and never thrown. If
        // compilation produced no class, loadClass fails instead.
        val r = new StoreReporter()
        val compiler = com.daltetra.dip.sek.makeCompiler(r, compileDir)

        val file = new BatchSourceFile(AbstractFile.getFile(codeFile))
        compiler.compileSources(List(file))

        r.infos.foreach(info => logger.info("Compilation: " + info.toString))

        // All .class files in the top level of compileDir are listed after compiling, so nested or
        // anonymous classes emitted beside the main class also go into the jar.
        val classFiles = compileDir.listFiles(new FilenameFilter() {
            def accept(dir: File, name: String) = {
                name.endsWith(".class")
            }
        })

        // With this object's loader as parent, the compiled class sees the same MultiTransformer
        // and Spark types as the caller, which the later cast relies on.
        val classLoader = new AbstractFileClassLoader(AbstractFile.getDirectory(compileDir), this.getClass.getClassLoader)

        val mainClass = classLoader.loadClass(defaultClassName)

        tryWith(new JarOutputStream(new FileOutputStream(jarFile))) { jar =>
            classFiles.foreach { f =>
                // Entries use bare file names, matching the package-less wrapper class.
                val entry = new JarEntry(f.getName());
                entry.setTime(f.lastModified());

                jar.putNextEntry(entry);

                tryWith(new BufferedInputStream(new FileInputStream(f))) { in =>
                    val buffer = Array.ofDim[Byte](1024)
                    var c = in.read(buffer)
                    // read may fill fewer than 1024 bytes, so only c bytes are written each pass,
                    // until -1 marks end of file.
                    while (c != -1) {
                        jar.write(buffer, 0, c)
                        c = in.read(buffer)
                    }
                }

                jar.closeEntry()
            }
        }

        return mainClass
    }

    def executeFunction(dsc: DaltetraSparkRecipeContext, mainClass: Class[_], runDir: File, hiveDB: Option[String]) {
        logger.info("Initializing spark context")

        val sparkConf = DaltetraSparkContext.buildSparkConf()
        // Some uses the global Hive metastore with that database. None uses a local metastore
        // under runDir.
        val (sparkContext, sparkSession, _) = hiveDB match {
            case Some(hiveDatabaseName) => com.daltetra.dip.spark.setupSparkSession(GlobalMetastoreHiveConfig("SparkScalaRecipeJob"), hiveDB, sparkConf)
            case None => com.daltetra.dip.spark.setupSparkSession(LocalMetastoreHiveConfig(runDir, "SparkScalaRecipeJob"), None, sparkConf)
        }
        val dkuSparkContext = DaltetraSparkContext.getContext(sparkContext)

        logger.info("Opening input datasets")
        // Only Dataset-kind inputs from every role are kept, keyed by smartName. With toMap, a
        // repeated smartName keeps only the last input.
        val sparkInputsMap = dsc.inputsByRole.values.flatten.filter(_.kind == FlowComputableType.Dataset).map { in =>
            logger.info(s"Opening: ${in.fullName} with parts ${in.partitions}")
            val m = in.smartName -> dsc.internalGetDataFrame(sparkSession, in.fullName, in.partitions)
            m
        }.toMap
        for ((name, df) <- sparkInputsMap) {
            registerTempTableProperly(df, name)
        }

        logger.info("Executing recipe function")
        // Needs a public no-argument constructor. A class compiled in FREE_FORM mode fails this
        // cast.
        val outputMap = mainClass.getConstructor().newInstance().asInstanceOf[MultiTransformer].transform(sparkInputsMap, sparkContext, sparkSession.sqlContext, dsc)

        logger.info("Saving output datasets")

        val outs = dsc.outputsByRole.values.flatten.filter(_.kind == FlowComputableType.Dataset).toSeq
        for ((name, df) <- outputMap) {
            // A returned name that matches no declared Dataset output throws, but outputs saved
            // before it stay written.
            outs.find(_.smartName == name) match {
                case None => throw new IllegalArgumentException(s"Cannot write to $name, not specified as recipe output")
                case Some(out) => dsc.save(name, df, Option(out.partition), Some(out.writeMode), writeSchema = true)
            }
        }
        (outs.map(_.smartName) filterNot outputMap.keySet).foreach { name =>
            // Declared outputs that the function did not return only get a warning, not a failure.
            logger.warn(s"Dataset $name was not returned by the recipe function, and thus not written")
        }
    }
}
