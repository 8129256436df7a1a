/*
 * Adapts one Spark API version to the interfaces the rest of the program uses: Hive context
 * creation and detection, file reading, vector and labeled-point conversions, multiclass metrics,
 * streaming offsets, Kafka group id options, H2O and custom-estimator hooks, and an embedded Jetty
 * server for the Scala kernel. Most members are thin forwarders or type aliases, so callers can
 * stay unchanged across Spark versions. The kernel server path runs from ScalaKernelServer through
 * ScalaKernelServlet, which wraps raw servlet objects in ScalaKernelServletRequest and
 * ScalaKernelServletResponse before handing them to the shared logic. The nested compat package
 * builds resolved row encoders that toRDDWithSchema and SparkInternalRowEncoder use.
 */
package com.daltetra.dip.spark

import java.io.{File, InputStream, PrintWriter}
import java.util.Properties

import com.daltetra.dip.sek.{ScalaKernelServerBase, ScalaKernelServletLogicBase, ScalaServletRequest, ScalaServletResponse}
import com.daltetra.dip.spark.ml.h2o.H2OSupport
import com.daltetra.dip.utils.ExceptionUtils
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}
import org.apache.log4j.Logger
import org.apache.spark.ml.Estimator
import org.apache.spark.ml.classification.LogisticRegressionModel
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.ml.feature.LabeledPoint
import org.apache.spark.ml.regression.LinearRegressionModel
import org.apache.spark.mllib.evaluation.MulticlassMetrics
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.encoders.{ExpressionEncoder, RowEncoder}
import org.apache.spark.sql.catalyst.expressions.GenericRow
import org.apache.spark.sql.execution.streaming.{Offset, LongOffset}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.{DataFrame, SQLContext, Row, Column, SparkSession}
import org.apache.spark.sql.types.{DataType, StructType}
import org.apache.spark.util.LongAccumulator
import org.sparkproject.jetty.server.{ServerConnector, Server}
import org.sparkproject.jetty.servlet.{ServletHolder, ServletContextHandler}

import scala.reflect.ClassTag
import scala.reflect.runtime.{universe => ru}
import scala.language.implicitConversions
import scala.tools.reflect.ToolBox
import scala.util.Try

/*
 * It provides compatibility between different versions of Spark
 */

package object compat {
    
  /** Add jar to the Spark Context's (py)spark.jars -- does not affect the contexts' classloader, which must be provided with a static addJar
   */
  def addJarDynamically(jarFile: File, sc: org.apache.spark.SparkContext) = {
        // "%" is escaped before "|" so that the "%" in the inserted "%7C" is not escaped a second
        // time; a path like /a|b%c becomes /a%7Cb%25c.
        val url = jarFile.getAbsolutePath.replace("%", "%25").replace("|", "%7C")
        sc.addJar("file://"+url)
    }
    
  def instantiateHiveContext(hiveConfig: Map[String,String], sparkContext: SparkContext) : Try[SQLContext] = {
    Try {
      // The class is looked up by name and built through its SparkContext constructor, so a
      // missing Hive class or a constructor error ends up as a Failure of the returned Try rather
      // than a thrown exception.
      val c = Class.forName("org.apache.spark.sql.hive.HiveContext").getDeclaredConstructor(classOf[SparkContext]).newInstance(sparkContext).asInstanceOf[SQLContext]
      hiveConfig foreach {
        // An AnalysisException on one key is only logged, and the loop moves on to the next key;
        // any other exception from setConf ends the Try as a Failure.
        case (k,v) => try { c.setConf(k,v) } catch {
          case sqlE : org.apache.spark.sql.AnalysisException =>
            Logger.getLogger("dku.spark.hive").warn(s"Unable to set property ${k} : ${ExceptionUtils.getMessageWithCauses(sqlE)}")
        }
      }
      c
    }
  }

    // Returns true at once when the SQLContext is a HiveContext. Otherwise it calls sessionState
    // and then catalog through Scala runtime reflection and compares the catalog's simple class
    // name; any Throwable along the way yields false.
    def isHiveContext(sparkSession: SparkSession): Boolean = {
        if (sparkSession.sqlContext.isInstanceOf[HiveContext]) {
            return true
        }

        // Checks through reflection whether the SparkSession is a Hive one:
        //   sparkSession.sessionState.catalog.isInstanceOf[HiveSessionCatalog]
        try {
            val sparkSessionClass = sparkSession.getClass
            val mirror = ru.runtimeMirror(sparkSessionClass.getClassLoader)
            val sparkSessionSymbol = mirror.classSymbol(sparkSessionClass)

            // The mirror is built with a SparkSession ClassTag so that sessionState can be invoked
            // on the runtime instance.
            val sparkSessionMirror = mirror.reflect(sparkSession)(ClassTag(classOf[SparkSession]))

            val sessionStateSymbol = sparkSessionSymbol.toType.member(ru.TermName("sessionState"))
            if (sessionStateSymbol == null || !sessionStateSymbol.isMethod) false
            val sessionState = sparkSessionMirror.reflectMethod(sessionStateSymbol.asMethod).apply()

            val sessionStateMirror = mirror.reflect(sessionState)(ClassTag.Any)
            val catalogSymbol = mirror.classSymbol(sessionState.getClass).toType.member(ru.TermName("catalog"))
            if (catalogSymbol == null || !catalogSymbol.isMethod) false
            val catalog = sessionStateMirror.reflectMethod(catalogSymbol.asMethod).apply()

            // The class name is compared as a string, so the Hive catalog class never has to be
            // loaded here.
            return catalog != null && catalog.getClass.getSimpleName == "HiveSessionCatalog"
        } catch {
            case _: Throwable => false
        }
    }    

    type DataFrameLike = org.apache.spark.sql.Dataset[_]
    
    // A function value, not a method, so it can be passed where a DataFrame => Boolean is
    // expected.
    def isStreamingDf : DataFrame => Boolean = { df => df.isStreaming }
    
    implicit def dataset2DataFrame(ds: org.apache.spark.sql.Dataset[_]) = ds.toDF
    
    // Every path is loaded through the reader it is given, and options set on that reader before
    // the call are kept.
    def getNativeReaderDataframe(dataFrameReader : org.apache.spark.sql.DataFrameReader, sparkSession: org.apache.spark.sql.SparkSession, paths: String*) : org.apache.spark.sql.DataFrame = {
        // Recursive support is not available in Spark < 3.0. Enable it if possible
        if (sparkSession.sparkContext.version.compareTo("3.")>=0 && sparkSession.conf.get("spark.dku.use.recursiveFileLookup", "true").toBoolean) {
            dataFrameReader.option("recursiveFileLookup", "true")
        }
        dataFrameReader.load(paths:_*)
    }
    
    type SQLContextOrSparkSessionForSparklyr = org.apache.spark.sql.SparkSession
    
    def getSQLContextForSparklyr(ssc: SQLContextOrSparkSessionForSparklyr): org.apache.spark.sql.SQLContext = {
    	ssc.sqlContext
    }

    type MLVector = org.apache.spark.ml.linalg.Vector
    type MLSparseVector = org.apache.spark.ml.linalg.SparseVector
    type MLDenseVector = org.apache.spark.ml.linalg.DenseVector
    val MLVectors = org.apache.spark.ml.linalg.Vectors

    type MLVectorUDT = org.apache.spark.ml.daltetra.compat.MLVectorUDT
    val mlVectorType: DataType = org.apache.spark.ml.daltetra.compat.mlVectorType

    implicit def mllib2mlVector(vector: org.apache.spark.mllib.linalg.Vector): org.apache.spark.ml.linalg.Vector = vector.asML
    // Dense vectors are rebuilt from their values, and sparse vectors keep their size, indices and
    // values. A vector of any other runtime class would raise a MatchError.
    implicit def ml2mllibVector(vector: org.apache.spark.ml.linalg.Vector): org.apache.spark.mllib.linalg.Vector = {
        vector match {
            case dv: org.apache.spark.ml.linalg.DenseVector => Vectors.dense(dv.values)
            case sv: org.apache.spark.ml.linalg.SparseVector => Vectors.sparse(sv.size, sv.indices, sv.values)
        }
    }

    type MLLabeledPoint = org.apache.spark.ml.feature.LabeledPoint
    implicit def mllib2mlLabeledPoint(lp: org.apache.spark.mllib.regression.LabeledPoint): LabeledPoint = {
        // The label is copied as-is, and the features go through mllib2mlVector.
        LabeledPoint(lp.label, mllib2mlVector(lp.features))
    }

    def isNull(c: Column) = org.apache.spark.sql.functions.isnull(c)
    
    def getLogitCoefficients(lrm: LogisticRegressionModel): MLVector = lrm.coefficients
    
    def getLinregCoefficients(lrm: LinearRegressionModel): MLVector = lrm.coefficients

    def dku_to_json(c: Column) = org.apache.spark.sql.functions.to_json(c)

    def makeLongAccumulator(name: String, sc: SparkContext): LongAccumulator = {
        sc.longAccumulator(name)
    }

    // Adds unweighted per-class averages to MulticlassMetrics: each average is the plain mean over
    // the labels, so every class counts the same however many rows it has.
    class AdvancedMulticlassMetrics(predictionsAndLabels: RDD[(Double, Double)]) extends MulticlassMetrics(predictionsAndLabels) {
        lazy val numClasses = labels.length
        /**
         * With no labels, numClasses is 0 and the mean is 0.0/0, which gives NaN.
         */
        lazy val f1 = labels.map(fMeasure(_)).sum / numClasses
        lazy val averageRecall = labels.map(recall(_)).sum / numClasses
        lazy val averagePrecision = labels.map(precision(_)).sum / numClasses
        /**
         * The diagonal sum divided by the total count. For the confusion matrix [[3,1],[0,4]] this
         * is 7/8 = 0.875, so hammingLoss_ is 0.125.
         */
        lazy val accuracy_ = (0 until numClasses).map(i => confusionMatrix(i, i)).sum / confusionMatrix.toArray.sum
        lazy val hammingLoss_ = 1.0 - accuracy_

        def confusion(names: IndexedSeq[String]) = {
            val mat = confusionMatrix
            // Maps each label value to its row and column position in confusionMatrix.
            val tempMapping = labels.zipWithIndex.toMap
            // Position i in names is read as the label value i.0, which is then mapped to its
            // matrix position. The result is a nested map from the predicted-side name to the
            // other name to the count.
            def c(i: Int, j: Int) = mat(tempMapping(i), tempMapping(j))
            (for (i <- names.indices) yield names(i) -> (for (j <- names.indices) yield names(j) -> c(i, j)).toMap).toMap
        }
    }

    // For "features" and 3 this gives features.0, features.1 and features.2.
    def h2oNumericalFeatureVectorToNames(featuresColumn: String, nNumericVar: Integer) = {
        (0 until nNumericVar).map(featuresColumn + "." + _)
    }

    def toRDDWithSchema(df: DataFrame): RDD[Row] = {
        // The encoder is resolved and bound once on the driver; its deserializer is then applied
        // to each InternalRow of the executed plan.
        val resolvedEncoder = compat.encoders.boundSparkRowEncoder(df.schema)
        df.queryExecution.toRdd.map(resolvedEncoder.createDeserializer())
    }

    // Converts streaming offsets to 1-based ordinals; a missing start counts as offset -1
    def offsetObjectsToOffsets(start: Option[Offset], end: Offset): (Int, Int) = {
        // With start None and end LongOffset(4), the result is (0, 5). An offset of any other
        // class throws ClassCastException.
        val startOrdinal = start.getOrElse(new LongOffset(-1L)).asInstanceOf[LongOffset].offset.toInt + 1
        val endOrdinal = end.asInstanceOf[LongOffset].offset.toInt + 1
        (startOrdinal, endOrdinal)
    }

    def commitOffsetToOffset(end: Offset): LongOffset = end.asInstanceOf[LongOffset]

    // "group.id" takes precedence: it is copied to the Kafka options as kafka.group.id, and
    // "group.id.prefix" is then ignored. Only when "group.id" is absent is the prefix passed to
    // the Spark options as groupIdPrefix. With neither key present, both maps come back unchanged.
    def addGroupIdProperties(props: Properties, kafkaOptions: Map[String, String], sparkOptions: Map[String, String]): (Map[String, String], Map[String, String]) = {
        if (props.containsKey("group.id")) {
            (kafkaOptions + ("kafka.group.id" -> props.getProperty("group.id")), sparkOptions)
        } else if (props.containsKey("group.id.prefix")) {
            (kafkaOptions, sparkOptions + ("groupIdPrefix" -> props.getProperty("group.id.prefix")))
        } else {
            (kafkaOptions, sparkOptions)
        }
    }
    
    trait H2OSupportHooks {
        /**
         * Copies every H2O option into the given SparkConf, so it has to run before the
         * SparkContext is built from that conf.
         */
        def fillSparkConfWithH2O(conf : SparkConf) = H2OSupport.h2oSparkOptions.foreach { case (k, v) => conf.set(k, v) }
        def startH2OContext(sparkContext : SparkContext) = H2OSupport.setSparkContext(sparkContext)
        def stopH2OContext() = H2OSupport.stopH2OContext();
    }
    
    trait MLLibSupportHooks {
        def getCustomEstimator(initializationCode : String): Estimator[_] = {
            // Parses, compiles and runs the code string with a toolbox built from this class's
            // loader. The code's final value must be an Estimator, or the cast throws
            // ClassCastException; parse and compile errors also propagate to the caller.
            val tb = ru.runtimeMirror(getClass.getClassLoader).mkToolBox()
            val rslt = tb.compile(tb.parse(initializationCode)).apply().asInstanceOf[Estimator[_]]
            rslt
        }
    }

    type ScalaKernelServletRequestT = ScalaKernelServletRequest
    type ScalaKernelServletResponseT = ScalaKernelServletResponse

    case class ScalaKernelServletRequest(req: HttpServletRequest) extends ScalaServletRequest {
        override def getHeader(contentType: String): String = req.getHeader(contentType)
        override def getPathInfo(): String = req.getPathInfo
        override def getCharacterEncoding(): String = req.getCharacterEncoding
        override def getInputStream(): InputStream = req.getInputStream
        override def getQueryString(): String = req.getQueryString
    }
    
    case class ScalaKernelServletResponse(resp: HttpServletResponse) extends ScalaServletResponse {
        override def setStatus(status: Int): Unit = resp.setStatus(status)
        override def sendError(status: Int): Unit = resp.sendError(status)
        override def setContentType(contentType: String): Unit = resp.setContentType(contentType)
        override def getWriter(): PrintWriter = resp.getWriter
    }

    class ScalaKernelServletLogic(sharedSecret: String, sparkContext: SparkContext, sparkSession: SparkSession, isHiveQL: Boolean) 
        extends ScalaKernelServletLogicBase[ScalaKernelServletRequest, ScalaKernelServletResponse](sharedSecret, sparkContext, sparkSession, isHiveQL)

    // Each request is wrapped in the case-class adapters so that the shared logic sees only the
    // ScalaServletRequest and ScalaServletResponse interfaces.
    class ScalaKernelServlet(val logic: ScalaKernelServletLogicBase[ScalaKernelServletRequest, ScalaKernelServletResponse]) extends HttpServlet {
        override protected def service(req: HttpServletRequest, resp: HttpServletResponse) : Unit = {
            // Impedence matching
            logic.service(ScalaKernelServletRequest(req), ScalaKernelServletResponse(resp))
        }
    }

    class ScalaKernelServer(logic: ScalaKernelServletLogicBase[ScalaKernelServletRequest, ScalaKernelServletResponse]) 
            extends ScalaKernelServerBase[ScalaKernelServletRequest, ScalaKernelServletResponse](logic) {
        /**
         * Both fields stay null until start runs, so getLocalPort and join must only be called
         * after start.
         */
        var server: Server = null
        var sc: ServerConnector = null
        override def start(): Unit = {
            // Port 0 lets the connector pick a free port, which getLocalPort reports once the
            // server has started.
            server = new Server(0)
            val sch = new ServletContextHandler()
            // Allows form bodies of up to 100,000,000 bytes.
            sch.setMaxFormContentSize(100 * 1000 * 1000)
            sch.setContextPath("/")
            server.setHandler(sch)     
            // Every path under /scala/ goes to the single kernel servlet.
            sch.addServlet(new ServletHolder(new ScalaKernelServlet(logic)), "/scala/*")
            // Takes the first connector, the one that new Server(0) set up.
            sc = server.getConnectors()(0).asInstanceOf[ServerConnector]
            sc.setIdleTimeout(-1)
            server.start()  
        }
        override def getLocalPort(): Int = {
            sc.getLocalPort
        }
        override def join(): Unit = {
            server.join()
        }
    }
}

package compat {

    // Encoders
    object encoders {
        /**
         * Creates a Spark Row Encoder that has been resolved and bound, and can therefore
         * be directly used for deserialization.
         */
        def boundSparkRowEncoder(schema: StructType): ExpressionEncoder[Row] = {
            // Resolving and binding the encoder against the schema lets it be used directly,
            // without further analysis.
            ExpressionEncoder(schema).resolveAndBind()
        }
    }

    /**
     * Uniform wrapper around the Spark Row Encoder API.
     */
    case class SparkInternalRowEncoder(schema: StructType) {
        /**
         * Lazy, so the serializer is built on the first apply call and then reused for each later
         * row.
         */
        lazy val encoder = compat.encoders.boundSparkRowEncoder(schema).createSerializer()

        def apply(row: GenericRow): InternalRow = encoder.apply(row)
    }
}
