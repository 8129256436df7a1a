package com.daltetra.dip.spark.ml

import com.daltetra.dip.coremodel.ConditionalOutput
import com.daltetra.dip.spark.SparkLocal
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The scoring and evaluation jobs' conditional outputs: the first matching rule's output, else the default, as the backend's scorer gives them */
class ConditionalOutputTransformerTest {
  @Test def missingInputGetsTheDefaultOutput(): Unit = {
    SparkLocal.configure()
    val ss = SparkSession.builder().getOrCreate()
    try {
      val df = ss.createDataFrame(Seq((1, Some(0.2)), (2, Some(0.8)), (3, None))).toDF("id", "p")
      val rule = new ConditionalOutput.Rule
      rule.operation = ConditionalOutput.ComparisonOperation.LT
      rule.operand = 0.5
      rule.output = "low"
      val co = new ConditionalOutput
      co.name = "band"
      co.input = "p"
      co.rules.add(rule)
      co.defaultOutput = "high"
      val out = new ConditionalOutputTransformer().setOutputs(Array(co)).transform(df)
      assertEquals(Seq("1,low", "2,high", "3,high"), out.select("id", "band").collect().map(_.mkString(",")).sorted.toSeq)
    } finally {
      ss.stop()
    }
  }
}
