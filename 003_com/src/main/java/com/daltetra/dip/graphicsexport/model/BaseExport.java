/*
 * Describes one graphics export by project key and format, optionally narrowed to a dataset and a
 * column; the two-argument constructor leaves both of those null.
 */
package com.daltetra.dip.graphicsexport.model;

import com.daltetra.dip.util.SecretKeyGenerator;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class BaseExport {
	public BaseExport(String projectKey, ExportFormat format) {
		this(projectKey, format, null, null);
	}

	public BaseExport(String projectKey, ExportFormat format, String datasetName, String columnName) {
		this.projectKey = projectKey;
		this.format = format;
		this.datasetName = datasetName;
		this.columnName = columnName;
	}

	/**
	 * Set once per instance from SecretKeyGenerator.generate(10), independently of the constructor
	 * arguments.
	 */
	public final String  exportId = SecretKeyGenerator.generate(10);
	public final String  projectKey;

	public final ExportFormat format;
	
	public final @Nullable String datasetName;
	
	public final @Nullable String columnName;

	/**
	 * Only the four constructor fields are compared, so two instances with different exportId
	 * values can still be equal; hashCode uses the same four fields so that it agrees with equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		BaseExport that = (BaseExport) o;
		return Objects.equals(projectKey, that.projectKey) && Objects.equals(format, that.format) && Objects.equals(datasetName, that.datasetName) && Objects.equals(columnName, that.columnName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(projectKey, format, datasetName, columnName);
	}
}
