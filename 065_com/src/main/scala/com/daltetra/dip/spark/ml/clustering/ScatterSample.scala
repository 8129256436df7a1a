/*
 * Writes the header, c and cluster lists and each row of values to their own text files. serialize
 * writes them tab-separated into a given folder. toZipArchive writes them one item per line into a
 * temporary folder, zips that folder and then deletes it. Row files are named by their index, so
 * three rows become files 0, 1 and 2.
 */
package com.daltetra.dip.spark.ml.clustering

import java.io._
import java.util.zip.{ZipEntry, ZipOutputStream}
import org.apache.commons.io.FileUtils

case class ScatterSample(header:List[String], values:List[List[Any]], c:List[Double], cluster:List[String]) {
  import ScatterSample._
  def serialize(folderName: String) = {
    // One tab-separated file per series
    def printSeries(out: String, items: List[Any]) = {
      printToFile(new File(folderName + "/" + out)) { p => p.print(items.mkString("\t")) }
    }
    printSeries("header", header)
    printSeries("c", c)
    printSeries("cluster", cluster)
    values.zipWithIndex foreach {
      case (v, i) => printSeries(i.toString, v)
    }
  }

  private def toFolder(folder: String): Unit = {
    // One file per series, one item per line
    def printSeries(out: String, items: List[Any]) = {
      printToFile(new File(folder + "/" + out)) { p => p.print(items.mkString("\n")) }
    }
    printSeries("header", header)
    printSeries("c", c)
    printSeries("cluster", cluster)
    values.zipWithIndex foreach {
      case (v, i) => printSeries(i.toString, v)
    }
  }

  def toZipArchive(folder: String) = {
    val root = new File(folder)
    val files = new File(root, "tmp_scatter_files")
    // mkdir also returns false when the folder already exists, so a leftover tmp_scatter_files
    // folder makes this throw.
    if (!files.mkdir()) throw new IllegalStateException("No write permission or incorrect path specified")
    toFolder(files.getAbsolutePath)
    val zipPath = new File(root, "scatter_sample.zip").getAbsolutePath
    val fout = new FileOutputStream(zipPath)
    val zout = new ZipOutputStream(fout)
    // Entries are flat file names with no folder prefix, so the archive unpacks to loose files.
    for (f <- files.listFiles()) {
      zout.putNextEntry(new ZipEntry(f.getName))
      val fis = new FileInputStream(f)
      val in = new BufferedInputStream(fis)
      var b = in.read()
      // read returns -1 at the end of the stream, so each byte is copied until the file is
      // exhausted.
      while (b > -1) {
        zout.write(b)
        b = in.read()
      }
      in.close()
      fis.close()
      zout.closeEntry()
    }
    zout.close()
    fout.close()
    FileUtils.deleteDirectory(files)
  }
}

object ScatterSample {
  def printToFile(f: File)(op: PrintWriter => Unit) {
    val p = new PrintWriter(f, "UTF-8")
    try { op(p) } finally { p.close() }
  }
}
