package com.daltetra.dip.spark

import org.apache.commons.lang.mutable.MutableInt
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The pipeline's dataframe registry: keys, read counts and the union of partitions */
class SparkPipelineJobTest {
  @Test def registryCountsReadsAndUnionsPartitions(): Unit = {
    SparkLocal.configure()
    val ss = SparkSession.builder().getOrCreate()
    try {
      import ss.implicits._
      val reg = SparkPipelineJob.dfRegistry
      reg.clear()
      reg.put(SparkPipelineJob.regID("PROJ.ds", "2020"), SparkPipelineJob.DFWithInputUsageRefcount(Seq(1, 2).toDF("v"), new MutableInt(0)))
      reg.put(SparkPipelineJob.regID("PROJ.ds", "2021"), SparkPipelineJob.DFWithInputUsageRefcount(Seq(3).toDF("v"), new MutableInt(0)))
      assertEquals("PROJ.ds%%2020%%2021", SparkPipelineJob.regID("PROJ.ds", List("2020", "2021")))

      val both = SparkPipelineJob.getFromRegistryWithIncref("PROJ.ds", List("2020", "2021"))
      assertEquals(Seq(1, 2, 3), both.as[Int].collect().toSeq.sorted)
      SparkPipelineJob.getFromRegistryWithIncref("PROJ.ds", List("2020"))
      assertEquals(2, reg("PROJ.ds%%2020").refcount.intValue)
      assertEquals(1, reg("PROJ.ds%%2021").refcount.intValue)

      assertThrows(classOf[AssertionError], () => SparkPipelineJob.getFromRegistryWithIncref("PROJ.ds", List("NP")))
    } finally {
      ss.stop()
    }
  }
}
