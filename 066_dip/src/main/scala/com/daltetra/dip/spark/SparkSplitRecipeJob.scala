/*
 * Splits one input dataset into several outputs on Spark. After the input is opened, a prepare
 * query builds an enriched frame that is persisted and registered as a temp table. In RANDOM mode
 * its rows are divided by the outputs' shares; otherwise each output selects its schema columns
 * from that table through its own WHERE clause. Outputs listed as empty get a zero-row frame with
 * their schema.
 */
package com.daltetra.dip.spark

import com.daltetra.dip.SparkSQLLikeJob
import com.daltetra.dip.dataflow.exec.split.{SplitRecipeJobDef, SplitRecipePayloadParams}
import com.daltetra.dip.remoterun
import com.daltetra.dip.utils.registerTempTableProperly
import org.apache.log4j.Logger
import org.apache.spark.SparkContext
import org.apache.spark.sql.Row

import scala.collection.JavaConverters._

object SparkSplitRecipeJob extends SparkSQLLikeJob {
  override protected val logger = Logger.getLogger("dku.spark.recipe.split")
  override def run(descFilePath: String): SparkContext = {
    val ENRICHED_INPUT_TEMP_TABLE_NAME = "__dku_enriched_input"

    logger.info("Reading job descriptor")

    val desc = remoterun.getFromResourceOrFile[SplitRecipeJobDef](descFilePath)

    logger.info("Creating Spark context")

    val (sc, ss, _) =
      if (desc.useGlobalMetastore) {
        setupSparkSession(GlobalMetastoreHiveConfig("SparkSQLRecipeJob"), Some(desc.metastoreDatabase))
      } else {
        setupSparkSession(LocalMetastoreHiveConfig(runDir, "SparkSQLRecipeJob"), None)
      }

    val dsc = new StdDaltetraSparkContext

    openInputDataset(sc, ss, dsc, desc.input, desc.readParams)

    logger.info(s"Registering tempTable '$ENRICHED_INPUT_TEMP_TABLE_NAME' \n ${desc.prepareSqlQuery}")
    // Persisted because RANDOM mode or the several WHERE queries read it more than once; the temp
    // table name is what each split query selects FROM.
    val input = ss.sql(desc.prepareSqlQuery).persist()
    registerTempTableProperly(input, ENRICHED_INPUT_TEMP_TABLE_NAME)

    desc.splitMode match {
      case SplitRecipePayloadParams.Mode.RANDOM =>
        val outputs = desc.outputs.asScala
        // Columns come from the first output's schema only, so every random output gets the same
        // column set.
        val outputSchema = outputs.head.outputSchema.asScala

        //Only keep output schema columns
        val inputWithOutputSchema = input.select(input.columns.toList.filter(col => outputSchema.exists(x => x.getName == col)).map(x => input(x)): _*)

        val weights = outputs.map(_.share.toDouble)
        val totalWeight = weights.sum
        // Shares are taken as percentages, and if they sum to less than 100 an extra weight takes
        // the remainder: shares 30 and 50 give weights 30, 50, 20. That extra split has no output
        // in the zip below, so its rows are written nowhere.
        if(totalWeight < 100){
          weights.append(100 - totalWeight)
        }
        val randomOutputs = inputWithOutputSchema.randomSplit(weights.toArray, desc.randomSeed)
        for ((output, df) <- outputs.zip(randomOutputs)) {
          saveOutputDataset(dsc, df, output.outputFullName, output.outputPartition, desc.writeSchema, output.writeMode)
        }

      case _ =>
        for (output <- desc.outputs.asScala) {
          val outputSchema = output.outputSchema.asScala
          // Column names are backquoted so names with spaces or reserved words still parse; the
          // WHERE clause is appended as given.
          val sqlSelectFrom = s"SELECT \n${outputSchema.map(c => s"`${c.getName}`").mkString(", \n")}\nFROM `$ENRICHED_INPUT_TEMP_TABLE_NAME`"

          val splitQuery = s"$sqlSelectFrom\nWHERE ${output.sqlWhereClause}"

          logger.info(s"SparkSQL query for building '${output.outputFullName}' \n $splitQuery")

          val df = ss.sql(splitQuery)

          saveOutputDataset(dsc, df, output.outputFullName, output.outputPartition, desc.writeSchema, output.writeMode)
        }
    }

    for (emptyOutput <- desc.emptyOutputs.asScala) {
      val outputDFSchema = org.apache.spark.sql.types.StructType(emptyOutput.outputSchema.asScala.map(c => dkuToSpark(c)).toSeq)
      val df = ss.createDataFrame(sc.emptyRDD[Row], outputDFSchema)

      saveOutputDataset(dsc, df, emptyOutput.outputFullName, emptyOutput.outputPartition, desc.writeSchema, emptyOutput.writeMode)
    }

    sc
  }
}
