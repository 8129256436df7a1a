/*
 * Runs a StaticColumnsCreatorProcessor row by row inside Spark. The adapter packs the processor's
 * required input columns into a struct and passes it through a UDF built from
 * StaticColumnsCreatorFunc. It then unpacks the returned struct into the output columns. The
 * function object is shipped to executors, where it resolves resource files lazily. process uses
 * whatever mapping setResourceMapping last stored.
 */
package com.daltetra.dip.shaker

import scala.collection.JavaConverters._
import org.apache.spark.sql.functions.{coalesce, col, struct}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.encoders.RowEncoder
import com.daltetra.dip.coremodel.SchemaColumn
import com.daltetra.dip.shaker.processors.StaticColumnsCreatorProcessor
import com.daltetra.dip.datasets.Type
import com.daltetra.dip.spark.dkuToSpark
import com.daltetra.dip.spark.dkuToSparkObj
import org.apache.log4j.Logger
import com.daltetra.dip.remoterun.RemoteRunLocalFilesHelper

class StaticColumnsCreatorFunc(val processor : StaticColumnsCreatorProcessor, resourceMapping : Map[String, String], sparkFilesOverrideLocation : String, inputColumns: Array[String], fields: Array[SchemaColumn]) extends Serializable {
  /**
   * Being transient and lazy, this map is not serialized with the function; each executor builds
   * it on first use from the mapping and override location.
   */
  @transient
  lazy val resourceFiles = ProcessorWithResourceFilesNS.getResourceFiles(resourceMapping, sparkFilesOverrideLocation)
  
  /**
   * Calls processor.init on every row, then gathers input values in inputColumns order. Produced
   * values are matched to fields by position, and zip drops any values beyond the number of
   * fields.
   */
  def apply : (org.apache.spark.sql.Row => Row) = { in =>
  
    processor.init(resourceFiles.asJava)
    val input = new StaticColumnsCreatorProcessor.Input
    
    for (iv <- inputColumns) {
      input.values.add(in.getAs(iv))
    }
    
    val output = processor.produceRow(input)
    
    org.apache.spark.sql.Row.fromSeq(output.values.asScala.zip(fields).map(t => t._2.getType match {
      // Array, object and map values are converted to Spark forms; any other type passes through
      // unchanged.
      case Type.ARRAY | Type.OBJECT | Type.MAP => dkuToSparkObj(t._1, t._2)
      case _ => t._1
    }))
  }
  
  
}

class StaticColumnsCreatorAdapterNS(val processor: StaticColumnsCreatorProcessor) extends NativeSparkProcessor with ProcessorWithResourceFilesNS {

  /**
   * Stays null until setResourceMapping is called.
   */
  var resourceMapping : Map[String, String] = null
  
  private val logger = Logger.getLogger("dku.shaker.scca")
    
  override def setResourceMapping(resourceMapping : Map[String, String]) = {
    this.resourceMapping = resourceMapping
  }

  override def process(df: DataFrame) = {
    val inputColumns = processor.getRequiredInputs.asScala
    val outputColumns = processor.getProducedOutputs.asScala

    var outputStruct = new StructType()
    for (oc <- outputColumns) {
      outputStruct = outputStruct.add(dkuToSpark(oc))
    }
    
    // Local path
    val sparkFilesOverrideLocation = RemoteRunLocalFilesHelper.getSparkFilesEquivalentLocation()
    logger.info(s"PWRF using sparkFilesOverride= ${sparkFilesOverrideLocation}")
    val processFunc = new StaticColumnsCreatorFunc(processor, resourceMapping, sparkFilesOverrideLocation, inputColumns.toArray, outputColumns.toArray).apply

    // Builds the input encoder from the DataFrame's own field types; df.schema(c) throws if a
    // required column is absent.
    val inputColumnsStructType = StructType(inputColumns.map { c => 
      df.schema(c)
    })
    import org.apache.spark.daltetra.compat._

    val processUDF = makeUdf(processFunc, outputStruct, Option(org.apache.spark.sql.catalyst.encoders.ExpressionEncoder(inputColumnsStructType)) :: Nil) 

    val inputColumnsStruct = struct(inputColumns.map { c => col(c) } : _*)
    // All outputs land in one temporary struct column, whose fields are copied out below.
    val dfWithProcessed = df.withColumn("__ssca_output", processUDF(inputColumnsStruct))

    // Unnest the struct to the target column names
    val dfWithFlattened = outputColumns.foldLeft(dfWithProcessed) {
      case (curDF, ocol) => {
        // Tests the original df schema, not curDF. For an existing column, coalesce keeps the old
        // value wherever the processor returned null: output x null with input x=5 gives 5.
        if (df.schema.fieldNames.contains(ocol.getName)) {
          // overwriting a column
          curDF.withColumn(ocol.getName, coalesce(col("__ssca_output." + ocol.getName), df.col(ocol.getName)))
        } else {
          // new column
          curDF.withColumn(ocol.getName, col("__ssca_output." + ocol.getName))
        }
      }
    }

    // Drops the temporary struct so only the unnested columns remain.
    dfWithFlattened.drop("__ssca_output")

  }
}
