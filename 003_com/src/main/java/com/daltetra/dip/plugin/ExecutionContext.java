package com.daltetra.dip.plugin;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Context handed to a custom recipe's run: its inputs and outputs, temp folders and SQL execution.
 */
public interface ExecutionContext {

    /**
     * Information shared by inputs and outputs: identity, kind, partitioning, and access to the
     * data through a filesystem provider or a SQL table.
     */
    public interface InputOutputInfo {

        /**
         * information about the input/output role. Useful if the recipe uses roles.
         * 
         * @return the role
         */
        String getRole();

        String getProjectKey();

        String getId();

        boolean isDataset();

        boolean isFolder();

        boolean isModel();

        PartitioningScheme getPartitioningScheme();

        boolean hasFSProvider();

        /**
         * @return {@code FSProvider} to access the data of this {@code InputInfo}. This is useful
         *         if you want to do massively parallel computing (e.g. spark). We suggest creating a local
         *         temp folder using {@code executionContext.getTempFolder(String)} and
         *         do mass copies of get along with multi-threading
         * @throws Exception if something gets wrong
         * @throws IOException
         */
        FSProvider getFSProvider() throws IOException, Exception;

        String getSingleFileInFSProvider();

        boolean isSQLLike();

        SQLLikeTableLocation getSQLInfo() throws IOException, SQLException;
    }

    /**
     * setSchema may clear the output, depending on its kind. Call it before writing rows through
     * pushToDataset, or rows already written can be lost.
     */
    interface OutputInfo extends InputOutputInfo {

        /**
         * Updates the schema of an output, and may, depending of the output, clear it
         */
        void setSchema(Schema schema) throws Exception;

        void clear() throws Exception;

        Partition getPartition();

        Output.WriteMode getWriteMode();

        OutputWriter pushToDataset() throws Exception;
    }

    /**
     * Inputs expose their schema and partitions. pullFromDataset pushes rows into the given
     * processor.
     */
    interface InputInfo extends InputOutputInfo {

        Schema getSchema();

        List<Partition> getPartitions();

        void pullFromDataset(ProcessorOutput processorOutput, ColumnFactory col, RowFactory row) throws Exception;
    }

    /**
     * getCatalog defaults to null, so implementations without a catalog supply only schema and
     * table.
     */
    interface SQLLikeTableLocation {
        default String getCatalog() {
            return null;
        }

        String getSchema();

        String getTable();
    }

    /**
     * @return the id of the chain or recipe
     */
    String getRecipeName();

    /**
     * Returns a local temporary folder for you on the backend
     *
     * @param prefix
     * @return the file of the temp folder
     * @throws IOException when unable to do IO
     */
    File getTempFolder(String prefix) throws IOException;

    /**
     * @return inputs for this execution, for all roles
     */
    List<InputInfo> getInputs() throws IOException;


    /**
     * @return output for this execution, for all roles
     */
    List<OutputInfo> getOutputs() throws IOException;

    /**
     * @param role the role, once declared in recipe.json and filled by the end user
     * @return the datasets linked to the given role, or empty
     */
    List<InputInfo> getInputsForRole(String role) throws IOException;

    /**
     * @param role the role, once declared in recipe.json and filled by the end user
     * @return the datasets linked to the given role, or null if not found
     */
    List<OutputInfo> getOutputsForRole(String role) throws IOException;

    /**
     * Runs the query in the connection of the given input or output. No result is returned.
     */
    void runSQLInConnection(String query, ExecutionContext.InputOutputInfo conn) throws SQLException, IOException;
}
