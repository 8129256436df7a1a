/*
 * Runs a recipe's shaker steps on an existing DataFrame. It fetches the recipe's resources from
 * the API server as a zip, unpacks them into a folder named after the recipe, and reads the
 * resource collection JSON inside it. Mapped files found in that folder are handed to Spark with
 * addFile. The collection's steps, mapping and output schema then drive FullCompiler, whose
 * DataFrame is returned.
 */
package com.daltetra.dip.shaker.sparkimpl

import java.io._

import com.daltetra.dip.export.ZipUnzipDir
import com.daltetra.dip.recipes.shaker.ShakerStandaloneResourceCollector.{ShakerResourcesCollection}
import com.daltetra.dip.shaker.model.{ProcessorScriptStep, ScriptStep}
import com.daltetra.dip.spark.StdDaltetraSparkContext
import com.daltetra.dip.utils.{DKUFileUtils, JSON}
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils
import org.apache.log4j.Logger
import com.daltetra.dip.remoterun._
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions._

class ShakerApplier(projectKey : String, recipeName : String) {
    protected var logger = Logger.getLogger("dku.spark.shaker.compiler")

    def apply(df : DataFrame): DataFrame = {
        ScriptStep.loadClass()
        val sparkSession = df.sparkSession
        val sparkContext = sparkSession.sparkContext
        val apiPath = StdDaltetraSparkContext.apiPath
        val apiTicket = getTicketFromEnv()

        val resourcesZipFolder = new File("shaker-resources-" + recipeName)
        // An existing folder with this name is removed first, so extraction starts from an empty
        // folder.
        if (resourcesZipFolder.exists) {
            DKUFileUtils.forceDelete(resourcesZipFolder)
        }
        // API client
        val apiClient = new TicketBasedIntercomAPIClient(StdDaltetraSparkContext.apiURL, StdDaltetraSparkContext.apiServerCert, apiTicket)
        // The client is closed whether the download, copy or unzip succeeds or throws.
        try {
            val entity = apiClient.postFormToStream(apiPath + "/recipes/get-shaker-resources", "projectKey", projectKey, "recipeName", recipeName)
            // A null entity aborts with an exception before any local folder is read.
            if (entity != null) {
                val resourcesZipFile = new File("shaker-resources-" + recipeName + ".zip")
                val os = new FileOutputStream(resourcesZipFile)
                try {
                    IOUtils.copy(entity.getContent, os)
                } finally {
                    os.close()
                }
                ZipUnzipDir.extractFolder(resourcesZipFile, resourcesZipFolder)
            } else {
                throw new Exception("Unable to fetch shaker resources")
            }
        } finally {
            apiClient.close()
        }

        val jsonResourcesFile = new File(resourcesZipFolder, "shaker-resources-collection.json")
        val resourcesCollection =  JSON.parseFile(jsonResourcesFile, classOf[ShakerResourcesCollection])

        for ((key, path) <- resourcesCollection.resourceMapping) {
            // Only the file name of each mapped path is kept, because files are looked up flat in
            // the extraction folder; for example, path a/b/c.csv is looked up as c.csv. A missing
            // file is logged, not treated as an error.
            val fileName = new File(path).getName
            val localFile = new File(resourcesZipFolder, fileName)
            if (localFile.exists()) {
                sparkContext.addFile(localFile.getAbsolutePath)
            } else {
                logger.info(s"Did not find locally the file for $key : path=$path")
            }
        }

        val spc = new FullCompiler()
        // Every step is cast to ProcessorScriptStep, so a step of any other type makes this cast
        // throw.
        val flatProcessorsList = resourcesCollection.steps.map(_.asInstanceOf[ProcessorScriptStep]).toList
        val resourceMapping = resourcesCollection.resourceMapping.toMap
        val outputSchema = resourcesCollection.outputSchema

        // No input schema is given (None), the native-processors flag is fixed to true, and the
        // current directory serves as the run directory.
        spc.apply(sparkContext, sparkSession, df, None, flatProcessorsList, resourceMapping, outputSchema, true, new File("."), projectKey)

    }
}
