/*
 * Builds an embedded Scala compiler run from the current runtime's jars. The boot classpath is the
 * jars that hold the compiler, library and reflect classes, and the classpath is every file URL
 * found up the class loader chain. makeCompiler returns a fresh Run of a Global that reports
 * through the given Reporter.
 */
package com.daltetra.dip

import scala.reflect.io.AbstractFile
import scala.tools.nsc.Settings
import scala.tools.nsc.Global
import scala.tools.nsc.reporters.Reporter

package object sek {
  def jarForClass(canonicalName: String) = {
    val clazz = Class.forName(canonicalName)
    // Yields only the path part of the code source URL, such as the jar file the class was loaded
    // from.
    clazz.getProtectionDomain.getCodeSource.getLocation.getPath
  }

  def makeCompiler(r: Reporter, outputDir: java.io.File = null) = {
    val bootClasspath = List(
      "scala.tools.nsc.Interpreter", // scala-compiler.jar
      "scala.Predef", // scala-library.jar
      "scala.reflect.api.Mirror"
    ) // scala-reflect.jar
      .map(canonicalName => jarForClass(canonicalName))
      .mkString(java.io.File.pathSeparator)

    def collectClassPath(cl: ClassLoader): List[String] = {
      val cp = cl match {
        case e: java.net.URLClassLoader =>
          e.getURLs
            .filter(_.getProtocol == "file")
            .map(u => new java.io.File(u.toURI).getAbsolutePath)
            .toList
        case _ =>
          Nil
      }
      // Recursion stops at a loader with no parent, and that root loader's own file URLs are still
      // included.
      if (cl.getParent == null) {
        cp
      } else {
        cp ++ collectClassPath(cl.getParent)
      }
    }
    // All the URLs of this classloader and its parent classloaders
    val classpath = collectClassPath(this.getClass.getClassLoader).mkString(java.io.File.pathSeparator)

    val s = new Settings()
    // With no outputDir, the output location is left at the Settings default.
    if (outputDir != null) {
      s.outputDirs.setSingleOutput(AbstractFile.getDirectory(outputDir))
    }
    s.processArguments(List(
      "-bootclasspath", bootClasspath,
      "-classpath", classpath,
      "-usejavacp",
      "-deprecation"), processAll = true)

    val g = new Global(s, r)
    // Creating the Run compiles nothing until its compile method is called with sources.
    new g.Run
  }

}
