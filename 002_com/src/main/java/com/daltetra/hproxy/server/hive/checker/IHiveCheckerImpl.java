/*
 * Operations a compile checker loaded through a separate class loader offers: Checker calls init,
 * then checkCompile, then close, even if init or checkCompile throws.
 */
package com.daltetra.hproxy.server.hive.checker;

import com.daltetra.hproxy.model.hive.HiveConfEntry;
import com.daltetra.hproxy.model.hive.ValidationQuery;
import com.daltetra.hproxy.model.hive.ValidationResult;

import java.util.List;

import org.apache.hadoop.fs.FileSystem;

public interface IHiveCheckerImpl {

	void init(ClassLoader hiveClassLoader, ValidationQuery query, FileSystem fs, List<HiveConfEntry> extraConf);

	ValidationResult checkCompile();

	void close();

}
