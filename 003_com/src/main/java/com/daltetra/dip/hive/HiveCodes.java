/*
 * Error codes for Hive failures, each pairing a readable title with a fixability category exposed
 * through InfoMessage.MessageCode.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.coremodel.InfoMessage;

public enum HiveCodes implements InfoMessage.MessageCode {
	
	ERR_HIVE_SERDE_CLASS_NOT_AVAILABLE("Cannot find base class for SerDes", InfoMessage.FixabilityCategory.HADOOP_INTEGRATION),
	
	/**
	 * Failed to connect to Hiveserver2
	 */
	ERR_HIVE_HS2_CONNECTION_FAILED("Failed to connect to HiveServer2", InfoMessage.FixabilityCategory.HADOOP_INTEGRATION),

	ERR_HIVE_BAD_COLUMN_NAME("Invalid character in a column name (cannot be used for Hive) - Generally forbidden on Hive are ():", InfoMessage.FixabilityCategory.USER_CONFIG_DATASET),
	
	ERR_HIVE_LEGACY_UNION_SUPPORT("Your current Hive version doesn't support UNION clause", InfoMessage.FixabilityCategory.THIRD_PARTY_SYSTEM),
	ERR_HIVE_UNKNOWN_TABLE("Unknown Hive table. You should resynchronize your inputs.", InfoMessage.FixabilityCategory.THIRD_PARTY_SYSTEM),

	ERR_HIVE_TABLE_NOT_SYNCHRONIZED("Hive table not synchronized with DSS schema", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

	/**
	 * Each constant fixes its title and category at declaration, and they are final afterwards.
	 */
	HiveCodes(String title, InfoMessage.FixabilityCategory fixability) {
		this.title = title;
		this.fixability = fixability;
	}
	
	private final String title;
	private final InfoMessage.FixabilityCategory fixability;

	@Override
	public String getCode() {
		// The code is the constant's own name, so renaming a constant changes the code reported
		// for it.
		return name();
	}

	@Override
	public String getCodeTitle() {
		return title;
	}

	@Override
	public InfoMessage.FixabilityCategory getFixability() {
		return fixability;
	}
}
