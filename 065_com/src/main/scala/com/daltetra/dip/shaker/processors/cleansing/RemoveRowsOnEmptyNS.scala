/*
 * Filters the rows of a Spark DataFrame by whether any selected column is empty. A value counts as
 * empty when it is null, and a column mapped to the STRING type is also empty at zero length. Each
 * column gives one test, the tests are OR-ed together, and the keep flag decides whether matching
 * rows are kept or dropped.
 */
package com.daltetra.dip.shaker.processors.cleansing

import com.daltetra.dip.datasets.Type
import com.daltetra.dip.shaker.{AppliesToNS, NativeSparkProcessor}
import com.daltetra.dip.shaker.model.StepParams
import com.daltetra.dip.shaker.processors.cleansing.RemoveRowsOnEmpty.Parameter
import com.daltetra.dip.spark.sparkToDku
import org.apache.log4j.Logger
import org.apache.spark.sql.functions

class RemoveRowsOnEmptyNS(val param : StepParams) extends NativeSparkProcessor with AppliesToNS {

  val p = param.asInstanceOf[Parameter]
  private val logger = Logger.getLogger("dku.shaker.processors.cleansing")

  def process(df : org.apache.spark.sql.DataFrame) : org.apache.spark.sql.DataFrame = {
    val columns = getColumns(p, df)

    val columnsWithTypes = columns.map(c => (functions.col(c), sparkToDku(df.schema(c)).getType))
    val nullityTests = columnsWithTypes.map(ct => ct match {
      // Strings also count as empty when they have zero length
      case (c, Type.STRING) => c.isNull or functions.length(c) === 0
      case (c, _) => c.isNull
    })
    // At least one column must be selected, because reduce throws on an empty sequence; tests a, b
    // and c combine as (a or b) or c.
    val anyNullCond = nullityTests.reduce((c1, c2) => c1 or c2)

    if (p.keep) df.where(anyNullCond) else df.where(!anyNullCond)
  }
}
