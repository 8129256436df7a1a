/*
 * Supports the Lino columnar cache used to answer pivot and chart requests. It decides which table
 * columns can be stored (string columns need fewer than 200 distinct values) and writes rows into
 * a LinoWriter, converting each cell according to its schema type. On the read side it opens a
 * cached reader and checks that the reader has every column a request needs. It then runs a
 * PivotTableRequest: fromLino calls executeRequest, which validates aggregation filters, builds
 * the main response through the aggregation prefilter or getPivotTableResponse, and then runs
 * every side request through executeRequest again, passing along the main request's mask context.
 * Column types are checked against the Lino headers before each builder runs.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.PivotMissingContext;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoMetaFile;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.io.LinoWriter;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.pivot.backend.common.automaticbin.PivotTableTensorAutomaticRequestHandler;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.dss.boxplots.BoxPlotsBuilder;
import com.daltetra.dip.pivot.backend.dss.density.Density2DBuilder;
import com.daltetra.dip.pivot.backend.dss.maps.LinoPointAdminAxisHandler;
import com.daltetra.dip.pivot.backend.dss.maps.LinoPointGridAxisHandler;
import com.daltetra.dip.pivot.backend.dss.maps.MapRawGeometryBuilder;
import com.daltetra.dip.pivot.backend.dss.maps.MapScatterBuilder;
import com.daltetra.dip.pivot.backend.dss.maps.PivotMapAdminAggrBuilder;
import com.daltetra.dip.pivot.backend.dss.maps.PivotMapGridAggrBuilder;
import com.daltetra.dip.pivot.backend.dss.scatter.ScatterBuilder;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.backend.model.ColumnWithType;
import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.model.SideResponseKey;
import com.daltetra.dip.pivot.backend.model.SimpleAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.boxplots.PTBoxplotsRequest;
import com.daltetra.dip.pivot.backend.model.density.PT2DDensityRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrAdminRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrGridRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrGridResponse;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrResponse;
import com.daltetra.dip.pivot.backend.model.maps.PTMapRawGeometryRequest;
import com.daltetra.dip.pivot.backend.model.maps.PTMapScatterRequest;
import com.daltetra.dip.pivot.backend.model.maps.PivotTableFiltersRequest;
import com.daltetra.dip.pivot.backend.model.maps.PivotTableWebappRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterMultiplePairsRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterRequest;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.TableToSchema;
import com.daltetra.dip.shaker.server.SampleMetadata;
import com.daltetra.dip.shaker.types.AbstractUDMDetector;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.shaker.types.GeoPoint;
import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;

import gnu.trove.map.TIntIntMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean; most helpers are static and need no instance, but fillUsableColumns needs the
 * injected meanings service.
 */
@Service
public class LinoUtils {

    /**
     * Injected by Spring and read only by fillUsableColumns, to look up the user-defined meaning
     * of a column.
     */
    @Autowired
    private IBasicMeaningsService basicMeaningsService;

    /**
     * Infers a simple schema for the table and keeps every non-string column, plus any string
     * column with fewer than 200 distinct values, in schema order. For example, a string column
     * with 150 distinct values is kept, while one with 200 is dropped and logged.
     */
    public static List<SchemaColumn> getLinoableColumns(MemTable table) {
        List<SchemaColumn> columns = new ArrayList<>();
        Schema schema = TableToSchema.inferSchemaSimple(table, false);
        for (SchemaColumn col : schema.getColumns()) {
            if (col.getType() == Type.STRING) {
                MemColumn mc = table.column(col.getName());
                // The same limit of 200 distinct values decides cacheability in fillUsableColumns,
                // so the two methods should change together.
                if (mc.distinctValues < 200) {
                    columns.add(col);
                } else {
                    logger.info("Not linoable " + col.getName());
                }
            } else {
                columns.add(col);
            }
        }
        return columns;
    }

    /**
     * Reads sampling.metadata.json from the cache folder; when getSampleMetadata returns null, the
     * response's existing sampleMetadata is left untouched.
     */
    public static void enrichWithSamplingMetadata(PivotTableResponse pivotResponse, File cacheFolder) {
        SampleMetadata sampleMetadata = SampleBuilder.getSampleMetadata(new File(cacheFolder, "sampling.metadata.json"));
        if (sampleMetadata != null) {
            pivotResponse.sampleMetadata = sampleMetadata;
        }
    }

    /**
     * Sink that turns each emitted row into one Lino row. The three constructor collections are
     * parallel by index: columns.get(i) supplies the value, schemaColumns.get(i) the type, and
     * firstLinoColPerSchemaCol.get(i) the first Lino column to write. GEOPOINT and GEOMETRY use
     * three consecutive Lino columns (x or longitude, y or latitude, then the raw string), and
     * every other type uses one.
     */
    public static class LinoWritingOutput extends SinkProcessorOutput {
        ColumnFactory cf;
        LinoWriter wr;
        /**
         * Maps schema index to the first Lino column index, which must leave room for the
         * three-column geo types. For example, schema [STRING, GEOPOINT, DOUBLE] maps to 0, 1 and
         * 4, because the geo point fills Lino columns 1, 2 and 3.
         */
        private final TIntIntMap firstLinoColPerSchemaCol;
        private final List<Column> columns;
        private final List<SchemaColumn> schemaColumns;

        public LinoWritingOutput(LinoWriter wr, ColumnFactory cf, List<SchemaColumn> schemaColumns, List<Column> columns, TIntIntMap firstLinoColPerSchemaCol) {
            this.wr = wr;
            this.cf = cf;
            this.firstLinoColPerSchemaCol = firstLinoColPerSchemaCol;
            this.columns = columns;
            this.schemaColumns = schemaColumns;
            // These size checks run only when JVM assertions are enabled; without them, a mismatch
            // shows up later as a lookup on the wrong index.
            assert columns.size() == schemaColumns.size();
            assert firstLinoColPerSchemaCol.size() == schemaColumns.size();
        }

        /**
         * Parsers are reused for every row. msSinceEpoch returning Long.MAX_VALUE is treated as
         * "no date" and written as NaN, so missing or unparseable dates become NaN rather than a
         * huge timestamp.
         */
        Date dateType = new Date();
        DateOnly dateOnlyType = new DateOnly();
        DatetimeNoTz datetimeNoTzType = new DatetimeNoTz();

        GeometryMeaning geoMeaning = new GeometryMeaning();
        /**
         * except counts numeric cells that failed to parse, and rowIs counts emitted rows; both
         * feed only the progress log.
         */
        int except = 0;
        int rowIs = 0;

        @Override
        public void emitRow(Row row) throws Exception {
            wr.beginRow();
            for (int i = 0; i < columns.size(); i++) {
                String v = row.get(columns.get(i));
                final int firstLinoCol = firstLinoColPerSchemaCol.get(i);

                switch (schemaColumns.get(i).getType()) {
                    case DATE:
                        // A successful parse is written as the long millisecond value, while a
                        // failure goes through the double NaN overload.
                        long ms = dateType.msSinceEpoch(v);
                        if (ms == Long.MAX_VALUE) {
                            wr.write(firstLinoCol, Double.NaN);
                        } else {
                            wr.write(firstLinoCol, ms);
                        }
                        break;
                    case DATEONLY:
                        ms = dateOnlyType.msSinceEpoch(v);
                        if (ms == Long.MAX_VALUE) {
                            wr.write(firstLinoCol, Double.NaN);
                        } else {
                            wr.write(firstLinoCol, ms);
                        }
                        break;
                    case DATETIMENOTZ:
                        ms = datetimeNoTzType.msSinceEpoch(v);
                        if (ms == Long.MAX_VALUE) {
                            wr.write(firstLinoCol, Double.NaN);
                        } else {
                            wr.write(firstLinoCol, ms);
                        }
                        break;
                    case GEOPOINT:
                        // A null result from GeoPoint.convert writes NaN to both coordinate
                        // columns, keeping the row's column layout intact. Longitude goes first,
                        // as x, matching the GEOMETRY branch below.
                        GeoPoint.Coords coords = GeoPoint.convert(v);
                        if (coords != null) {
                            wr.write(firstLinoCol, coords.longitude);
                            wr.write(firstLinoCol + 1, coords.latitude);
                        } else {
                            wr.write(firstLinoCol, Double.NaN);
                            wr.write(firstLinoCol + 1, Double.NaN);
                        }
                        // Write the raw string value which can be interesting in parsing
                        wr.write(firstLinoCol + 2, v);
                        break;

                    case GEOMETRY:
                        // The ok flag sends both a null geometry and any exception thrown while
                        // parsing or computing the centroid into the NaN branch. Exceptions are
                        // swallowed so that one bad value does not abort the whole write.
                        boolean ok = false;
                        try {
                            Geometry geom = geoMeaning.toGeometry(v);
                            if (geom != null) {
                                ok = true;
                                // A geometry is reduced to its centroid; for example, the unit
                                // square from (0,0) to (1,1) is written as x=0.5, y=0.5.
                                Coordinate coords2 = geom.getCentroid().getCoordinate();
                                wr.write(firstLinoCol, coords2.x);
                                wr.write(firstLinoCol + 1, coords2.y);
                            }
                        } catch (Exception e) {
                        }
                        if (!ok) {
                            wr.write(firstLinoCol, Double.NaN);
                            wr.write(firstLinoCol + 1, Double.NaN);
                        }
                        // Write the raw string value which can be interesting in parsing
                        wr.write(firstLinoCol + 2, v);
                        break;

                    // These types are stored as their raw string, null included, with no parsing.
                    case OBJECT:
                    case MAP:
                    case ARRAY:
                    case STRING:
                    case BOOLEAN:
                        wr.write(firstLinoCol, v);
                        break;

                    default:
                        // handles missing
                        if (v == null) {
                            wr.write(firstLinoCol, Double.NaN);
                            break;
                        }
                        // otherwise try to parse as a number
                        try {
                            // Any other type is parsed as a double; for example, "3.5" is written
                            // as 3.5, while "abc" counts as a failure and is written as NaN.
                            double d = Double.parseDouble(v);
                            wr.write(firstLinoCol, d);
                        } catch (Exception e) {
                            except++;
                            wr.write(firstLinoCol, Double.NaN);
                        }
                        break;
                }
            }
            // The check uses the value before the increment, so logging happens when the
            // pre-increment count is 0, 100000, 200000 and so on, reporting 1, 100001, 200001
            // emitted records.
            if (rowIs++ % 100000 == 0) {
                logger.infoV("Emitted %d records (%d failed)", rowIs, except);
            }
            wr.endRow();
        }
    }

    /**
     * Returns without checking when the column name is blank, the reader holds no records, or the
     * requested type is CUSTOM. Both NUMERICAL and DATE require the header's memory type to be
     * DOUBLE, and other requested types are not checked. A mismatch throws with the in label as
     * context, so the user is told to re-add a column whose type changed.
     */
    private static void checkColumnType(LinoReader linoReader, String in, String columnName, AxisDef.Type requestedType) {
        if (StringUtils.isBlank(columnName) || linoReader.nbRecords() == 0 || requestedType == AxisDef.Type.CUSTOM)
            return;
        LinoMetaFile.ColumnHeader header = linoReader.getColHeader(columnName);
        if ((requestedType == AxisDef.Type.NUMERICAL && header.memType != ColumnBlock.MemoryType.DOUBLE)
                || (requestedType == AxisDef.Type.DATE && header.memType != ColumnBlock.MemoryType.DOUBLE)) {
            throw ErrorContext.iaef(
                    "In %s: Column %s was expected to be %s but is not. Maybe it changed type ? Try removing and re-adding it (found %s)",
                    in, columnName, requestedType, header.memType);
        }
    }

    /**
     * A null filter list means nothing to check. An aggregation filter checks its aggregation
     * column unless the function is CUSTOM, treating a null aggregation type as NUMERICAL. An
     * explicit filter checks every condition, and any other filter checks its own column and
     * columnType.
     */
    public static void checkFilterColumnTypes(LinoReader linoReader, PivotTableRequest request) {
        if (request.filters == null) {
            return;
        }

        for (RowFilter filter : request.filters) {
            if (filter.isAggregationFilter()) {
                ChartFilter.AggregationFilterOptions options = filter.aggregationFilterOptions;
                if (options != null && options.aggregation != null && options.aggregation.function != Aggregation.Function.CUSTOM) {
                    checkColumnType(linoReader, "aggregation-filters",
                            options.aggregation.column,
                            options.aggregation.type == null ? AxisDef.Type.NUMERICAL : options.aggregation.type);
                }
            } else {
                if (filter.filterType == ChartFilter.FilterType.EXPLICIT) {
                    for (ChartFilter.ExplicitCondition condition : filter.explicitConditions) {
                        checkColumnType(linoReader, "filters",
                                condition.column,
                                condition.columnType);
                    }
                } else {
                    checkColumnType(linoReader, "filters", filter.column, filter.columnType);
                }
            }
        }
    }

    /**
     * Null entries are skipped and a null type is treated as NUMERICAL. Passing
     * Collections.singletonList(null) therefore checks nothing, which getPivotTableResponse relies
     * on for optional axes. The list itself must not be null.
     */
    public static void checkColumnTypes(LinoReader linoReader, List<? extends ColumnWithType> columns, String label) {
        for (ColumnWithType column : columns) {
            if (column != null) {
                checkColumnType(linoReader, label,
                        column.column,
                        column.type == null ? AxisDef.Type.NUMERICAL : column.type);
            }
        }
    }

    /**
     * Runs one request, main or side. The result object carries both the response and the mask
     * context that side requests inherit. For the four prefiltered types, both come from
     * executeWithAggregationPrefilter; every other path only sets response on the freshly
     * constructed object.
     */
    private static PivotTableResponse executeRequest(PivotTableRequest request,
        LinoReader linoReader,
        VariablesContext variablesContext,
        boolean isSideRequest,
        AggregationFilterMaskContext inheritedMainMaskContext) throws Exception {
        AggregationFilterService.validateAggregationFilters(request);

        AggregationFilterService.AggregationFiltersExecution result =
            new AggregationFilterService.AggregationFiltersExecution();

        switch (request.type) {
            case AGGREGATED_ND:
            case AGGREGATED_GEO_ADMIN:
            case AGGREGATED_GEO_GRID:
            case BOXPLOTS:
                result =  AggregationFilterService.executeWithAggregationPrefilter(
                    request, linoReader, variablesContext);
                break;
            case NO_PIVOT_AGGREGATED:
                PivotTableBuilder.ExternalRowMask externalRowMask = null;
                // A side request of type NO_PIVOT_AGGREGATED, given a main mask context, is
                // restricted to rows through a MainAggregatedRequestExternalRowMask built from
                // that context. Main requests never receive one here.
                if (isSideRequest && inheritedMainMaskContext != null) {
                    externalRowMask =
                        new MainAggregatedRequestExternalRowMask(inheritedMainMaskContext, linoReader);
                }
                result.response = getPivotTableResponse(request, linoReader, variablesContext, externalRowMask);
                break;
            default:
                result.response = getPivotTableResponse(request, linoReader, variablesContext, null);
                break;
        }

        // Side requests run after the main response exists, because their results are stored on
        // it. This recursion means a side request's own side requests inherit that side request's
        // mask context.
        handleSideRequests(result.response, request, linoReader, variablesContext, result.mainMaskContext);
        return result.response;
    }

    /**
     * Public entry point for a top-level request; it is not a side request, so it starts with no
     * inherited mask context.
     */
    public static PivotTableResponse fromLino(PivotTableRequest request,
            LinoReader linoReader, VariablesContext variablesContext) throws Exception {
        return executeRequest(request, linoReader, variablesContext, false, null);
    }

    /**
     * Checks the filter column types, then checks the request-specific columns and runs the
     * builder that matches request.type. Builders that hold aggregators or other resources release
     * them in finally blocks, also when building throws. The default branch throws an Error, so
     * every new request type needs a case here.
     */
    public static PivotTableResponse getPivotTableResponse(PivotTableRequest request,
                           LinoReader linoReader,
                           VariablesContext variablesContext,
                           PivotTableBuilder.ExternalRowMask externalRowMask)
                           throws Exception {
        checkFilterColumnTypes(linoReader, request);

        switch (request.type) {
            case AGGREGATED_ND:
                return executeAggregatedNdRequest((PivotTableTensorRequest) request,
                        linoReader, variablesContext, externalRowMask).response;

            case AGGREGATED_GEO_ADMIN:
                PTMapAggrAdminRequest mapRequest = (PTMapAggrAdminRequest) request;
                checkColumnTypes(linoReader, mapRequest.aggregations, "aggregations");
                PivotMapAdminAggrBuilder builder = new PivotMapAdminAggrBuilder(mapRequest, externalRowMask);
                try {
                    return builder.buildFromLino(linoReader, variablesContext);
                } finally {
                    PivotUtils.cleanupAggregators(builder.aggregators);
                }

            case AGGREGATED_GEO_GRID:
                 PTMapAggrGridRequest mapRequestGrid = (PTMapAggrGridRequest) request;
                 checkColumnTypes(linoReader, mapRequestGrid.aggregations, "aggregations");
                 PivotMapGridAggrBuilder builder2 = new PivotMapGridAggrBuilder(mapRequestGrid, externalRowMask);
                 try {
                     return builder2.buildFromLino(linoReader, variablesContext);
                 } finally {
                     PivotUtils.cleanupAggregators(builder2.aggregators);
                 }

            case BOXPLOTS:
                PTBoxplotsRequest boxplotsRequest = (PTBoxplotsRequest) request;
                if (boxplotsRequest.axes != null) {
                    // Box plot axes are optional and checked only when present; a null column is
                    // ignored by checkColumnTypes.
                    checkColumnTypes(linoReader, Arrays.asList(boxplotsRequest.axes), "axes");
                }
                checkColumnTypes(linoReader, Collections.singletonList(boxplotsRequest.column), "column");
                BoxPlotsBuilder bb = new BoxPlotsBuilder(boxplotsRequest, externalRowMask);
                try {
                    return bb.buildFromLino(linoReader);
                } finally {
                    bb.cleanup();
                }

            case NO_PIVOT_AGGREGATED:
                SimpleAggregatedRequest simpleAggregatedRequest = (SimpleAggregatedRequest) request;

                checkColumnTypes(linoReader, simpleAggregatedRequest.aggregations, "aggregations");
                NonBinnedBuilder b = new NonBinnedBuilder(
                        simpleAggregatedRequest,
                        variablesContext,
                        linoReader,
                        externalRowMask);
                // Unlike the other branches, this builder also receives the reader and the
                // variables context at construction time.
                return b.buildFromLino(linoReader);

            case SCATTER_NON_AGGREGATED:
                PTScatterRequest ptScatterRequest = (PTScatterRequest) request;
                checkColumnTypes(linoReader, ptScatterRequest.columns, "columns");
                checkColumnTypes(linoReader, Collections.singletonList(ptScatterRequest.xAxis), "xAxis");
                checkColumnTypes(linoReader, Collections.singletonList(ptScatterRequest.yAxis), "yAxis");
                ScatterBuilder sb = new ScatterBuilder(ptScatterRequest);
                return sb.buildFromLino(linoReader);

            case SCATTER_MULTIPLE_PAIRS_NON_AGGREGATED:
                PTScatterMultiplePairsRequest ptScatterMPRequest = (PTScatterMultiplePairsRequest) request;
                checkColumnTypes(linoReader, ptScatterMPRequest.columns, "columns");
                // Every x/y pair is checked one axis at a time, so the error message names the
                // failing axis as xAxis or yAxis.
                for (int i = 0; i < ptScatterMPRequest.axisPairs.size(); i++) {
                    checkColumnTypes(linoReader,
                            Collections.singletonList(ptScatterMPRequest.axisPairs.get(i).xAxis), "xAxis");
                    checkColumnTypes(linoReader,
                            Collections.singletonList(ptScatterMPRequest.axisPairs.get(i).yAxis), "yAxis");
                }
                ScatterBuilder sb2 = new ScatterBuilder(ptScatterMPRequest);
                return sb2.buildFromLino(linoReader);

            case MAP_SCATTER_NON_AGGREGATED:
                PTMapScatterRequest ptMapScatterRequest = (PTMapScatterRequest) request;
                checkColumnTypes(linoReader, ptMapScatterRequest.columns, "columns");
                MapScatterBuilder sb3 = new MapScatterBuilder(ptMapScatterRequest);
                return sb3.buildFromLino(linoReader);

            case RAW_GEOMETRY:
                PTMapRawGeometryRequest ptMapScatterRequest2 = (PTMapRawGeometryRequest) request;
                checkColumnTypes(linoReader, ptMapScatterRequest2.columns, "columns");
                MapRawGeometryBuilder sb4 = new MapRawGeometryBuilder((PTMapRawGeometryRequest) request);
                return sb4.buildFromLino(linoReader);

            case DENSITY_2D:
                PT2DDensityRequest pt2DDensityRequest = (PT2DDensityRequest) request;

                // Density requires both coordinate columns to be stored as doubles, whatever type
                // the request gives them.
                checkColumnType(linoReader, "X", pt2DDensityRequest.xColumn, AxisDef.Type.NUMERICAL);
                checkColumnType(linoReader, "Y", pt2DDensityRequest.yColumn, AxisDef.Type.NUMERICAL);

                Density2DBuilder b2 = new Density2DBuilder(pt2DDensityRequest);
                return b2.buildFromLino(linoReader);

            // Webapp and filters charts get no column checks beyond the filter checks already done
            // above.
            case WEBAPP:
                WebappChartBuilder webappChartBuilder = new WebappChartBuilder((PivotTableWebappRequest) request);
                return webappChartBuilder.buildFromLino(linoReader);

            case FILTERS:
                FiltersChartBuilder filtersChartBuilder = new FiltersChartBuilder((PivotTableFiltersRequest) request, variablesContext);
                return filtersChartBuilder.buildFromLino(linoReader);

            default:
                throw new Error("unreachable");
        }
    }


    /**
     * These records return the side results of a build alongside its response, for callers that
     * need more than the response. hexbinBounds stays null unless the hexbin builder was used.
     */
    static record AggregatedNdExecutionArtifacts(PivotTableTensorResponse response, AxisHandler[] axisHandlers, HexbinTensorPivotBuilder.HexbinBounds hexbinBounds) {
    }

    static record AdminMapExecutionArtifacts(PTMapAggrResponse response, LinoPointAdminAxisHandler axisHandler) {
    }

    static record GridMapExecutionArtifacts(PTMapAggrGridResponse response, LinoPointGridAxisHandler axisHandler) {
    }
    
    /**
     * Runs in two passes over all Lino blocks. Pass 1 sees only the axis blocks, then endPass1 is
     * called. Pass 2 sees the axis blocks and the aggregation blocks, and end builds the response.
     * The request is validated first: filters, axes under the label "dimension", aggregations, and
     * the explicit bin-count limits.
     */
    static AggregatedNdExecutionArtifacts executeAggregatedNdRequest(PivotTableTensorRequest tensorRequest,
                                                                     LinoReader linoReader,
                                                                     VariablesContext variablesContext,
                                                                     PivotTableBuilder.ExternalRowMask externalRowMask)
                                                                     throws Exception {
        int numAxes = tensorRequest.axes.length;
        checkFilterColumnTypes(linoReader, tensorRequest);
        checkColumnTypes(linoReader, Arrays.asList(tensorRequest.axes), "dimension");
        checkColumnTypes(linoReader, tensorRequest.aggregations, "aggregations");
        BinsAndTensorsSafetyChecks.failIfTooManyBinsBasedOnExplicitConfiguration(tensorRequest, tensorRequest.axes);

        // Runs before the axis handlers are built from tensorRequest.axes, so any automatic
        // aggregation level it replaces in the request is what the handlers see.
        new PivotTableTensorAutomaticRequestHandler(tensorRequest, linoReader).replaceAutomaticAggregationLevels();

        final AxisHandler[] handlers = new AxisHandler[numAxes];

        for (int i = 0 ; i < numAxes; ++i) {
            handlers[i] = PivotTableAggrBuilder.buildLinoAxisHandler(linoReader, tensorRequest.axes[i]);
        }
        MultipassPivotTableBuilder builder = getMultipassPivotTableBuilder(tensorRequest, handlers, variablesContext, linoReader, externalRowMask);

        // linoInit must come before the first addPass1, giving the builder the reader before any
        // block is fed to it.
        builder.linoInit(linoReader);
        logger.info("Begin pass 1");
        for (int b = 0; b < linoReader.nblocks(); ++b) {
            // Axis blocks are read again for each pass instead of being kept, so only one block
            // per axis needs to be held at a time.
            ColumnBlock[] axisBlocks = new ColumnBlock[numAxes];
            for (int i = 0 ; i < numAxes; ++i) {
                axisBlocks[i] = linoReader.readColumnBlock(tensorRequest.axes[i].column, b);
            }
            builder.addPass1(axisBlocks, linoReader, b);
        }
        builder.endPass1();
        logger.info("Begin pass 2");
        int b = 0;
        try {
            for (b = 0; b < linoReader.nblocks(); ++b) {
                ColumnBlock[] axisBlocks = new ColumnBlock[numAxes];
                for (int i = 0; i < numAxes; ++i) {
                    axisBlocks[i] = linoReader.readColumnBlock(tensorRequest.axes[i].column, b);
                }
                builder.addPass2(axisBlocks, PivotTableAggrBuilder.getAggrBlocks(linoReader, tensorRequest.aggregations, b), linoReader, b);
            }
            logger.info("End");
            // The builder returns a general response, which is cast here to the tensor response
            // that all multipass builders in this path produce.
            PivotTableTensorResponse response = (PivotTableTensorResponse) builder.end();
            HexbinTensorPivotBuilder.HexbinBounds hexbinBounds = null;
            // Only the hexbin builder has bounds to report.
            if (builder instanceof HexbinTensorPivotBuilder) {
                hexbinBounds = ((HexbinTensorPivotBuilder) builder).getHexbinBounds();
            }
            return new AggregatedNdExecutionArtifacts(response, handlers, hexbinBounds);
        } finally {
            // Release the builder's resources, also when a pass fails
            builder.cleanup();
        }
    }

    /**
     * Same steps as the admin-map branch of getPivotTableResponse, plus the filter type checks,
     * and it also returns the builder's axis handler. The response and the handler are captured
     * before the finally block cleans up the aggregators.
     */
    static AdminMapExecutionArtifacts executeAggregatedGeoAdminRequest(PTMapAggrAdminRequest mapRequest,
                                                                       LinoReader linoReader,
                                                                       VariablesContext variablesContext,
                                                                       PivotTableBuilder.ExternalRowMask externalRowMask)
                                                                       throws Exception {
        checkFilterColumnTypes(linoReader, mapRequest);
        checkColumnTypes(linoReader, mapRequest.aggregations, "aggregations");
        PivotMapAdminAggrBuilder builder = new PivotMapAdminAggrBuilder(mapRequest, externalRowMask);
        try {
            PTMapAggrResponse response = builder.buildFromLino(linoReader, variablesContext);
            return new AdminMapExecutionArtifacts(response, builder.getAxisHandler());
        } finally {
            PivotUtils.cleanupAggregators(builder.aggregators);
        }
    }

    /**
     * Grid counterpart of the admin-map method: it checks filters and aggregations, builds,
     * returns the response with the grid axis handler, and cleans up the aggregators in finally.
     */
    static GridMapExecutionArtifacts executeAggregatedGeoGridRequest(PTMapAggrGridRequest mapRequest,
                                                                     LinoReader linoReader,
                                                                     VariablesContext variablesContext,
                                                                     PivotTableBuilder.ExternalRowMask externalRowMask)
                                                                     throws Exception {
        checkFilterColumnTypes(linoReader, mapRequest);
        checkColumnTypes(linoReader, mapRequest.aggregations, "aggregations");
        PivotMapGridAggrBuilder builder = new PivotMapGridAggrBuilder(mapRequest, externalRowMask);
        try {
            PTMapAggrGridResponse response = builder.buildFromLino(linoReader, variablesContext);
            return new GridMapExecutionArtifacts(response, builder.getAxisHandler());
        } finally {
            PivotUtils.cleanupAggregators(builder.aggregators);
        }
    }

    /**
     * SimplePivotBuilder is chosen only for exactly one axis without subtotals; otherwise hexbin
     * picks HexbinTensorPivotBuilder and the rest get TensorPivotBuilder. For example, two axes
     * without hexbin give Tensor, while one axis without subtotals gives Simple even when hexbin
     * is set.
     */
    private static MultipassPivotTableBuilder getMultipassPivotTableBuilder(PivotTableTensorRequest tensorRequest, AxisHandler[] handlers, VariablesContext variablesContext, LinoReader linoReader, PivotTableBuilder.ExternalRowMask externalRowMask) {
        MultipassPivotTableBuilder builder;
        if (tensorRequest.computeSubTotals || tensorRequest.axes.length != 1) {
            if (tensorRequest.hexbin) {
                builder = new HexbinTensorPivotBuilder(tensorRequest, handlers, variablesContext, linoReader, externalRowMask);
            } else {
                builder = new TensorPivotBuilder(tensorRequest, handlers, variablesContext, linoReader, externalRowMask);
            }
        } else {
            builder = new SimplePivotBuilder(tensorRequest, handlers, variablesContext, linoReader, externalRowMask);
        }
        return builder;
    }

    /**
     * Check that a request can be answered by a Lino cache
     */
    public static boolean hasAllColumns(PivotTableRequest request, LinoReader linoReader) {
        // A request that is not a tensor request passes the axis check, and one that is not an
        // aggregated request passes the aggregation check.
        return areAxesCorrect(request, linoReader) && areAggregationsCorrect(request, linoReader);
    }

    private static boolean areAxesCorrect(PivotTableRequest request, LinoReader linoReader) {
        if (request instanceof PivotTableTensorRequest) {
            PivotTableTensorRequest tensorRequest = (PivotTableTensorRequest) request;
            try {
                for (AxisDef axis : tensorRequest.axes) {
                    // Just reading the headers will throw an exception if the column doesn't exist
                    linoReader.getColHeader(axis.column);
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    private static boolean areAggregationsCorrect(PivotTableRequest request, LinoReader linoReader) {
        if (request instanceof PivotTableAggregatedRequest) {
            try {
                PivotTableAggregatedRequest aggregatedRequest = (PivotTableAggregatedRequest) request;
                for (Aggregation aggr : aggregatedRequest.aggregations) {
                    // Aggregations with no column, or whose type is CUSTOM, are skipped because no
                    // stored column backs them.
                    if (aggr.column != null && aggr.type != AxisDef.Type.CUSTOM) {
                        // Just reading the headers will throw an exception if the column doesn't exist
                        linoReader.getColHeader(aggr.column);
                    }
                }
            } catch (Exception e) {
                logger.info("Cache does not have all required columns");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks a request against the full schema, before any cache is involved. A null request
     * passes. A missing axis throws a missing-context error tagged BREAK_DOWN, a missing measure
     * column throws an illegal-argument error, and a missing filter column is tagged FILTERS.
     * request.filters is iterated directly, so it must be non-null here.
     */
    public static void checkAllColumns(List<SchemaColumn> allColumns, PivotTableRequest request) {
        if (request == null) {
            return;
        }
        Set<String> columns = new HashSet<>();
        for (SchemaColumn sc : allColumns) {
            columns.add(sc.getName());
        }
        if (request instanceof PivotTableAggregatedRequest) {
            if (request instanceof PivotTableTensorRequest) {
                PivotTableTensorRequest tensorRequest = (PivotTableTensorRequest) request;
                for (AxisDef axis : tensorRequest.axes) {
                    if (!columns.contains(axis.column)) {
                        throw ErrorContext.pmce(axis.column, PivotMissingContext.BREAK_DOWN);
                    }
                }
            }
            for (Aggregation aggr : ((PivotTableAggregatedRequest) request).aggregations) {
                if (aggr.column != null && aggr.function != Aggregation.Function.CUSTOM) {
                    if (!columns.contains(aggr.column)) {
                        throw ErrorContext.iaef("Column %s does not exist (used in measures)", aggr.column);
                    }
                }
            }
        }
        // Aggregation filters check only their aggregation column, skipped when the function is
        // CUSTOM or the column is null, and then move to the next filter.
        for (RowFilter rf : request.filters) {
            if (rf.isAggregationFilter()) {
                ChartFilter.AggregationFilterOptions options = rf.aggregationFilterOptions;
                if (options != null &&
                    options.aggregation != null &&
                    options.aggregation.function != Aggregation.Function.CUSTOM &&
                    options.aggregation.column != null) {
                    if (!columns.contains(options.aggregation.column)) {
                        throw ErrorContext.pmce(options.aggregation.column, PivotMissingContext.FILTERS);
                    }
                }

                continue;
            }

            // A non-aggregation filter with a null column is skipped entirely, explicit conditions
            // included.
            if (rf.column == null) {
                continue;
            }
            if (rf.filterType == ChartFilter.FilterType.EXPLICIT) {
                for (ChartFilter.ExplicitCondition explicitCondition : rf.explicitConditions) {
                    if (!columns.contains(explicitCondition.column)) {
                        throw ErrorContext.pmce(explicitCondition.column, PivotMissingContext.FILTERS);
                    }
                }
            } else {
                if (!columns.contains(rf.column)) {
                    throw ErrorContext.pmce(rf.column, PivotMissingContext.FILTERS);
                }
            }
        }
    }

    /**
     * Check if a pivot request can only use data that can be put in Lino
     */
    public static boolean allColumnsAreLinoable(List<SchemaColumn> linoableColumns, PivotTableRequest request) {
        // Matches names against the linoable list by linear search. found is reset after each axis
        // and before each aggregation, so one match cannot carry over to the next column. Filters
        // are not checked, so string filter columns are allowed.
        boolean found = false;

        if (request instanceof PivotTableTensorRequest) {
            PivotTableTensorRequest tensorRequest = (PivotTableTensorRequest) request;
            for (AxisDef axis : tensorRequest.axes) {
                for (SchemaColumn sc : linoableColumns) {
                    if (sc.getName().equals(axis.column)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    logger.info("Not linoable: " + axis.column);
                    return false;
                }
                found = false;
            }
        }

        if (request instanceof PivotTableAggregatedRequest) {
            // Don't check filters - Allow filtering on string fields
            for  (Aggregation aggr : ((PivotTableAggregatedRequest) request).aggregations) {
                if (aggr.column != null && aggr.function != Aggregation.Function.CUSTOM) {
                    found = false;
                    for (SchemaColumn sc : linoableColumns) {
                        if (sc.getName().equals(aggr.column)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        logger.info("Not linoable " + aggr.column);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Does nothing when there is no response or no side requests. For each key, it runs every
     * listed request in order through executeRequest as a side request, with the given mask
     * context, and stores the responses in that order under the same key.
     */
    public static void handleSideRequests(PivotTableResponse response, PivotTableRequest request,
            LinoReader linoReader, VariablesContext variablesContext, AggregationFilterMaskContext mainAggregationMaskContext) throws Exception {
        if (response != null) {
            if (request.sideRequests == null)
                return;
            for (Map.Entry<SideResponseKey,List<PivotTableRequest>> entry : request.sideRequests.entrySet()) {
                logger.info("Building side request: " + entry.getKey());
                ArrayList<PivotTableResponse> responses = new ArrayList<>();
                for (PivotTableRequest req : entry.getValue()) {
                    responses.add(executeRequest(req, linoReader, variablesContext, true, mainAggregationMaskContext));
                }
                response.sideResponses.put(entry.getKey(), responses);
            }
        }
    }


    /**
     * Classifies each column for the client. Date, DateOnly and DatetimeNoTz become DATE; GeoPoint
     * becomes GEOPOINT; GeometryMeaning becomes GEOMETRY; double types become NUMERICAL. All of
     * these are cacheable by type, while the remaining ALPHANUM columns are not. Separately, any
     * column with fewer than 200 distinct values is cacheable and is listed in cacheableColumns.
     * For example, a numeric column with 5000 distinct values is cacheable but not listed, while a
     * string column with 50 distinct values is both.
     */
    public void fillUsableColumns(MemTable mt, ColumnSummary ret) throws IOException {
        for (Column column : mt.columns()) {
            MemColumn col = (MemColumn) column;
            ColumnSummary.UsableColumn dc = new ColumnSummary.UsableColumn();
            dc.column = col.getName();

            // The match is on the simple class name, so a type class with a different simple name
            // falls through to the isDouble and ALPHANUM checks.
            if (((Object) col.selectedType.type).getClass().getSimpleName().equals("Date")) {
                dc.type = AxisDef.Type.DATE.toString();
                dc.cacheable = true;
            } else if (((Object) col.selectedType.type).getClass().getSimpleName().equals("DateOnly")) {
                dc.type = AxisDef.Type.DATE.toString();
                dc.cacheable = true;
            } else if (((Object) col.selectedType.type).getClass().getSimpleName().equals("DatetimeNoTz")) {
                dc.type = AxisDef.Type.DATE.toString();
                dc.cacheable = true;
            } else if (((Object) col.selectedType.type).getClass().getSimpleName().equals("GeoPoint")) {
                dc.type = AxisDef.Type.GEOPOINT.toString();
                dc.cacheable = true;
            } else if (((Object) col.selectedType.type).getClass().getSimpleName().equals("GeometryMeaning")) {
                dc.type = AxisDef.Type.GEOMETRY.toString();
                dc.cacheable = true;
            } else if (col.selectedType.type.isDouble()) {
                dc.type = AxisDef.Type.NUMERICAL.toString();
                dc.cacheable = true;
            } else {
                dc.type = AxisDef.Type.ALPHANUM.toString();
            }

            if (col.distinctValues < 200) {
                dc.cacheable = true;
                ret.cacheableColumns.add(col.getName());
            }

            // For user-defined meanings, the meaning is looked up by its id in the service's UDM
            // map and attached to the summary.
            if (col.selectedType.type instanceof AbstractUDMDetector) {
                UserDefinedMeaning udm = (UserDefinedMeaning) basicMeaningsService.getUDMs().get(col.selectedType.type.getMeaningId());
                dc.meaningInfo = new ColumnSummary.MeaningInfo(udm);
            }

            ret.usableColumns.add(dc);
        }
    }

    /**
     * Returns a reader only when the folder is a directory, the "cache" data opens, and either no
     * request is given or the reader has all of the request's columns. If opening throws
     * IOException, the directory is deleted and null is returned, so the next call sees no cache.
     * Every other case returns null.
     */
    public static LinoReader getCachedReader(File cacheFolder, PivotTableRequest request) throws IOException {
        if (cacheFolder != null && cacheFolder.isDirectory()) {
            logger.info("Open cache: " + cacheFolder);
            LinoReader cacheReader;
            try {
                cacheReader = new LinoReader(cacheFolder, "cache");
            } catch (IOException e) {
                logger.info("Invalid cache", e);
                // Corrupted, clean up the dir and return null
                DKUFileUtils.deleteDirectory(cacheFolder);
                return null;
            }
            logger.info("Cache is open");
            if (request == null || hasAllColumns(request, cacheReader)) {
                return cacheReader;
            } else {
                logger.info("Don't use cache, bad column");
            }
        } else {
            logger.info("No cache");
        }
        return null;
    }

    /**
     * blockSizeAtIndex is read as a running total, so a block's record count is its total minus
     * the previous one. For example, totals 1000 and 2500 give block 1 a count of 1500. toIntExact
     * throws ArithmeticException if a count exceeds the int range.
     */
    public static int nbRecords(LinoReader reader, int blockIdx) {
        long blockSize = reader.blockSizeAtIndex(blockIdx);
        return Math.toIntExact(blockIdx == 0 ? blockSize : blockSize - reader.blockSizeAtIndex(blockIdx-1));
    }

    /**
     * Shared by the static methods and LinoWritingOutput; as a static field, it is set when the
     * class is initialized, before any method can use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.reports");
}
