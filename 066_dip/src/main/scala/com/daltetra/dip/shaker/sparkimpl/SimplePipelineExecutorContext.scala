/*
 * Builds a ready-to-run row pipeline from script steps inside a Spark task, and keeps a pool so
 * tasks with the same udf id can reuse one. The constructor loads plugin state, maps resource
 * files, gives the variables context to the steps and builds the stream pipeline. It then walks
 * every processor, and every processor wrapped in an SRPAdapter, to set files, resolve params,
 * spawn subprocesses, turn off buffering and attach factories and additional inputs. Rows enter
 * through headProcessor and leave the last processor into pipelineOutputBuffer. getOrCreate hands
 * out a context under the pool lock, and a task completion listener passes it back through
 * returnContext.
 */
package com.daltetra.dip.shaker.sparkimpl

import java.io.File

import com.daltetra.dip.custom.PluginSettingsResolver
import scala.collection.JavaConverters._
import scala.collection.mutable
import org.apache.log4j.Logger
import org.apache.spark.{SparkFiles, TaskContext}
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.TaskCompletionListener
import com.daltetra.dip.DKUApp
import com.daltetra.dip.ProcessorWithResolvedParams
import com.daltetra.dip.ProcessorWithResourceFiles
import com.daltetra.dip.ProcessorWithSubProcess
import com.daltetra.dip.cli.CLISetup
import com.daltetra.dip.datalayer._
import com.daltetra.dip.datalayer.semiimpl.{SemiKnownColumnFactory, SemiKnownRow, SemiKnownRowFactory}
import com.daltetra.dip.meanings.MeaningsDAO
import com.daltetra.dip.plugins.HadoopJavaPluginsHelper
import com.daltetra.dip.plugins.HadoopJavaPluginsHelper.PluginsWithJavaState
import com.daltetra.dip.plugins.HadoopJythonPluginsHelper
import com.daltetra.dip.shaker.ProcessorWithBuffering
import com.daltetra.dip.shaker.mrimpl.MRAdditionalInputsLoader
import com.daltetra.dip.shaker.resources.{ResourcesGatherer, YarnPythonBinsSetup}
import com.daltetra.dip.utils.{DKULogger, JSON}
import com.daltetra.dip.security.DSSAuthCtx
import com.daltetra.dip.server.SpringUtils
import com.daltetra.dip.shaker.model.{ProcessorScriptStep, StepParamsWithVariablesContext}
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory
import com.daltetra.dip.plugins.HadoopJythonPluginsHelper.PluginsWithJythonState
import com.daltetra.dip.shaker.AdditionalInputsHelper
import com.daltetra.dip.shaker.server.AdditionalInputAccessor
import com.daltetra.dip.shaker.streamimpl.StreamPipelineFactory
import com.daltetra.dip.variables.HierarchicalVariablesContext

/**
 * Contains a pipeline execution context; contexts are pooled by the companion object.
 */
class SimplePipelineExecutorContext(udfId: String, steps : List[ProcessorScriptStep], outSchema : StructType, resourceMapping: Map[String, String], sparkFilesOverrideLocation: String, meanings : MeaningsDAO.MeaningsList, 
        pwjs: PluginsWithJavaState, pwjys: PluginsWithJythonState, vcJson : String, projectKey : String, isJek : Boolean, remoteURL: String, remoteCert: String, apiTicket: String, sparkConf : Map[String, String]) {
  /**
   * Read and written only inside the companion's contexts lock; true while a task holds this
   * context, so getOrCreate skips it.
   */
  var inUse = false
  val ctxUdfId = udfId

  val processorContext = new BaseProcessorsFactory.PipelineContext(meanings.meanings)

  HadoopJavaPluginsHelper.load(pwjs)
  HadoopJythonPluginsHelper.load(pwjys)
  PluginSettingsResolver.setupRemoteResolution(isJek, remoteURL, remoteCert, apiTicket)

  /**
   * Uses the SparkFiles root directory unless an override location is given.
   */
  var sparkFilesDir = new File(SparkFiles.getRootDirectory())
  if (sparkFilesOverrideLocation != null) {
    DKULogger.getLogger("dku.spark.entrypoint").info("SPC/E using sparkFilesOverride= " + sparkFilesOverrideLocation)
    sparkFilesDir = new File(sparkFilesOverrideLocation)
  }
  /**
   * The absolute path of each file in that directory is given to ResourcesGatherer, which matches
   * them against resourceMapping.
   */
  val paths = sparkFilesDir.listFiles().map(_.getAbsolutePath).toList
  val localResourceMapping = ResourcesGatherer.getLocalResourceFiles(resourceMapping.asJava, paths.asJava).asScala

  // inject custom vars
  val vc = JSON.parse(vcJson, classOf[HierarchicalVariablesContext])
  // Only steps whose params are a StepParamsWithVariablesContext receive vc, and they all share
  // this one parsed instance.
  for (step <- steps) {
    step.params match {
      case p: StepParamsWithVariablesContext => p.setVariablesContext(vc)
      case _ =>
    }
  }

  val streamPipeline = StreamPipelineFactory.build((steps: List[com.daltetra.dip.shaker.model.ScriptStep]).asJava, processorContext, true)

  /**
   * The first processor is cast to SingleInputRowProcessor, which throws ClassCastException if it
   * is another type; returnContext calls postProcess on it.
   */
  val headProcessor = streamPipeline.allProcessors.get(0).asInstanceOf[com.daltetra.dip.datalayer.SingleInputRowProcessor]
  // This pass and the next form a pair, one for direct processors and one for the processor inside
  // an SRPAdapter; the resolve, spawn and buffering steps below repeat this pair.
  streamPipeline.allProcessors.asScala.foreach {
    case rproc: ProcessorWithResourceFiles => rproc.setRequiredFiles(localResourceMapping.asJava)
    case _ => {}
  }
  streamPipeline.allProcessors.asScala.foreach {
    case adapter: SRPAdapter => adapter.getProcessor() match {
      case rproc: ProcessorWithResourceFiles => rproc.setRequiredFiles(localResourceMapping.asJava)
      case _ => {}
    }
    case _ => {}
  }

  streamPipeline.allProcessors.asScala.foreach {
    // Resolution runs with an empty auth context against projectKey.
    case rproc: ProcessorWithResolvedParams => rproc.resolve(DSSAuthCtx.newNone(), projectKey)
    case _ => {}
  }
  streamPipeline.allProcessors.asScala.foreach {
    case adapter: SRPAdapter => adapter.getProcessor() match {
      case rproc: ProcessorWithResolvedParams => rproc.resolve(DSSAuthCtx.newNone(), projectKey)
      case _ => {}
    }
    case _ => {}
  }
  // When no Spring instance exists, the app is configured with temp directories under the working
  // directory before the Python setup and spawning below.
  if (SpringUtils.getInstance() == null) {
    DKUApp.configureNoConfig(new File(".", "__dku_temp").getAbsolutePath(), new File(".", "__dku_tempi").getAbsolutePath())
    CLISetup.sparkExecutorSetup()
  }

  /**
   * The same pythonlibs value is passed to every spawned subprocess.
   */
  val pythonlibs = YarnPythonBinsSetup.setup(localResourceMapping.asJava, sparkConf.asJava)
  streamPipeline.allProcessors.asScala.foreach {
    case rproc: ProcessorWithSubProcess => rproc.spawn(DSSAuthCtx.newNone(), "__dku_proj__", false, pythonlibs)
    case _ => {}
  }
  streamPipeline.allProcessors.asScala.foreach {
    case adapter: SRPAdapter => adapter.getProcessor() match {
      case rproc: ProcessorWithSubProcess => rproc.spawn(DSSAuthCtx.newNone(), "__dku_proj__", false, pythonlibs)
      case _ => {}
    }
    case _ => {}
  }

  streamPipeline.allProcessors.asScala.foreach {
    case rproc: ProcessorWithBuffering => rproc.setNoBuffering()
    case _ => {}
  }
  streamPipeline.allProcessors.asScala.foreach {
    case adapter: SRPAdapter => adapter.getProcessor() match {
      case rproc: ProcessorWithBuffering => rproc.setNoBuffering()
      case _ => {}
    }
    case _ => {}
  }

  /**
   * Registers one column per outSchema field, in schema order; the mapped result is discarded and
   * only the cf.column side effect matters.
   */
  val cf = new SemiKnownColumnFactory
  outSchema.map { elem =>
    cf.column(elem.name)
  }
  val rf = new SemiKnownRowFactory

  // The cases are tried in order, so a processor matching both types only takes the first branch,
  // which also clears its warnings context and calls init. A processor matching neither case
  // throws MatchError.
  streamPipeline.allProcessors.asScala.foreach{ p => p match {
    case sisop : com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor =>
      sisop.setFactories(cf, rf);
      sisop.setWarningsContext(null);
      sisop.init();
    case semiini : ProcessorWithFactories => semiini.setFactories(cf, rf)
  }}

  /**
   * Loaders are computed from the steps and then attached to the built processors, both reading
   * files through the local resource mapping.
   */
  val accessor : AdditionalInputAccessor = new MRAdditionalInputsLoader(localResourceMapping.asJava)
  val loaders = AdditionalInputsHelper.getLoadersForAllProcessors(accessor, steps.map(s => s.asInstanceOf[com.daltetra.dip.shaker.model.ScriptStep]).asJava, localResourceMapping.asJava)
  AdditionalInputsHelper.setAdditionalInputsOnProcessors(accessor, loaders, streamPipeline.allProcessors)
  
  /**
   * Collects every row the last processor emits; rows build up here for callers to read.
   */
  val pipelineOutputBuffer = new mutable.ArrayBuffer[SemiKnownRow];
  val pipelineOutput = new ProcessorOutput() {
    def cancel(): Unit = {}
    // Only SemiKnownRow is accepted; any other Row class throws IllegalArgumentException.
    def emitRow(dipRow: Row): Unit = dipRow match {
      case sparkRow: SemiKnownRow => pipelineOutputBuffer += sparkRow
      case _ => throw new IllegalArgumentException("Bad row class " + dipRow.getClass)
    }
    def setMaxMemoryUsed(x: Long):Unit = {}
    def lastRowEmitted():Unit = {}
  }

  /**
   * The final processor must be a SingleOutputRowProcessor so its output can be sent to the
   * buffer; otherwise construction fails.
   */
  val last: AnyRef = streamPipeline.allProcessors.get(streamPipeline.allProcessors.size() - 1)
  last match {
    case procOut : com.daltetra.dip.datalayer.SingleOutputRowProcessor => procOut.setProcessorOutput(pipelineOutput)
    case _ =>  throw new IllegalArgumentException("Could not plug output, no end of pipe")
  }

}

object SimplePipelineExecutorContext {
  /**
   * Pooled contexts; every access holds this buffer's monitor.
   */
  val contexts = new scala.collection.mutable.ArrayBuffer[SimplePipelineExecutorContext]()
  private val logger = Logger.getLogger("dip.spark.udf.context.pool")

  /**
   * With udfId None, flatMap gives None, so a new context is built with a null id and is not
   * pooled. Example: two tasks with id "a" running at once: the first creates and pools a context,
   * and the second finds it inUse, so it creates and pools a second one.
   */
  val getOrCreate = (udfId: Option[String], steps : List[ProcessorScriptStep], outSchema : StructType, resourceMapping: Map[String, String], sparkFilesOverrideLocation: String, meanings : MeaningsDAO.MeaningsList,
                     pwjs: PluginsWithJavaState, pwjys: PluginsWithJythonState, vcJson : String, projectKey : String, isJek: Boolean, remoteURL: String, remoteCert: String, apiTicket: String, sparkConf : Map[String, String]) => {
    contexts.synchronized {
      val context = udfId.flatMap(id => contexts.find(c => !c.inUse && id.equals(c.ctxUdfId))) match {
        case None => {
          // build pipe
          logger.info("create new context for " + udfId.getOrElse(null))
          val newContext = new SimplePipelineExecutorContext(udfId.getOrElse(null), steps, outSchema, resourceMapping, sparkFilesOverrideLocation, meanings, pwjs, pwjys, vcJson, projectKey, isJek, remoteURL, remoteCert, apiTicket, sparkConf)
          if (!udfId.isEmpty) {
            // Adds through the Java view, which writes into the same buffer.
            contexts.asJava.add(newContext)
          }
          newContext
        }
        case Some(usable) => {
          logger.info("reuse context for " + udfId.get)
          usable
        }
      }
      // Set inside the lock so no other thread can take this context before the flag is set.
      context.inUse = true
      // TaskContext.get() must return the running task, so this must be called from within a Spark
      // task; the context is handed back when that task completes.
      TaskContext.get().addTaskCompletionListener(new TaskCompletionListener {
          override def onTaskCompletion(ctx: TaskContext): Unit = returnContext(context)
      })
      context
    }
  }
  val returnContext = (context :SimplePipelineExecutorContext) => contexts.synchronized {
    {
      // A null id marks an unpooled context, whose head processor is post-processed; a pooled
      // context keeps its processors and is only marked free.
      if (context.ctxUdfId == null) {
        logger.info("cleanup context")
        context.headProcessor.postProcess()
      } else {
        logger.info("return context for " + context.ctxUdfId)
        context.inUse = false
      }
    }

  }
}
