/*
 * Adds latitude, longitude and granularity columns to rows by forward-geocoding the text of one
 * input column through the chosen service. Rows with a null or empty query pass through unchanged.
 * Rows whose query already has a cached result are filled and emitted at once, so they can come
 * out ahead of earlier rows still waiting. Other rows are held back while their distinct queries
 * collect into a batch, and one API call resolves the whole batch when it reaches the service's
 * limit. init must run before any row, and postProcess flushes the last partial batch before
 * ending the output.
 */
package com.daltetra.dip.shaker.processors.geo;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.shaker.text.Labelled;
import com.daltetra.dip.util.ParamDesc;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class GeocoderProcessor extends SingleInputSingleOutputRowProcessor implements Processor {

	/**
	 * Settings bound from the form built in describe; validate performs no checks.
	 */
	public static class Parameter implements StepParams {
		private static final long serialVersionUID = -1L;
		public String inCol;
		public String prefixOutCol;
		public API api;
		public String apiKey;
		
		@Override
		public void validate() throws IllegalArgumentException {
		}
	}
	
	public static enum API implements Labelled {
		BING {
			public String getLabel() { return "Bing Spatial Data Services"; }
		},
		MAPQUEST {
			public String getLabel() { return "MapQuest Open API"; }
		}
	}

	/**
	 * Registers the step under the geographic category, marked deprecated with a replacement and
	 * hidden from the library.
	 */
	public static final ProcessorMeta<GeocoderProcessor, Parameter> META = new ProcessorMeta<GeocoderProcessor, Parameter>() {
		
		@Override
		public String getName() {
			return "Geocoder";
		}
		
		@Override
		public Category getCategory() {
			return Category.GEOGRAPHIC;
		}
		
		@Override
		public Set<ProcessorTag> getTags() {
			return Sets.newHashSet(ProcessorTag.GEOGRAPHIC, ProcessorTag.ENRICH);
		}
		
		@Override
		public String getHelp() {
			return "This processor performs forward geocoding. It can use 2 different API : <b>MapQuest</b> and <b>Bing</b>. Please read the terms of use  before using these services. \n \n"
			+ "Once you are happy with the result, you should export to another dataset so that the processor does not make API call every time you restart the studio. API calls can be expensive, depending on the key you use.\n\n"
			+ "# Output \n"+
			"* <i>prefix</i>lat : Contains latitude\n"+
			"* <i>prefix</i>lon : Contains longitude"
			+ "";
		}
		
		@Override
		public Class<Parameter> stepParamClass() {
			return Parameter.class;
		}

		@Override
		public ProcessorDesc describe() {

			return ProcessorDesc.withGenericForm(getName(), actionVerb("Geocode"))
					.withMNEColParam("inCol", "Column")
					.withParam(ParamDesc.advancedSelect("api", "API", "", API.class).withDefaultValue(API.MAPQUEST))
					.withMNESParam("apiKey", "API Key")
					.withMNESParam("prefixOutCol", "Prefix for generated output columns")
					.deprecate().withReplacementDocLink("geographic/geocoding").withReplacementName("geocoding").doNotDisplayInLibrary();
		}
		
		@Override
		public GeocoderProcessor build(Parameter parameter) throws Exception {
			return new GeocoderProcessor(parameter);
		}
		
	};

	Parameter params;
	public GeocoderProcessor(Parameter params) {
		this.params = params;
	}
	

	private Column outputLat;
	private Column outputLon;
	private Column outputGranularity;
	private Column cd;
	/**
	 * Starts at 1 but is replaced in init by the selected geocoder's batch limit.
	 */
	int bufferSize = 1;	
	/**
	 * Insertion order lets the i-th result of callAPI line up with the i-th address, and the set
	 * form merges repeated queries, so one batch may serve more rows than it has addresses.
	 */
	private LinkedHashSet<String> addressesBatch = new LinkedHashSet<String>();
	/**
	 * Every row waiting on the current batch, in arrival order; several rows may share one
	 * address.
	 */
	private List<Row> rowBuffer = new ArrayList<>();
	

	Geocoder geocoder;

	private void processBuffer() throws Exception {
		// Skips the API call when nothing is pending, for example when postProcess runs right
		// after a flush.
		if (addressesBatch.size() == 0)
			return;
		
		List<Geocoder.Coord> results = geocoder.callAPI(addressesBatch);
		assert (addressesBatch.size() == results.size());
		int i=0;
		// Maps each address to the result at the same position, so each buffered row can look up
		// its own query.
		Map<String, Geocoder.Coord> indices = new HashMap<String, Geocoder.Coord>();
		for (String a : addressesBatch) {
			indices.put(a, results.get(i));
			i++;
		}
		
		for (Row buffered : rowBuffer) {
			String query = buffered.get(cd);
			Geocoder.Coord c = indices.get(query);
			// A row whose address got no result, or a result not marked found, is still emitted,
			// just without coordinates.
			if (c != null && c.found) {
				buffered.put(outputLat, c.lat);
				buffered.put(outputLon, c.lon);
				if (c.granularity != null) {
					buffered.put(outputGranularity, c.granularity + "");
				}
			}
			getProcessorOutput().emitRow(buffered);
			i++;
			
		}
		// Both buffers are cleared together so the next batch starts empty and rows are never
		// emitted twice.
		rowBuffer.clear();
		addressesBatch.clear();
		
	}

	@Override
	public void processRow(Row row) throws Exception {
		String query = row.get(cd);
		
		if (query == null || query.equals("")) {
			getProcessorOutput().emitRow(row);
			return;
		}
		Geocoder.Coord result = geocoder.getCached(query);
		if (result != null) {
			if (result.found) {
				row.put(outputLat, result.lat);
				row.put(outputLon, result.lon);
				if (result.granularity != null) {
					row.put(outputGranularity, result.granularity + "");
				}
			}
			getProcessorOutput().emitRow(row);
			return;
		}
		
		addressesBatch.add(query);
		rowBuffer.add(row);
		
		// The set grows by at most one per row and is cleared on each flush, so equality is
		// reached. With a limit of 3 and queries A, A, B, C, the fourth row triggers one call for
		// three addresses that emits four rows.
		if (addressesBatch.size() == bufferSize) {
			processBuffer();
		}	
	}

	@Override
	public void postProcess() throws Exception {
		// Flushing first ensures rows still buffered are emitted before the end of output is
		// signalled.
		processBuffer();
		getProcessorOutput().lastRowEmitted();
	}

	@Override
	public void init() throws Exception {
		cd = getCf().column(params.inCol, ProcessorRole.INPUT_COLUMN);
		// Output names are the prefix plus a suffix, so prefix "geo_" gives "geo_lat", "geo_lon"
		// and "geo_granularity".
		outputLat = getCf().column(params.prefixOutCol + "lat", ProcessorRole.OUTPUT_COLUMN);
		outputLon = getCf().column(params.prefixOutCol + "lon", ProcessorRole.OUTPUT_COLUMN);
		outputGranularity = getCf().column(params.prefixOutCol + "granularity", ProcessorRole.OUTPUT_COLUMN);
		if (params.api == API.BING) {
			geocoder = GeocoderBing.getInstance();
		}
		else if (params.api == API.MAPQUEST) {
			geocoder = GeocoderMapQuest.getInstance();
		}
		// The key is set on the instance returned by getInstance, before the batch limit is read.
		geocoder.setAPIKey(params.apiKey);
		bufferSize = geocoder.getLimit();
				
	}

	protected static Logger logger = Logger.getLogger("dku.shaker.geocoder");

}
