/*
 * Holds one stored dataset as a SerializedDataset model, plus its project key, name and
 * partitioning scheme, which live on this object rather than in the model. Instances come from the
 * fromSerialized factories or the no-arg constructor followed by setFullName. Most getters and
 * setters read or write the model directly. serialize() rebuilds a SerializedDataset by copying
 * the model and writing the outside fields back into it. The fixup methods adjust a given Schema
 * for SQL or Hive connections, or check native partitioning for managed datasets, and report the
 * outcome as InfoMessages.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.common.stereotype.MightBeUnsafe;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.PartitionableHandler;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.OverrideTable;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** Model of a stored dataset **/

public class  Dataset implements Partitionable, MightBeUnsafe {
	private String projectKey;
	private String id;

	// The model -- this may be mutated / reassigned
	private SerializedDataset model;

	/**
	 * Both single-argument factories take the full name from the serialized object itself, e.g.
	 * "PROJ.orders".
	 */
	public static Dataset fromSerialized(SerializedDataset sd) {
		return fromSerialized(sd.getFullName(), sd, false);
	}
	public static Dataset fromSerializedUnsafe(SerializedDataset sd) {
		return fromSerialized(sd.getFullName(), sd, true);
	}

	public static Dataset fromSerialized(String fullName, SerializedDataset sd) {
		return fromSerialized(fullName, sd, false);
	}
	public static Dataset fromSerializedUnsafe(String fullName, SerializedDataset sd) {
		return fromSerialized(fullName, sd, true);
	}
	/**
	 * Needs a non-null type. The full name is parsed by setFullName, so a malformed name throws
	 * before any model is attached. The unsafe variants keep the caller's object itself as the
	 * model, so later changes on either side are seen by both. The other variants store the result
	 * of JSON.deepCopy.
	 */
	private static Dataset fromSerialized(String fullName, SerializedDataset s, boolean unsafe) {
		Preconditions.checkArgument(s.type != null, "Dataset with no type:" + fullName);

		Dataset out = new Dataset();
		out.setFullName(fullName);

		if (unsafe) {
			out.model = s;
		} else {
			out.model = JSON.deepCopy(s);
		}

		// The scheme is read from the argument s, not from the stored model. When it is absent, an
		// empty PartitioningScheme is used, so a Dataset built here starts with a non-null scheme.
		if (s.partitioning != null) {
			out.setPartitioningScheme(s.partitioning);
		} else {
			out.setPartitioningScheme(new PartitioningScheme());
		}
		return out;
	}

	/**
	 * Project key, name and partitioning are held outside the model, so they overwrite whatever
	 * the copied model carries. This keeps the returned object in line with this Dataset's own
	 * identity.
	 */
	public SerializedDataset serialize() {
		SerializedDataset out = JSON.deepCopy(model);

		out.partitioning = this.partitioning;
		out.projectKey = this.projectKey;
		out.name = this.id;
		return out;
	}

	/**
	 * Returns the live model. Changes made through it affect this Dataset directly.
	 */
	public SerializedDataset getModel() {
		return model;
	}

	/**
	 * projectKey and id stay null until setFullName or withFullName is called.
	 */
	public Dataset() {
		model = new SerializedDataset();
	}

	public String getDescription() {
		return model.description;
	}
	public DatasetLocUtils.DatasetLoc getDatasetLoc() {
		return new DatasetLocUtils.DatasetLoc(projectKey, id);
	}
	public String getName() {
		return id;
	}
	public String getProjectKey() {
		return projectKey;
	}

	/** returns the "name" of the dataset, i.e. project.name if this project is not the context project, name otherwise **/
	public String getSmartName(String contextProjectKey) {
		return getLoc().getSmartName(contextProjectKey);
	}

	/**
	 * The name must split into exactly two non-empty parts on '.'. "PROJ.orders" gives projectKey
	 * PROJ and id orders. "a.b.c" yields three chunks and throws. "PROJ." splits to one chunk,
	 * since split drops trailing empty strings, and throws. ".orders" leaves chunks[0] empty and
	 * throws.
	 */
	public void setFullName(String fullName) {
		Preconditions.checkArgument(fullName.contains("."), "Dataset fullname should contain '.'");
		String[] chunks = fullName.split("\\.");
		if (chunks.length != 2 || (chunks[0].length()==0 || chunks[1].length()==0) ){
			throw new IllegalArgumentException("Invalid dataset name '" + fullName + "'");
		}
		projectKey = chunks[0];
		id = chunks[1];
	}
	public String getType() {
		return model.type;
	}
	public void setType(String type) {
		model.type =type;
	}

	public DatasetHandler.DatasetParams getParams() {
		return model.getParams();
	}
	public <T extends DatasetHandler.DatasetParams> T getParamsAs(Class<T> clazz) {
		return model.getParamsAs(clazz);
	}
	public void setParams(DatasetHandler.DatasetParams params) {
		model.setParams(params);
	}
	public String getFormatType() {
		return model.formatType;
	}
	public void setFormatType(String formatType) {
		model.formatType = formatType;
	}
	public FormatParams getFormatParams() {
		return model.getFormatParams();
	}
	@SuppressWarnings("unchecked")
	public <T extends FormatParams> T getFormatParamsAs(Class<T> clazz) {
		// clazz.cast throws ClassCastException when the stored format params are of another class.
		// A null value passes through as null.
		return (T) clazz.cast(model.getFormatParams());
	}
	public void setFormatParams(FormatParams formatParams) {
		model.setFormatParams(formatParams);
	}
	public Schema getSchema() {
		return model.getSchema();
	}
	public SerializedDataset.TypeSystemVersion getTypeSystemVersion() {
		return model.typeSystemVersion;
	}
	public void setSchema(Schema schema) {
		model.setSchema(schema);
	}
	public void setTypeSystemVersion(SerializedDataset.TypeSystemVersion typeSystemVersion) {
		model.typeSystemVersion = typeSystemVersion;
	}
	/**
	 * Mutates this instance and returns it, so calls can be chained.
	 */
	public Dataset withSchema(Schema schema) {
		model.setSchema(schema);
		return this;
	}
	/**
	 * Reads the field kept outside the model, which is the one serialize() writes back.
	 */
	public PartitioningScheme getPartitioningSchema() {
		return partitioning;
	}
	public void setPartitioningScheme(PartitioningScheme scheme) {
		partitioning = scheme;
	}
	public List<SerializedDataset.SerializedCheck> getChecks() {
		return model.checks;
	}
	public void setChecks(List<SerializedDataset.SerializedCheck> checks) {
		model.checks = checks;
	}
	public boolean isManaged() {
		return model.managed;
	}
	public void setManaged(boolean managed) {
		model.managed = managed;
	}
	public Dataset withFullName(String name) {
		setFullName(name);
		return this;
	}
	public Dataset withType(String type) {
		setType(type);
		return this;
	}

	public SerializedDataset.RemoteFiles getRemoteFiles() {
		return model.remoteFiles;
	}
	public void setRemoteFiles(SerializedDataset.RemoteFiles remoteFiles) {
		model.remoteFiles = remoteFiles;
	}

	public SerializedDataset.FlowOptions getFlowOptions() {
		return model.flowOptions;
	}

	public OverrideTable getOverrideTable() {
		return model.overrideTable;
	}

	/**
	 * Converts the model's dkuProperties list into a Params object through
	 * AbstractSQLConnection.CustomDatabaseProperty.toParams.
	 */
	public Params getDkuPropertiesAsParams() {
		return AbstractSQLConnection.CustomDatabaseProperty.toParams(getModel().dkuProperties);
	}

	public PartitionableHandler buildHandler(AuthCtx authCtx) {
		return DatasetHandlerFactory.build(authCtx, this);
	}


	/** PARTITIONING **/
	private PartitioningScheme partitioning = new PartitioningScheme();

	/**
	 * Only SQL or Hive datasets are touched. Their params are cast to AbstractSQLConfig to read
	 * the connection name, which is then resolved through ConnectionsDAO for the given auth
	 * context. The schema is modified in place, and any other dataset type returns an empty
	 * message list.
	 */
	public InfoMessage.InfoMessages fixupSchemaPerDatasetConstraint(AuthCtx authCtx, Schema schema) throws IOException, DKUSecurityException {
		InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
		if (DatasetInspector.isSQLOrHive(this)) {
			String connectionName = (((AbstractSQLDatasetHandler.AbstractSQLConfig)getParams()).connection);
			
			AbstractSQLConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, connectionName, AbstractSQLConnection.class);
			fixupSchema(schema, connection, ret);
		}
		return ret;
	}

	/**
	 * Same fixup with the connection supplied by the caller, so no lookup is made. A connection
	 * that is not an AbstractSQLConnection leaves the schema untouched.
	 */
	public InfoMessage.InfoMessages fixupSchemaPerDatasetConstraint(Schema schema, DSSConnection conn) {
		InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
		if (DatasetInspector.isSQLOrHive(this) && conn instanceof AbstractSQLConnection) {
			AbstractSQLConnection connection = (AbstractSQLConnection)conn;
			fixupSchema(schema, connection, ret);
		}
		return ret;
	}

	/**
	 * Runs three steps on the schema in place: the dialect corrects max lengths of existing string
	 * columns, then sets default column lengths and appends messages to ret, then implicit columns
	 * are fixed per connection type.
	 */
	private void fixupSchema(Schema schema, AbstractSQLConnection connection, InfoMessage.InfoMessages ret) {
		connection.getDialect().fixupExistingStringColumnsMaxLengths(connection, this, schema);
		connection.getDialect().setDefaultLengthForSchemaColumn(connection, this, schema, Collections.emptyList(), ret);
		SchemaUtils.fixupImplicitColumns(connection.getType(), schema);
	}

	/**
	 * Applies only to managed datasets that have params. If auto-configuring native partitioning
	 * produces any message, that result is returned and the configuration check is skipped.
	 * Otherwise the result of checkPartitioningConfiguration is returned. preExisting may be null.
	 * Any exception yields an empty list.
	 */
	public InfoMessage.InfoMessages fixupManagedDatasetPartitioning(@Nullable SerializedDataset preExisting) {
		if (model != null && model.managed && getParams() != null) {
			try {
				InfoMessage.InfoMessages autoConfigureMessage = ManagedDatasetsHelper.autoConfigureNativePartitioningIfRelevant(preExisting, this.getParams(), getPartitioningSchema(),this.getSchema());
				// return the potential message to user
				if (autoConfigureMessage != null && !autoConfigureMessage.isEmpty()) {
					return autoConfigureMessage;
				}
				return ManagedDatasetsHelper.checkPartitioningConfiguration(preExisting, this.getParams(), getPartitioningSchema(),this.getSchema());
			} catch (Exception e) {
				// failures are logged, not propagated
				logger.error("Failed to fixup partitioning", e);
				return new InfoMessage.InfoMessages();
			}
		}
		return new InfoMessage.InfoMessages();
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.model.dataset");
}
