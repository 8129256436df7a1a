/*
 * Wraps the meaning detector for one meaning id as a predicate that flags values failing
 * validation, in a serializable form that can be shipped to Spark executors.
 */
package com.daltetra.dip.shaker.processors.cleansing

import com.daltetra.dip.data.geo.CountriesGeoDataLoader
import com.daltetra.dip.shaker.ProcessorWithResourceFilesNS
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory.PipelineContext

class MeaningChecker(meaningId: String, val pipelineContext: PipelineContext, resourceMapping: Map[String, String], sparkFilesOverrideLocation: String) extends Serializable {

  /**
   * Being transient and lazy, the detector is not serialized but rebuilt on first use in each JVM,
   * after the countries database is loaded if the resource is found.
   */
  @transient
  lazy val meaning = {
    // Load the countries database into CountriesGeoDataLoader when it is available
    val countriesDb = ProcessorWithResourceFilesNS.getFile(resourceMapping, sparkFilesOverrideLocation, "dku.countries.db")
    if (countriesDb.isDefined) CountriesGeoDataLoader.load(countriesDb.get)

    pipelineContext.basicMeaningsService.buildSingleDetector(meaningId)
  }

  /**
   * Returns true only for non-null strings the detector rejects; null is never reported as
   * invalid.
   */
  def apply(): String => Boolean = { (x: String) => x != null && !meaning.validates(x)}
}
