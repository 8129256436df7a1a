/*
 * Runs plugin dataset code in a Python process and defines the JSON messages exchanged with it.
 * The kernel starts the daltetra.connector.server module with the plugin's lib folder on its
 * library path, under the custom Python data-access process type. It puts the API ticket secret
 * into the child's environment. Each request class carries a fixed task string that names the
 * operation, such as read_rows, list_partitions or records_count, along with the scheme and
 * partition id it applies to. The response classes have public, mutable fields and no
 * constructors, and mirror the requests one by one. InitRequest carries the code and both
 * configurations, and InitResponse only reports success.
 */
package com.daltetra.dip.datasets.custompython;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractNonImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class CustomDatasetPythonKernel extends AbstractNonImpersonatedSecretProtectedPythonKernel<SingleCommandKernelLink> {
    private final APITicketService.Ticket ticket;

    public CustomDatasetPythonKernel(AuthCtx authCtx, SingleCommandKernelLink link, String pluginResourceFolderPath, String pluginLibFolderPath, String projectKey, String envName, APITicketService.Ticket ticket) {
        // The plugin lib folder is registered under the name "plugin-lib", and the process type
        // sets how the process is grouped for resource control.
        super(authCtx, link, GeneralSettingsDAO.CGrouppableProcessType.CUSTOM_PYTHON_DATA_ACCESS_COMPONENT, pluginResourceFolderPath, makePythonLibs("plugin-lib", pluginLibFolderPath), projectKey, envName);
        this.ticket = ticket;
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        // A ProcessBuilder's environment is read when the process starts, so the secret must be
        // added before the superclass starts it.
        pb.environment().put("DKU_API_TICKET", ticket.getSecret());
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

    @Override
    protected String getPythonModule() {
        return "daltetra.connector.server";
    }

    /**
     * The ticket whose secret was given to the process.
     */
    public APITicketService.Ticket getTicket() {
        return ticket;
    }

    public static class InitRequest {
        public final String code;
        /**
         * Dataset configuration and plugin-wide configuration are passed as raw JSON objects.
         */
        public final JsonObject config;
        public final JsonObject pluginConfig;

        public InitRequest(String code, JsonObject config, JsonObject pluginConfig) {
            this.code = code;
            this.config = config;
            this.pluginConfig = pluginConfig;
        }
    }

    public static class InitResponse {
        public boolean ok;
    }

    public static class ReadRowsRequest {
        /**
         * The task is an instance field, not a static one, so it is part of each serialized
         * request object.
         */
        public final String task = "read_rows";
        public final Schema schema;
        public final PartitioningScheme partitioning;
        public final String partitionId;
        /**
         * The maximum number of rows to read.
         */
        public final long limit;

        public ReadRowsRequest(Schema schema, PartitioningScheme partitioning, String partitionId, long limit) {
            this.schema = schema;
            this.partitioning = partitioning;
            this.partitionId = partitionId;
            this.limit = limit;
        }
    }

    public static class GetSchemaRequest {
        public final String task = "get_schema";
    }

    public static class GetSchemaResponse {
        public Schema schema;
    }

    public static class GetPartitioningSchemeRequest {
        public final String task = "get_partitioning_scheme";
    }

    public static class GetPartitioningSchemeResponse {
        public PartitioningScheme partitioning;
    }

    public static class ListPartitionsRequest {
        public final String task = "list_partitions";
        public final PartitioningScheme partitioning;

        public ListPartitionsRequest(PartitioningScheme partitioning) {
            this.partitioning = partitioning;
        }
    }

    public static class ListPartitionsResponse {
        public List<String> partitions;
    }

    public static class PartitionExistsRequest {
        public final String task = "partition_exists";
        public final PartitioningScheme partitioning;
        public final String partitionId;

        public PartitionExistsRequest(PartitioningScheme partitioning, String partitionId) {
            this.partitioning = partitioning;
            this.partitionId = partitionId;
        }
    }

    public static class PartitionExistsResponse {
        public boolean exists;
    }

    public static class CountRecordsRequest {
        public final String task = "records_count";
        public final PartitioningScheme partitioning;
        public final String partitionId;

        public CountRecordsRequest(PartitioningScheme partitioning, String partitionId) {
            this.partitioning = partitioning;
            this.partitionId = partitionId;
        }
    }

    public static class CountRecordsResponse {
        public long count;
    }

    public static class ContentHashRequest {
        public final String task = "content_hash";
        public final PartitioningScheme partitioning;
        public final String partitionId;

        public ContentHashRequest(PartitioningScheme partitioning, String partitionId) {
            this.partitioning = partitioning;
            this.partitionId = partitionId;
        }
    }

    public static class ContentHashResponse {
        /**
         * Nullable, matching the nullable contract of getRemoteContentHash, which passes null on
         * to the readiness result.
         */
        public @Nullable String contentHash;
    }

    public static class WriteRowsRequest {
        public final String task = "write_rows";
        public final Schema schema;
        public final PartitioningScheme partitioning;
        public final String partitionId;
        /**
         * The write mode, such as append or overwrite, travels with the schema and target
         * partition.
         */
        public final Output.WriteMode writeMode;

        public WriteRowsRequest(Schema schema, PartitioningScheme partitioning, String partitionId, Output.WriteMode writeMode) {
            this.schema = schema;
            this.partitioning = partitioning;
            this.partitionId = partitionId;
            this.writeMode = writeMode;
        }
    }

}
