package com.daltetra.dip.spark

import java.io.File
import java.nio.file.{Files, Path}
import java.util.Properties

import org.apache.spark.SparkContext
import org.apache.spark.sql.execution.streaming.LongOffset
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Spark compatibility helpers that the jobs, notebooks and streams rest on */
class CompatTest {
  @TempDir var dir: Path = _

  @Test def streamOffsetsBecomeOrdinals(): Unit = {
    assertEquals((0, 10), compat.offsetObjectsToOffsets(None, LongOffset(9)))
    assertEquals((5, 10), compat.offsetObjectsToOffsets(Some(LongOffset(4)), LongOffset(9)))
  }

  @Test def kafkaGroupIdWinsOverPrefix(): Unit = {
    val props = new Properties()
    props.setProperty("group.id.prefix", "pre")
    assertEquals((Map(), Map("groupIdPrefix" -> "pre")), compat.addGroupIdProperties(props, Map(), Map()))
    props.setProperty("group.id", "g")
    assertEquals((Map("kafka.group.id" -> "g"), Map()), compat.addGroupIdProperties(props, Map(), Map()))
  }

  @Test def multiclassMetricsAreMacroAverages(): Unit = {
    SparkLocal.configure()
    val sc = SparkContext.getOrCreate()
    try {
      // (prediction, label): label 0 predicted right 3 times of 4, label 1 right 2 times of 2
      val m = new compat.AdvancedMulticlassMetrics(sc.parallelize(Seq((0.0, 0.0), (0.0, 0.0), (0.0, 0.0), (1.0, 0.0), (1.0, 1.0), (1.0, 1.0))))
      assertEquals(5.0 / 6, m.accuracy_, 1e-9)
      assertEquals((0.75 + 1.0) / 2, m.averageRecall, 1e-9)
      assertEquals(Map("a" -> Map("a" -> 3.0, "b" -> 1.0), "b" -> Map("a" -> 0.0, "b" -> 2.0)), m.confusion(IndexedSeq("a", "b")))
      val jar = new File(dir.toFile, "a|b%c.jar")
      Files.write(jar.toPath, Array[Byte]())
      compat.addJarDynamically(jar, sc)
      assertTrue(sc.listJars().exists(_.endsWith("a%7Cb%25c.jar")), sc.listJars().toString)
    } finally {
      sc.stop()
    }
  }
}
