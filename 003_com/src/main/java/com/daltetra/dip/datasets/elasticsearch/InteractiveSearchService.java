/*
 * Runs a paginated interactive search on an Elasticsearch-backed dataset and turns one page of
 * hits into an in-memory table with a report of row counts, warnings and coloring. The start
 * methods wrap the search in a future thread. That thread fetches this service from Spring, calls
 * getTableWithReport, and passes the report to the subclass's fillResult. fillResult shapes it
 * into a full serialized table, a table chunk or a public API result. The UI path picks the
 * first-page or later-page thread by the query's from offset. getTableWithReport may add an
 * "__index" column to the dataset schema, and it writes column meanings back into that schema.
 */
package com.daltetra.dip.datasets.elasticsearch;

import static com.daltetra.dip.warnings.WarningsContext.WarningType.INPUT_ELASTICSEARCH_BAD_QUERY;
import static com.daltetra.dip.warnings.WarningsContext.WarningType.INPUT_ELASTICSEARCH_RESULT_WINDOW_TOO_LARGE;

import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.HighlightedMemTable;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex.ESQueryBuilder;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex.ESQueryBuilder.PaginatedInteractiveSearchQuery;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex.ElasticSearchResultsReader;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex.InteractiveSearchResults;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex.PushMode;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.server.SerializedTableChunk;
import com.daltetra.dip.shaker.server.TableColoringService;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.shaker.types.DataTypeMatch;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.shaker.types.GeoPoint;
import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.daltetra.dip.shaker.types.LongMeaning;
import com.daltetra.dip.shaker.types.Text;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.VariablesUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dip.warnings.WarningsContext.StoredWarning;
import com.daltetra.dip.warnings.WarningsContext.WarningType;
import com.daltetra.dip.warnings.WarningsContext.WarningTypeData;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service; the coloring and future collaborators are injected, so instances must
 * come from the container.
 */
@Service
public class InteractiveSearchService {    
	
	@Autowired
	private TableColoringService coloringService;
	
	@Autowired
	private FutureService futureService;

	/**
	 * Report extended with a flag that is set when Elasticsearch marks its total as only a lower
	 * bound.
	 */
	public static class ElasticSearchResultTableWithReport extends MemScriptRunner.TableWithReport {
		public boolean hasMoreHits;
	}
    
    /**
     * Opens the dataset's index, expands variables in the query string, and runs the query with
     * the dataset's optional custom query DSL. It then reads the hits into a highlighted table,
     * binds each column to its schema column and meaning, and fills in row counts, warnings and
     * coloring. If variable expansion fails, it returns at once with only that warning and the
     * still-empty table, and no search is sent.
     */
    public ElasticSearchResultTableWithReport getTableWithReport(PaginatedInteractiveSearchQuery searchQuery, 
    		DSSAuthCtx user, Dataset ds, SerializedShakerScript sss, boolean addIndexInfo) throws Exception {
    	// Stays 0 when the response carries no hits object.
    	long totalHits = 0;
    	
        MemTable mt = new HighlightedMemTable();
        ElasticSearchResultTableWithReport twr = new ElasticSearchResultTableWithReport();
        twr.table = mt;
        twr.facets = new ArrayList<>();
        // No filters are computed here; the chunk fill methods receive this null.
        twr.filters = null;

        InteractiveSearchResults results = null;
		// The handler is closed when this block ends, so all index access happens inside it;
		// results is declared outside because its warnings are read after the block.
		try (ElasticSearchDatasetHandler elasticSearchDatasetHandler = new ElasticSearchDatasetHandler(user, ds)) {
			ElasticSearchIndex elasticSearchIndex = elasticSearchDatasetHandler.getEsIndexForced();

			// Adds the column to the dataset's own schema before the reader parses columns, so the
			// pushed index value has a matching column.
			if (addIndexInfo) {
				Schema schema = ds.getSchema();
				schema.addColumn("__index", Type.STRING);
			}

			String customQueryDsl = elasticSearchDatasetHandler.config.customQueryDsl;
			// A blank custom DSL means none; a non-blank one must be valid JSON or the parse
			// throws out of this method.
			JSONObject customQueryDslJson = StringUtils.isBlank(customQueryDsl) ? null : new JSONObject(customQueryDsl);
			// Expansion runs only for a non-blank query string; a null or blank one is passed to
			// the builder unchanged.
			if(null != searchQuery && StringUtils.isNotBlank(searchQuery.queryString)) {
				try {
					/* Expand variables in the query string */
					searchQuery = (PaginatedInteractiveSearchQuery) VariablesUtils.expandObjectFields(ds.getProjectKey(), searchQuery, new String[] {
							"queryString" });
				} catch (IllegalArgumentException e) {
					/* In case we can't expand the variable we want to send a clean error message to user */
					WarningsContext warningsContext = new WarningsContext();
					// The expansion error message becomes a bad-query warning, which the public
					// API thread later turns into an exception.
					warningsContext.addWarning(INPUT_ELASTICSEARCH_BAD_QUERY, e.getMessage(), logger);
					twr.warnings = warningsContext.getOutput();
					return twr;
				}
			}
			assert null != searchQuery;

			ESQueryBuilder esQueryBuilder = new ESQueryBuilder(searchQuery, customQueryDslJson);

			Params params = ConnectionUtils.getParamsFromProperties(user, elasticSearchIndex.connection);
			// Exact total hit counting is on unless the connection's properties set this parameter
			// to false.
			boolean trackTotalHits = params.getBoolParam("dku.connection.elasticsearch.interactiveSearch.exactTotalHits", true);

			results = elasticSearchIndex.getSearchDocumentsFrom(user, esQueryBuilder, trackTotalHits);

			MemTableAppendingOutput out = new MemTableAppendingOutput(mt);
			// With no hits object the table stays empty, but the output is still closed below.
			if (results.hits != null) {
				JSONArray hits = results.hits.getJSONArray("hits");
				// The total carries a value and a relation. For example, value 10000 with relation
				// "gte" gives totalHits 10000 and hasMoreHits true, while relation "eq" leaves the
				// flag false.
				totalHits = results.hits.getJSONObject("total").getLong("value");
				twr.hasMoreHits = "gte".equals(results.hits.getJSONObject("total").getString("relation"));

				ElasticSearchResultsReader reader = new ElasticSearchResultsReader(PushMode.SCHEMA_COLUMNS, 0, mt);
				reader.parseColumns(ds, elasticSearchIndex, elasticSearchIndex.rootIndex);
				// Pushes every hit of this page, adding index info only when it was requested.
				reader.pushHits(out, mt, hits, hits.length(), null, addIndexInfo);
			}

			// Signals the end of output whether or not any hits were pushed.
			out.lastRowEmitted();
		}

        // Runs after the handler is closed and needs every table column name to match a column of
        // the dataset schema.
        setSchemaFromDataset(ds, mt);
        
        // The first page reports the total hit count; later pages only count their own rows
        if (searchQuery.from == 0) {
            // The long total is narrowed to int.
            twr.initialRows = (int)totalHits;
            
            for (MemColumn cd : mt.columnsList) {
	    		// The per-column handler runs only on the first page.
	    		new TypeInferrer2.NbCharESSearchColumnHandler(mt, cd).call();
	    	}
        } else
        	twr.initialRows = twr.table.nrows();
        twr.initialCols = twr.table.ncols();
        // results is non-null here, because the only early return happens before the search, and a
        // failing search throws.
        twr.warnings = results.warningsContext.getOutput(); 
        
        // compute coloring information
        if(null != sss.coloring) coloringService.prepareColoring(sss.coloring, twr.table);
        
        return twr;
    }

    /**
     * Links each table column to the same-named dataset schema column, then derives its meaning
     * from that column's type.
     */
    private void setSchemaFromDataset(Dataset ds, MemTable mt) {
    	// set MemColumns#datasetSchemaColumn
    	Schema schema = ds.getSchema();
    	for(MemColumn cd : mt.columnsList) {
    		cd.datasetSchemaColumn = schema.getColumn(cd.getName());
    		inferMeaningFromSchema(cd);
    	}
    }

	/**
	 * Picks a meaning from the schema type. Exact date, boolean, geo types and the floating-point
	 * and integer families get their own meanings, and anything else falls back to Text. The
	 * meaning's simple class name is then stored back on the schema column, so BOOLEAN yields the
	 * meaning name "Boolean".
	 */
	private void inferMeaningFromSchema(MemColumn cd) {
		cd.selectedType = new DataTypeMatch();
		Type type = cd.datasetSchemaColumn.getType();
		if(type == Type.DATE){
			cd.selectedType.type = new Date();
		} else if(type == Type.DATEONLY){
			cd.selectedType.type = new DateOnly();
		} else if(type == Type.DATETIMENOTZ){
			cd.selectedType.type = new DatetimeNoTz();
		} else if(type == Type.BOOLEAN){
			cd.selectedType.type = new com.daltetra.dip.shaker.types.Boolean();
		} else if(type.isFloatingPoint()){
			cd.selectedType.type = new DoubleMeaning();
		} else if(type.isInteger()){
			cd.selectedType.type = new LongMeaning();
		} else if(type == Type.GEOPOINT){
			cd.selectedType.type = new GeoPoint();
		} else if(type == Type.GEOMETRY){
			cd.selectedType.type = new GeometryMeaning();
		} else {
			cd.selectedType.type = new Text();
		}
		cd.datasetSchemaColumn.setMeaning(cd.selectedType.type.getClass().getSimpleName());
	}

    /**
     * Shared future-thread logic for the search threads. execute runs the search through the
     * service bean, and each subclass's fillResult stores its own result shape for getResult.
     */
    abstract static class AbstractSearchESDatasetThread<T> extends FutureThread<T> {
        final Dataset dataset;
        final PaginatedInteractiveSearchQuery interactiveSearchQuery;
        final SerializedShakerScript sss;
        private final FuturePayload futurePayload;
        private final boolean addIndexInfo;
		
        public AbstractSearchESDatasetThread(DSSAuthCtx owner, Dataset ds, SerializedShakerScript sss, PaginatedInteractiveSearchQuery searchQuery, boolean addIndexInfo) {
            super(owner);
            this.dataset = ds;
            this.sss = sss;
            this.interactiveSearchQuery = searchQuery;
            // Built after dataset is assigned, because the payload's target is derived from the
            // dataset.
            this.futurePayload = buildFuturePayload();
            this.addIndexInfo = addIndexInfo;
        }

        /**
         * Describes the future by its action, the dataset target with part "es_search", and a
         * display name.
         */
        private FuturePayload buildFuturePayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "search_es_dataset";
            fp.targets.add(DSSFuturePayloadUtils.forDataset(dataset).withPart("es_search"));
            fp.displayName = "Searching ES dataset";
            return fp;
        }
        public FuturePayload getPayload() {
            return futurePayload;
        }
        protected abstract void fillResult(ElasticSearchResultTableWithReport twr);
        public void execute() throws Exception {
            // The diagnostic context names the project and dataset; it is popped in finally so it
            // stays balanced on failure.
            NDC.push("search-dataset-table: " + dataset.getProjectKey() + "-" + dataset.getName());
            try {
                // The service is fetched from Spring, since this static nested thread holds no
                // reference to it.
                InteractiveSearchService iss = SpringUtils.getBean(InteractiveSearchService.class);
                ElasticSearchResultTableWithReport twr = iss.getTableWithReport(interactiveSearchQuery, owner, dataset, sss, addIndexInfo);
                fillResult(twr);
            } catch (Exception e) {
                // Logs and rethrows, so failures, including those thrown by fillResult, still
                // reach the future.
                logger.error("Failed to get table data", e);
                throw e;
            } finally {
                NDC.pop();
            }
            
        }
        /**
         * Always reports a danger level of 0.
         */
        public double getDangerosity() { return 0; }
    }

    /**
     * First-page thread (from 0): returns a full serialized table that also carries the
     * hasMoreHits flag.
     */
    private static class InitialChunkSearchESDatasetThread extends AbstractSearchESDatasetThread<SerializedMemTableV2> {
    	@SuppressWarnings("serial")
    	static class ElasticSearchSerializedMemTable extends SerializedMemTableV2 {
    		public boolean hasMoreHits;
    		
    		/**
    		 * Runs the base fill, then copies the flag that the base class does not know about.
    		 */
    		public void fill(ElasticSearchResultTableWithReport table, SerializedShakerScript sss, int maxRows, int maxCols) {
    			super.fill(table, sss, maxRows, maxCols);
    			hasMoreHits = table.hasMoreHits;
    		}
    	}
    	
        ElasticSearchSerializedMemTable result;
        public InitialChunkSearchESDatasetThread(DSSAuthCtx owner, Dataset ds, SerializedShakerScript sss, PaginatedInteractiveSearchQuery searchQuery, boolean addIndexConnectionInfo) {
            super(owner, ds, sss, searchQuery, addIndexConnectionInfo);
            result = new ElasticSearchSerializedMemTable();
        }

        protected void fillResult(ElasticSearchResultTableWithReport twr) {
            // Limits rows to the page size and keeps all columns. The row count is then overridden
            // with initialRows, which on this path is the total hit count rather than the page
            // length.
            result.fill(twr, sss, interactiveSearchQuery.size, twr.table.columnsList.size());
            result.overrideRowCount(twr.initialRows);
        }
        public SerializedMemTableV2 getResult() {
            return result;
        }
    }

    /**
     * Later-page thread (from above 0): returns only a chunk of rows positioned at the query's
     * from offset.
     */
    private static class RefreshChunkSearchESDatasetThread extends AbstractSearchESDatasetThread<SerializedTableChunk> {
        SerializedTableChunk result;
        public RefreshChunkSearchESDatasetThread(DSSAuthCtx owner, Dataset ds, SerializedShakerScript sss, PaginatedInteractiveSearchQuery searchQuery, boolean addIndexConnectionInfo) {
            super(owner, ds, sss, searchQuery, addIndexConnectionInfo);
        }

        protected void fillResult(ElasticSearchResultTableWithReport twr) {
            // The chunk is sized by the page size and the report's column count, and positioned at
            // the from offset; the report's warnings are copied onto it.
            result = new SerializedTableChunk(0, interactiveSearchQuery.size, 0, twr.initialCols, interactiveSearchQuery.from);
            result.fill(twr.table, twr.filters, sss.coloring, sss.columnsSelection);
            result.warnings = twr.warnings;
        }
        public SerializedTableChunk getResult() {
            return result;
        }
    }

    /**
     * A from of 0 gets the full-table thread and any other offset gets the chunk thread. Each
     * thread is autowired before it is run.
     */
    public FutureResponse startSearchFuture(DSSAuthCtx owner, Dataset ds, SerializedShakerScript sss, PaginatedInteractiveSearchQuery searchQuery, boolean addIndexConnectionInfo) throws Exception {
        if (searchQuery.from == 0) {
            InitialChunkSearchESDatasetThread ft = new InitialChunkSearchESDatasetThread(owner, ds, sss, searchQuery, addIndexConnectionInfo);
            SpringUtils.getInstance().autowire(ft);
            return futureService.runFuture(ft, 2000L, new TypeToken<FutureResponse<SerializedMemTableV2>>(){});
        } else {
            RefreshChunkSearchESDatasetThread ft = new RefreshChunkSearchESDatasetThread(owner, ds, sss, searchQuery, addIndexConnectionInfo);
            SpringUtils.getInstance().autowire(ft);
            return futureService.runFuture(ft, 2000L, new TypeToken<FutureResponse<SerializedTableChunk>>(){});
        }
    }
    
    /**
     * Plain result for the public API: schema columns with type names, rows as strings in schema
     * order, warning messages, and hit totals on the first page only.
     */
    public static class PublicAPISearchESDatasetResult {
        List<ResultColumn> columns = new ArrayList<>();
        List<List<String>> rows = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        FoundResults found;
        
        static class FoundResults {
            int total;
            boolean hasMoreRows;
        }
        static class ResultColumn {
            public String name;
            public String type;
            public ResultColumn(String name, String type) {
                this.name = name;
                this.type = type;
            }
        }
    }

    /**
     * Public API thread: uses an empty script and never adds index info, so the dataset schema is
     * left without "__index".
     */
    private static class PublicAPISearchESDatasetThread extends AbstractSearchESDatasetThread<PublicAPISearchESDatasetResult> {
        PublicAPISearchESDatasetResult result;
		
        public PublicAPISearchESDatasetThread(DSSAuthCtx owner, Dataset ds, PaginatedInteractiveSearchQuery searchQuery) {
            super(owner, ds, new SerializedShakerScript(), searchQuery, false);
        }

        protected void fillResult(ElasticSearchResultTableWithReport twr) {
            SerializedTableChunk chunk = new SerializedTableChunk(0, twr.table.nrows(), 0, twr.initialCols, interactiveSearchQuery.from);
            chunk.fill(twr.table, twr.filters, sss.coloring, sss.columnsSelection);

            result = new PublicAPISearchESDatasetResult();
            // Bad-query and result-window warnings become IllegalArgumentException with the first
            // stored message, checked in that order. All other warnings are flattened into plain
            // messages.
            if (twr.warnings != null) {
            	Map<WarningType, WarningTypeData> warnings = twr.warnings.getWarnings();
            	if (warnings.containsKey(INPUT_ELASTICSEARCH_BAD_QUERY)) {
            		throw new IllegalArgumentException(warnings.get(INPUT_ELASTICSEARCH_BAD_QUERY).stored.get(0).message);
            	}
            	if (warnings.containsKey(INPUT_ELASTICSEARCH_RESULT_WINDOW_TOO_LARGE)) {
            		throw new IllegalArgumentException(warnings.get(INPUT_ELASTICSEARCH_RESULT_WINDOW_TOO_LARGE).stored.get(0).message);
            	}
            	for (WarningTypeData warningTypeData : warnings.values()) {
					for (StoredWarning storedWarning : warningTypeData.stored) {
						result.warnings.add(storedWarning.message);
					}	                			
            	}
            }
            // Rows follow dataset schema order, looked up by name. For schema columns [a, b], each
            // row becomes [row.get("a"), row.get("b")].
            List<SchemaColumn> columns = dataset.getSchema().columns;
            for (MemRow row : twr.table.rows) {
                List<String> inRow = new ArrayList<>();
                for (SchemaColumn column : columns) {
                    inRow.add(row.get(column.getName()));
                }
                result.rows.add(inRow);
            }
            // Column types are reported by the schema type's name.
            for (SchemaColumn column : columns) {
                PublicAPISearchESDatasetResult.ResultColumn col = new PublicAPISearchESDatasetResult.ResultColumn(column.getName(), column.getType().getName());
                result.columns.add(col);
            }
            // Totals are set only for the first page, where initialRows holds the total hit count;
            // later pages leave found null.
            if (interactiveSearchQuery.from == 0) {
                result.found = new PublicAPISearchESDatasetResult.FoundResults();
                result.found.total = twr.initialRows;
                result.found.hasMoreRows = twr.hasMoreHits;
            }
        }
        public PublicAPISearchESDatasetResult getResult() {
            return result;
        }
    }
    
    /**
     * Public entry point; unlike startSearchFuture, it uses the same thread type for every offset.
     */
    public FutureResponse<PublicAPISearchESDatasetResult> startPublicAPISearchFuture(DSSAuthCtx owner, Dataset dataset, PaginatedInteractiveSearchQuery searchQuery) throws Exception {
        PublicAPISearchESDatasetThread ft = new PublicAPISearchESDatasetThread(owner, dataset, searchQuery);
        SpringUtils.getInstance().autowire(ft);
        return futureService.runFuture(ft, 2000L, new TypeToken<FutureResponse<PublicAPISearchESDatasetResult>>(){});
    }

    /**
     * Logger for this category; warning recording during variable expansion writes to it.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.datasets.elasticsearch");
    
}
