/*
 * Exports an authorization matrix as rows, either one row set per user or one per group. The scope
 * field picks everything: which of perUser or perGroup is read, which serializer schema is
 * reported and which writer streams the rows. The no-argument constructor and the public fields
 * allow the state to be filled after construction; the require helpers turn a missing scope or
 * matrix into an IllegalStateException at use time. initialize must run before stream so that the
 * column factory is set.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.security.AuthorizationMatrix;
import com.daltetra.dip.security.AuthorizationMatrixExportSerializer;

public class ExportAuthorizationMatrix extends RemotableExportInput {

    public static enum Scope {
        USERS, GROUPS
    }

    /**
     * Only the matrix that matches this scope is read; the other one may stay null.
     */
    public Scope scope;

    public AuthorizationMatrix.PerUser perUser;
    public AuthorizationMatrix.PerGroup perGroup;

    private final InputDescription description = new InputDescription();
    /**
     * Transient and set only by initialize; stream hands it to the serializer.
     */
    private transient ColumnFactory cf;

    public ExportAuthorizationMatrix() {}

    public ExportAuthorizationMatrix(Scope scope, AuthorizationMatrix.PerUser perUser) {
        this.scope = scope;
        this.perUser = perUser;
        refreshDescription();
    }

    public ExportAuthorizationMatrix(Scope scope, AuthorizationMatrix.PerGroup perGroup) {
        this.scope = scope;
        this.perGroup = perGroup;
        refreshDescription();
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf) {
        this.cf = cf;
    }

    @Override
    public long getInputSize() {
        // Returns -1 rather than a row count.
        return -1;
    }

    @Override
    public InputDescription describe() {
        // The description is rebuilt on every call, so its name follows the current scope; this
        // also resets the status to "Initializing" and throws if the scope is unset.
        refreshDescription();
        return this.description;
    }

    @Override
    public Schema getSchema() {
        switch (requireScope()) {
            case USERS: {
                return AuthorizationMatrixExportSerializer.schemaForUsers();
            }
            case GROUPS: {
                return AuthorizationMatrixExportSerializer.schemaForGroups();
            }
            default:
                // Reached only if Scope gains a constant that this switch does not handle.
                throw new IncompatibleClassChangeError();
        }
    }

    @Override
    public void stream(ProcessorOutput output) throws Exception {
        switch (requireScope()) {
            case USERS: {
                AuthorizationMatrixExportSerializer.writeUsers(requirePerUser(), output, cf);
                break;
            }
            case GROUPS: {
                AuthorizationMatrixExportSerializer.writeGroups(requirePerGroup(), output, cf);
                break;
            }
            default:
                // An unhandled scope writes no rows, but the stream is still closed below.
                break;
        }

        // Always called, even when no rows were written, so the consumer sees the end of the
        // stream.
        output.lastRowEmitted();
    }

    @Override
    public FuturePayload.FuturePayloadTarget getSource() {
        // The source carries no project key, because the matrix is not tied to a project.
        return new FuturePayload.FuturePayloadTarget(null, "AUTHORIZATION_MATRIX");
    }

    @Override
    public void close() {
    }

    private Scope requireScope() {
        if (scope == null) throw new IllegalStateException("Authorization matrix export scope is missing");
        return scope;
    }

    private AuthorizationMatrix.PerUser requirePerUser() {
        if (perUser == null) throw new IllegalStateException("Authorization matrix users export data is missing");
        return perUser;
    }

    private AuthorizationMatrix.PerGroup requirePerGroup() {
        if (perGroup == null) throw new IllegalStateException("Authorization matrix groups export data is missing");
        return perGroup;
    }

    private void refreshDescription() {
        // Throws through requireScope when the scope is null, so both constructors reject a null
        // scope immediately.
        description.name = (requireScope() == Scope.USERS ? "users-matrix" : "groups-matrix");
        description.description = "Authorization matrix";
        description.status = "Initializing";
    }
}
