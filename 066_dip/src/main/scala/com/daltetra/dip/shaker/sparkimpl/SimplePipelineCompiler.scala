/*
 * Runs a list of script steps as a streaming row pipeline over each partition of an RDD of
 * semi-known rows, and returns the resulting RDD. On the driver, build reads plugin state, the
 * Spark files location, the variables context (as JSON) and the remote API settings, and these
 * values are captured by the partition closure. On each partition, the closure rebuilds the
 * pipeline and attaches its last processor to a buffer. It then sets up resource files, resolved
 * parameters, subprocesses, factories and additional inputs before any row is fed to the head
 * processor. Rows are drained from that shared buffer after each input row and once more after
 * postProcess.
 */
package com.daltetra.dip.shaker.sparkimpl

import java.io.File

import com.daltetra.dip.DKUApp
import com.daltetra.dip.cli.CLISetup
import com.daltetra.dip.custom.PluginSettingsResolver
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import scala.collection.JavaConverters._
import com.daltetra.dip.datalayer._
import com.daltetra.dip.datalayer.semiimpl.{SemiKnownColumnFactory, SemiKnownRow, SemiKnownRowFactory}
import com.daltetra.dip.ProcessorWithSubProcess
import com.daltetra.dip.ProcessorWithResolvedParams
import com.daltetra.dip.ProcessorWithResourceFiles
import com.daltetra.dip.security.DSSAuthCtx
import com.daltetra.dip.server.SpringUtils
import com.daltetra.dip.shaker.{AdditionalInputsHelper}
import com.daltetra.dip.shaker.mrimpl.MRAdditionalInputsLoader
import com.daltetra.dip.shaker.model.{ProcessorScriptStep, ScriptStep, StepParamsWithVariablesContext}
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory.PipelineContext
import com.daltetra.dip.shaker.streamimpl.StreamPipelineFactory
import com.daltetra.dip.variables.HierarchicalVariablesContext
import org.apache.spark.sql.types.StructType

import com.daltetra.dip.plugins.HadoopJavaPluginsHelper
import com.daltetra.dip.plugins.HadoopJythonPluginsHelper
import com.daltetra.dip.remoterun.RemoteRunLocalFilesHelper
import com.daltetra.dip.shaker.resources.{ResourcesGatherer, YarnPythonBinsSetup}
import com.daltetra.dip.spark.StdDaltetraSparkContext
import com.daltetra.dip.remoterun.getTicketFromEnv
import org.apache.spark.SparkFiles
import com.daltetra.dip.utils.{DKULogger, JSON}

class SimplePipelineCompiler {
     /**
      * Only returns a lazy mapPartitions RDD: the pipeline is built and run on executors when an
      * action runs, once for every partition.
      */
     def build(sc:SparkContext, inputRDD:RDD[SemiKnownRow], outputSchema:StructType, steps:List[ProcessorScriptStep], resourceMapping:Map[String, String], processorContext:PipelineContext, projectKey:String, vc:HierarchicalVariablesContext, sparkConf:Map[String,String]):RDD[SemiKnownRow] = {

        // kill design-time reports
        steps.foreach(_.designTimeReport = null)

        // Plugin state is captured here and reloaded on each partition by the load calls, so
        // executors see the same plugins as the driver.
        val pwjs = HadoopJavaPluginsHelper.buildState()
        val pwjys = HadoopJythonPluginsHelper.buildState()

        // When this is null, executors use the SparkFiles root directory instead.
        val sparkFilesOverrideLocation = RemoteRunLocalFilesHelper.getSparkFilesEquivalentLocation()
        DKULogger.getLogger("dku.spark.entrypoint").info("SPC using sparkFilesOverride= " + sparkFilesOverrideLocation)

        // must be done here so all those values are actually evaluated here and then send in the closure

        val isJek = StdDaltetraSparkContext.flowSpec != null
        val apiTicket = getTicketFromEnv()
        // Serialized to a string so that each partition parses its own variables context before
        // the steps use it.
        val vcJson = JSON.json(vc)
        val apiURL = StdDaltetraSparkContext.apiRemoteURL
        val apiServerCert = StdDaltetraSparkContext.apiServerCert

        inputRDD.mapPartitions({ rowsIt =>
            // runs on the executors, once per partition
            val classicCF = new SemiKnownColumnFactory
            // Declares every output schema column in this partition's factory before rows arrive;
            // the mapped result is discarded.
            outputSchema.map { elem =>
                classicCF.column(elem.name)
            }
            val rf = new SemiKnownRowFactory()
                    
            HadoopJavaPluginsHelper.load(pwjs)
            HadoopJythonPluginsHelper.load(pwjys)

            PluginSettingsResolver.setupRemoteResolution(isJek, apiURL, apiServerCert, apiTicket)

            var sparkFilesDir = new File(SparkFiles.getRootDirectory());
            if (sparkFilesOverrideLocation != null) {
                DKULogger.getLogger("dku.spark.entrypoint").info("SPC/E using sparkFilesOverride= " + sparkFilesOverrideLocation)
                sparkFilesDir = new File(sparkFilesOverrideLocation)
            }

            val paths = sparkFilesDir.listFiles().map(_.getAbsolutePath).toList

            // Maps each resource name to the local path of the matching file among those listed in
            // the chosen directory.
            val localResourceMapping = ResourcesGatherer.getLocalResourceFiles(resourceMapping.asJava, paths.asJava).asScala

            // unserialize the variables context
            val vcExecutor = JSON.parse(vcJson, classOf[HierarchicalVariablesContext])
            // Only steps whose params implement StepParamsWithVariablesContext get the partition's
            // parsed context; other steps are left as they are.
            steps.filter(_.params.isInstanceOf[StepParamsWithVariablesContext]).foreach(_.params.asInstanceOf[StepParamsWithVariablesContext].setVariablesContext(vcExecutor))
            val streamPipeline = StreamPipelineFactory.build((steps: List[com.daltetra.dip.shaker.model.ScriptStep]).asJava, processorContext, true)

            // A pipeline with any non-streamable processor fails the task, because rows here are
            // only ever pushed one at a time.
            if (streamPipeline.hasNonStreamableProcessors) {
                throw new Exception("The script contains processors that can't be run in a stream context")
            }

            // The first processor must accept single input rows; any other type fails this cast.
            val headProcessor = streamPipeline.allProcessors.get(0).asInstanceOf[SingleInputRowProcessor]
            // Shared sink: the output processor appends to it while a row is processed, and the
            // iterator below empties it after each input row.
            val pipelineOutputBuffer = new scala.collection.mutable.ArrayBuffer[SemiKnownRow]

            val pipelineOutput = new ProcessorOutput {
                // Any row class other than SemiKnownRow is rejected, because the RDD element type
                // is SemiKnownRow.
                override def emitRow(dipRow: Row): Unit = dipRow match {
                    case x:SemiKnownRow => pipelineOutputBuffer += x
                    case _ => throw new IllegalArgumentException("Bad row class " + dipRow.getClass())
                }

                // Memory, cancel and last-row notifications are ignored by this sink.
                override def setMaxMemoryUsed(size: Long): Unit = Unit

                override def cancel(): Unit = Unit

                override def lastRowEmitted(): Unit = Unit
            }

            // The last processor must be a SingleOutputRowProcessor; otherwise the partition
            // throws before reading any row.
            streamPipeline.allProcessors.get(streamPipeline.allProcessors.size()-1) match {
                case x:SingleOutputRowProcessor => {
                    x.setProcessorOutput(pipelineOutput)

                    // setup processors (~ MR.mapSetup)

                    for (op <- streamPipeline.allProcessors.asScala) {
                        // Both plain processors and the processor wrapped by an SRPAdapter get the
                        // local files; the next two loops use the same pattern.
                        if (op.isInstanceOf[ProcessorWithResourceFiles]) {
                            op.asInstanceOf[ProcessorWithResourceFiles].setRequiredFiles(localResourceMapping.asJava)
                        }
                        if (op.isInstanceOf[SRPAdapter] && op.asInstanceOf[SRPAdapter].getProcessor().isInstanceOf[ProcessorWithResourceFiles]) { // FIXME STR
                            op.asInstanceOf[SRPAdapter].getProcessor().asInstanceOf[ProcessorWithResourceFiles].setRequiredFiles(localResourceMapping.asJava) // FIXME STR
                        }
                    }

                    for (op <- streamPipeline.allProcessors.asScala) {
                        if (op.isInstanceOf[ProcessorWithResolvedParams]) {
                            // Parameters are resolved with an empty auth context and the project
                            // key captured on the driver.
                            op.asInstanceOf[ProcessorWithResolvedParams].resolve(DSSAuthCtx.newNone(), projectKey)
                        }
                        if (op.isInstanceOf[SRPAdapter] && op.asInstanceOf[SRPAdapter].getProcessor().isInstanceOf[ProcessorWithResolvedParams]) {
                            op.asInstanceOf[SRPAdapter].getProcessor().asInstanceOf[ProcessorWithResolvedParams].resolve(DSSAuthCtx.newNone(), projectKey)
                        }
                    }

                    // When this JVM has no Spring instance, the app is configured with temp
                    // directories under the working directory, and the executor CLI setup runs.
                    if (SpringUtils.getInstance() == null) {
                        DKUApp.configureNoConfig(new File(".", "__dku_temp").getAbsolutePath, new File(".", "__dku_tempi").getAbsolutePath);
                        CLISetup.sparkExecutorSetup()
                    }

                    // The returned Python libraries are passed to each subprocess spawned below.
                    val pythonlibs = YarnPythonBinsSetup.setup(localResourceMapping.asJava, sparkConf.asJava)

                    for (op <- streamPipeline.allProcessors.asScala) {
                        if (op.isInstanceOf[ProcessorWithSubProcess]) {
                            // Subprocesses are spawned with the fixed project name "__dku_proj__",
                            // not projectKey.
                            op.asInstanceOf[ProcessorWithSubProcess].spawn(DSSAuthCtx.newNone(), "__dku_proj__", false, pythonlibs)
                        }
                        if (op.isInstanceOf[SRPAdapter] && op.asInstanceOf[SRPAdapter].getProcessor().isInstanceOf[ProcessorWithSubProcess]) {
                            op.asInstanceOf[SRPAdapter].getProcessor().asInstanceOf[ProcessorWithSubProcess].spawn(DSSAuthCtx.newNone(), "__dku_proj__", false, pythonlibs)
                        }
                    }

                    for (op <- streamPipeline.allProcessors.asScala) {
                        // This match has no default case, so a processor of neither type throws a
                        // MatchError.
                        op match {
                            case x:SingleInputSingleOutputRowProcessor => {
                                x.setFactories(classicCF, rf)
                                x.setWarningsContext(null)
                                x.init()
                            }
                            case x:ProcessorWithFactories => {
                                x.setFactories(classicCF, rf)
                            }
                        }
                    }

                    // Additional inputs are read through the same local resource mapping and
                    // attached to the processors that declare them.
                    val accessor = new MRAdditionalInputsLoader(localResourceMapping.asJava)
                    val loaders = AdditionalInputsHelper.getLoadersForAllProcessors(accessor, steps.map(x =>x.asInstanceOf[ScriptStep]).asJava, localResourceMapping.asJava) // FIXME STR
                    AdditionalInputsHelper.setAdditionalInputsOnProcessors(accessor, loaders, streamPipeline.allProcessors)

                    // mapSetup (end)

                    rowsIt.flatMap { rddRow =>
                        // Column names that a row carries but that are not yet declared are added
                        // to the factory before the row is processed.
                        rddRow.getUndeclared.keySet.asScala.foreach { maybeUnknownCol =>
                            classicCF.column(maybeUnknownCol)
                        }

                        headProcessor.processRow(rddRow)
                        // For example, if one input row makes the pipeline emit three rows and one
                        // is marked deleted, two rows are yielded. The buffer is then cleared so
                        // they are not yielded again.
                        val ret = for (outRow <- pipelineOutputBuffer; if !outRow.isDeleted) yield outRow
                        pipelineOutputBuffer.clear
                        ret
                    } ++ {
                        // Iterator ++ takes this block by name, so postProcess runs only after
                        // every input row has been consumed. Rows it flushes are filtered the same
                        // way.
                        headProcessor.postProcess()
                        val ret = for (outRow <- pipelineOutputBuffer; if !outRow.isDeleted) yield outRow                        
                        pipelineOutputBuffer.clear
                        ret
                    }

                }
                // Raised when the last processor cannot take an output sink.
                case _ => throw new IllegalArgumentException("Could not plug output, no end of pipe")
            }

        }) // mapPartitions
    }
}
