/*
 * Payload model of the stack recipe, parsed from the recipe's JSON and written back to it by the
 * accessors in VStackRecipeMeta. On top of the virtual-input base it adds a per-input pre-filter
 * and column match list, a schema merge mode with its mode-specific settings, an optional origin
 * column and a post-filter. The runner reads the filters, and lineage reads the mode, the selected
 * columns and the column matches.
 */
package com.daltetra.dip.dataflow.exec.vstack;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.common.VirtualInputBasedRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.joinlike.InputDescBase;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

@UIModel
public class VStackRecipePayloadParams extends VirtualInputBasedRecipePayloadParams<VStackRecipePayloadParams.InputDesc> implements ParamsWithContainerizable {

    @UIModel
    public static class InputDesc extends InputDescBase {
        public FilterDesc preFilter;
        /**
         * In REMAP lineage, entry i names the input column for selectedColumns entry i, and a
         * blank entry means no input column.
         */
        public List<String> columnsMatch;
    }

    @Override
    public InputDesc newInputDesc() {
        return new InputDesc();
    }

    public enum SchemaMergeMode {
        UNION("Union of input schemas"),
        INTERSECT("Intersection of input schemas"),
        FROM_DATASET("Use schema from dataset"),
        FROM_INDEX("Using column order"),
        REMAP("Manually remapping"),
        CUSTOM("Custom defined schema");


        public final String uiDescription;

        @UIData
        public static final Map<SchemaMergeMode, String> uiDescriptions;

        static {
            // Filled once when the enum is initialized; the keys are distinct constants, so toMap
            // never meets a duplicate key.
            uiDescriptions = Arrays.stream(SchemaMergeMode.values()).collect(Collectors.toMap(x -> x, x -> x.uiDescription));
        }

        SchemaMergeMode(String uiDescription) {
            this.uiDescription = uiDescription;
        }
    }
    /**
     * Lineage branches on this value, and a null value fails there.
     */
    public SchemaMergeMode mode;

    @Nullable
    public String copySchemaFromDatasetWithName;

    /**
     * Output column names used by REMAP lineage; a null list there means no lineage at all.
     */
    @Nullable
    public List<String> selectedColumns;
    @Nullable
    public List<Integer> selectedColumnsIndexes;

    public boolean addOriginColumn = false;
    public String originColumnName;

    public FilterDesc postFilter;

    /**
     * matches() requires the whole name to fit: "col_1" passes, while "col-1" and the empty string
     * fail, and a null name throws NullPointerException.
     */
    private static final Pattern validColumnNamePattern = Pattern.compile("[a-zA-Z_0-9]+");

    boolean isValidColumnName(String columnName) {
        return validColumnNamePattern.matcher(columnName).matches();
    }

    @Override
    public ContainerExecSelection getContainerSelection() {
        // Kept in engineParams, the same field the runner passes to the container compatibility
        // check.
        return engineParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        this.engineParams.containerSelection = selection;
    }

}
