package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalysis;
import com.daltetra.dip.shaker.facet.AlphanumFacetWithMap;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.types.DataTypeMatch;
import com.daltetra.dip.shaker.types.MeaningDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of a MemTable, created by the table. Besides its name and storage index (index of its
 * cells in the rows), it carries the state of the current script step and what type inference and
 * coloring found about it.
 */
public class MemColumn extends Column {

    /** Where the selected meaning of the column comes from. */
    public enum MeaningOrigin {
        INFERENCE,
        PROCESSOR,
        USER
    }

    String name;
    MemTable table;
    /** Index of the column's cells in the rows of the table. */
    public int index;
    /** One of the MemTable.STATE_* values. */
    public byte state;
    /** Impact tracking flags, see MemTableTracking. */
    public int flags;

    /** A meaning to use instead of inferring one. */
    public MeaningDetector forcedType;
    public List<DataTypeMatch> candidateTypes = new ArrayList<>();
    public DataTypeMatch selectedType;
    public MeaningOrigin meaningOrigin;
    public int distinctValues;
    public int ncharsToShow;

    public DataService.ShakerRecipeSchemaColumn recipeSchemaColumn;
    public SchemaColumn datasetSchemaColumn;

    public AlphanumFacetWithMap facetForColoring;
    public NumericalVariableAnalysis analysisForColoring;
    public String colorPalette;
    public List<SerializedMemTableV2.Header.ProgressBarChunk> progressBarChunks;

    /** Makes type inference use this meaning instead of detecting one. */
    public void forceType(MeaningDetector type) {
        this.forcedType = type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Renames the column in its table too. */
    @Override
    public MemColumn setName(String name) {
        if (table != null) {
            table.renameColumn(this, name);
        } else {
            this.name = name;
        }
        return this;
    }

    @Override
    public String toString() {
        return "<MemColumn " + name + ">";
    }
}
