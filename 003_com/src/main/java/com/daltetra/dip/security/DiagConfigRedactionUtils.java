/*
 * Builds diagnostic bundles from job, webapp and code studio directories on disk, redacting
 * secrets for callers who are not admins. Each builder opens the source directory as a NativeFS
 * that rejects symlinks and puts an InMemoryDiff over it, so redaction writes and deletions stay
 * in memory and the source on disk is left untouched. The result is then copied recursively into
 * the destination diag file system. Local config, whether a folder or a zip archive, goes through
 * its own pipeline: excluded entries are dropped for everyone, then for non-admins user data,
 * license signatures, whole files, connections and node keys are rewritten or removed.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipReadFS;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.imfs.InMemoryDiff;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.jspecify.annotations.Nullable;

public class DiagConfigRedactionUtils {

	private static DKULogger logger = DKULogger.getLogger("dip.redact.diag");

	/**
	 * Matches exact leaf names only, at any depth. Deletion through it runs before the admin check
	 * in redactLocalConfig, so admins never receive these entries either.
	 */
	public static final Pattern configFilesExclude = Pattern.compile("^(configkey\\.json|\\.git)$");
	/**
	 * Accepts secret.yaml, secret.yml, secret-x.yaml or secret_x.yml, but not secrets.yaml,
	 * because after "secret" the pattern needs a dash, an underscore or the extension dot.
	 */
	private static final Pattern SENSITIVE_DIAG_FILE_PATTERN = Pattern.compile("^secret(?:[_-].+)?\\.ya?ml$");

	/**
	 * Checked only at the root of local config. A file with one of these names in a subfolder is
	 * not replaced.
	 */
	private static final Set<String> fullyRedactedFiles = Sets.newHashSet("achievements.json",
			"general-settings.json", "internal-apikeys.json",
			"messaging-channels.json", "personal-apikeys.json", "public-apikeys.json", "user-settings.json", "users.json"

	);

	private static final RelFile LOCALCONFIG_FOLDER = new RelFile(FlowJobUtils.LOCALCONFIG_FOLDER_NAME);
	/**
	 * The archive holds the config folder at its top level, which is why the zip is viewed through
	 * LOCALCONFIG_FOLDER below.
	 */
	private static final RelFile LOCALCONFIG_ARCHIVE = new RelFile(FlowJobUtils.LOCALCONFIG_ARCHIVE_NAME);

	public static void buildJobDiag(File srcJobDir, ReadWriteFS dstJobDirInDiag, AuthCtx authCtx) throws IOException {
		NativeFS srcJobDirFs = NativeFS.from(srcJobDir)
			.skipFileTypeCheck(false)
			.atomicWrite(false)
			.rejectSymlinks(true)
			.build();

		// Config entries are deleted from this overlay after their redacted copies are written.
		// The final recursive copy therefore cannot overwrite them with raw versions.
		InMemoryDiff jobDirWithoutConfig = new InMemoryDiff(srcJobDirFs);

		if (srcJobDirFs.isFile(LOCALCONFIG_ARCHIVE)) {
			// Both zips are closed by the try block, so the redacted archive is complete in the
			// destination before the job directory copy runs.
			try (ZipReadFS inputZip = srcJobDirFs.readZip(LOCALCONFIG_ARCHIVE);
					ZipWriteFS outputZip = dstJobDirInDiag.writeZip(LOCALCONFIG_ARCHIVE)) {
				ReadOnlyFS localConfigZipInJobDir = inputZip.directoryView(LOCALCONFIG_FOLDER);
				outputZip.makeDirectory(LOCALCONFIG_FOLDER);
				ReadWriteFS localConfigZipInDiag = outputZip.directoryView(LOCALCONFIG_FOLDER);
				copyAndRedactLocalConfig(localConfigZipInJobDir, localConfigZipInDiag, authCtx);
			}
			// We copied in to the diag the redacted ZIP. The following line makes sure that the not redacted ZIP doesn't end up in the diag.
			jobDirWithoutConfig.deleteFile(LOCALCONFIG_ARCHIVE);
		}
		// This is not an else branch: if both the archive and the folder exist, each is redacted
		// and copied separately.
		if (srcJobDirFs.isDirectory(LOCALCONFIG_FOLDER)) {
			ReadOnlyFS localConfigFolderInJobDir = srcJobDirFs.directoryView(LOCALCONFIG_FOLDER);
			dstJobDirInDiag.makeDirectory(LOCALCONFIG_FOLDER);
			ReadWriteFS localConfigFolderInDiag = dstJobDirInDiag.directoryView(LOCALCONFIG_FOLDER);
			copyAndRedactLocalConfig(localConfigFolderInJobDir, localConfigFolderInDiag, authCtx);
			// We copied in to the diag the redacted LOCALCONFIG_FOLDER. The following line makes sure that the not redacted LOCALCONFIG_FOLDER doesn't end up in the diag.
			jobDirWithoutConfig.deleteDirectory(LOCALCONFIG_FOLDER);
		}

		// Redaction runs on the overlay that already lacks config, so admins skip it here but
		// still get the redacted-config pipeline, which itself returns early for them.
		redactJobDir(jobDirWithoutConfig, authCtx);

		FSUtils.newRecursiveCopy().from(jobDirWithoutConfig).to(dstJobDirInDiag).run();
	}

	/**
	 * Mutates the given file system in place. Callers pass an overlay when the source must stay
	 * intact.
	 */
	public static void redactJobDir(ReadWriteFS jobDirWithoutConfig, AuthCtx authCtx) throws IOException {
		if (authCtx.isAdmin()) {
			return;
		}

		for (RelFile rf : jobDirWithoutConfig.listRecursive("/")) {
			String[] rfElts = rf.getElements();
			// listRecursive also returns directories. Those are skipped so that only file contents
			// are read or rewritten.
			if (!jobDirWithoutConfig.isFile(rf)) {
				continue;
			}
			// Matches only a relative path of exactly four elements, such as X, sparkbased-recipe,
			// Y, remote-run-env-def.json. The same file name at any other depth is left alone.
			if (rfElts.length == 4 && "sparkbased-recipe".equals(rfElts[1]) && "remote-run-env-def.json".equals(rfElts[3])) {
				redactRemoteRunEnvDef(jobDirWithoutConfig, rf, authCtx);
			}
			// This leaf-name check runs after any JSON rewrite above. remote-run-env-def.json does
			// not match it, so the two rewrites never hit the same file.
			if (shouldRedactSensitiveDiagFile(rf.getLeafName())) {
				jobDirWithoutConfig.writeStringUTF8(rf, "REDACTED");
			}
		}

		// The profiles directory is never shared in the diag
		if (jobDirWithoutConfig.isDirectory("profiles")) {
			// Runs after the loop, so any placeholders written under profiles are discarded along
			// with the directory.
			jobDirWithoutConfig.deleteDirectory("profiles");
		}
	}

	public static void buildWebAppDiag(AuthCtx authCtx, ReadWriteFS zipDiag, File runDir, File webAppDir, File webAppDef) throws IOException {

		// replace strips every ".json" occurrence, e.g. "myapp.json" becomes "myapp", which names
		// the folder holding the webapp directory.
		String webAppId = webAppDef.getName().replace(".json", "");
		String runDirFilename = runDir.getName();

		zipDiag.makeDirectory(runDirFilename);

		// Only the run directory is redacted. The webapp directory and definition file are copied
		// as they are.
		buildRunDirDiag(runDir, zipDiag.directoryView(runDirFilename), authCtx);
		addFolderToDiag(webAppDir, zipDiag, webAppId);
		addFileToDiag(webAppDef, zipDiag, RelFile.root());
	}


	public static void buildCodeStudioDiag(AuthCtx authCtx, ReadWriteFS zipDiag, File runDir, File codeStudioDef, File versionedDir, File resourcesDir) throws IOException {

		String codeStudioId = codeStudioDef.getName().replace(".json", "");
		String runDirFilename = runDir.getName();

		zipDiag.makeDirectory(runDirFilename);

		// The versioned and resources folders below are copied without any redaction.
		buildRunDirDiag(runDir, zipDiag.directoryView(runDirFilename), authCtx);
		addFileToDiag(codeStudioDef, zipDiag, RelFile.root());
		addFolderToDiag(versionedDir, zipDiag, "code_studio_versioned");
		addFolderToDiag(resourcesDir, zipDiag, "code_studio_resources");
	}

	public static void appendCodeStudioTemplateDiag(AuthCtx authCtx, ReadWriteFS zipDiag, File templateDef, File buildLogFile, File dockerFile, File dockerLogFile) throws IOException {

		// Parents are created first because addFileToDiag writes without creating directories.
		zipDiag.makeDirectory("template");
		zipDiag.makeDirectory("template/build");
		zipDiag.makeDirectory("template/build/image-build");

		addFileToDiag(templateDef, zipDiag, RelFile.fromPath("template"));
		addFileToDiag(buildLogFile, zipDiag, RelFile.fromPath("template/build"));
		addFileToDiag(dockerFile, zipDiag, RelFile.fromPath("template/build/image-build"));
		addFileToDiag(dockerLogFile, zipDiag, RelFile.fromPath("template/build/image-build"));
	}

	public static void buildRunDirDiag(File srcRunDir, ReadWriteFS dstRunDirInDiag, AuthCtx authCtx) throws IOException {

		NativeFS srcRunDirFs = NativeFS.from(srcRunDir)
			.skipFileTypeCheck(false)
			.atomicWrite(false)
			.rejectSymlinks(true)
			.build();

		InMemoryDiff runDirInMemory = new InMemoryDiff(srcRunDirFs);

		// Redaction happens on the in-memory overlay, so the run directory on disk is never
		// changed.
		redactWebAppOrCodeStudioDir(runDirInMemory, authCtx);

		FSUtils.newRecursiveCopy().from(runDirInMemory).to(dstRunDirInDiag).run();
	}

	/**
	 * Applies only the leaf-name rules. Unlike job directories, no JSON files are rewritten and no
	 * folder is removed.
	 */
	public static void redactWebAppOrCodeStudioDir(ReadWriteFS runDirInMemory, AuthCtx authCtx) throws IOException {
		if (authCtx.isAdmin()) {
			return;
		}

		for (RelFile rf : runDirInMemory.listRecursive("/")) {
			if (!runDirInMemory.isFile(rf)) {
				continue;
			}
			if (shouldRedactSensitiveDiagFile(rf.getLeafName())) {
				runDirInMemory.writeStringUTF8(rf, "REDACTED");
			}
		}
	}

	private static void addFolderToDiag(File srcDir, ReadWriteFS zipDiag, String zippedName) throws IOException {

		// A missing or unreadable folder is logged and skipped rather than failing the whole
		// diagnostic.
		if (!srcDir.exists() || !srcDir.isDirectory() || !srcDir.canRead()) {
			logger.info("Skipping " + srcDir.getAbsolutePath() + " from diagnostic because the folder doesn't exist or is not readable");
			return;
		}

		NativeFS srcDirFs = NativeFS.from(srcDir)
				.skipFileTypeCheck(false)
				.atomicWrite(false)
				.rejectSymlinks(true)
				.build();

		// The target folder must exist before directoryView is taken and the copy writes into it.
		zipDiag.makeDirectory(zippedName);

		FSUtils.newRecursiveCopy().from(srcDirFs).to(zipDiag.directoryView(zippedName)).run();
	}

	private static void addFileToDiag(File srcFile, ReadWriteFS zipDiag, RelFile at) throws IOException {

		if (!srcFile.exists() || !srcFile.isFile() || !srcFile.canRead()) {
			logger.info("Skipping " + srcFile.getAbsolutePath() + " from diagnostic because the file doesn't exist or is not readable");
			return;
		}

		// Opening the parent as a NativeFS makes symlink rejection apply to the single file read.
		File srcDir = srcFile.getParentFile();
		String fileName = srcFile.getName();

		NativeFS srcDirFs = NativeFS.from(srcDir)
				.skipFileTypeCheck(false)
				.atomicWrite(false)
				.rejectSymlinks(true)
				.build();

		FileContent content = srcDirFs.readContentUnsafe(RelFile.fromPath(fileName));

		// `at` must already exist in the diag, since this write creates no directories.
		zipDiag.writeContentUnsafeNoMkdir(at.append(fileName), content);
	}

	private static boolean shouldRedactSensitiveDiagFile(String filename) {
		// Besides the pattern, it matches two exact names and suffixes, so "client.pem" and
		// "a.creds.crc" match, while "pem.txt" does not.
		return SENSITIVE_DIAG_FILE_PATTERN.matcher(filename).matches()
				|| "k8s-service-account-secret.yaml".equals(filename)
				|| "k8s-service-account-token.txt".equals(filename)
				|| filename.endsWith(".creds")
				|| filename.endsWith(".creds.crc")
				|| filename.endsWith(".keytab")
				|| filename.endsWith(".pem");
	}

	private static void redactRemoteRunEnvDef(ReadWriteFS jobDirWithoutConfig, RelFile remoteRunEnvDefRf, AuthCtx authCtx) throws IOException {
		// Returns without rewriting the file when jobExecEnv is absent. Only jobExecEnv is
		// touched, and other top-level fields are kept.
		JsonObject remoteRunEnvDef = jobDirWithoutConfig.readObject(remoteRunEnvDefRf, JsonObject.class);

		JsonObject jobExecEnv = remoteRunEnvDef.getAsJsonObject("jobExecEnv");
		if (jobExecEnv == null) {
			return;
		}

		if (jobExecEnv.has("awsCredential")) {
			// The whole credential is replaced by a placeholder object, whatever its original
			// shape.
			jobExecEnv.add("awsCredential", JF.obj().with("REDACTED", "REDACTED").get());
		}

		if (jobExecEnv.has("connections")) {
			// Connections go through the same per-user filtering as connections.json, so both
			// sources expose the same view.
			Map<String,DSSConnection> connectionsMap = JSON.parse(jobExecEnv.get("connections"), new TypeToken<Map<String,DSSConnection>>(){});
			jobExecEnv.add("connections", redactConnectionsMap(connectionsMap, authCtx));
		}

		jobDirWithoutConfig.writeObject(remoteRunEnvDefRf, remoteRunEnvDef);
	}

    private static void copyAndRedactLocalConfig(ReadOnlyFS srcLocalConfig, ReadWriteFS dstLocalConfig, AuthCtx authCtx) throws IOException {
		// The source may be a view inside a read-only zip. Redacting on an overlay avoids writing
		// to it.
		InMemoryDiff redactedLocalConfig = new InMemoryDiff(srcLocalConfig);
		redactLocalConfig(redactedLocalConfig, authCtx);
		FSUtils.newRecursiveCopy().from(redactedLocalConfig).to(dstLocalConfig).run();
	}

	
    public static void redactLocalConfig(ReadWriteFS localConfig, AuthCtx authCtx) throws IOException {
        // We first delete the files we want to exclude from the ZIP file system
        deleteExcludedFilesRecursively(localConfig);

        // If we are an admin we don't need to redact any further
        if (authCtx.isAdmin()) {
            // Admins get everything in config
            return;
        }
        // We can exclude files that all or most users should not have access to (secrets
        // or system stuff)
        redactUserData(localConfig, authCtx);
        // Signature fields are overwritten on a copy parsed from license.json. Other license
        // fields remain.
        redactLicense(localConfig);
        handleFullyRedactedFiles(localConfig);

        // Every file under these folders, at any depth, is replaced by a placeholder object.
        redactAllFilesInDirectory(localConfig, "clusters");
        redactAllFilesInDirectory(localConfig, "plugins");

        redactConnections(localConfig, authCtx);

        // Whole directories are dropped, contents included. Missing ones are handled by
        // deleteFileOrDirectory itself.
        removeIrrelevantDirectories(localConfig);

        redactNodesDirectory(localConfig);
    }

    private static void redactNodesDirectory(ReadWriteFS localConfig) throws IOException {
        if (localConfig.isFile("nodes-directory.json")) {
            JsonObject nodesDirectory = localConfig.readObject("nodes-directory.json", JsonObject.class);
            // Any other structure leaves the file untouched rather than guessing where keys might
            // be.
            if (!nodesDirectory.has("nodes") || !nodesDirectory.get("nodes").isJsonArray()) {
                // unknown nodes-directory.json structure
                return;
            }
            var nodes = nodesDirectory.getAsJsonArray("nodes");

            for (var node : nodes) {
                if (!node.isJsonObject()) {
                    continue;
                }
                var nodeObj = node.getAsJsonObject();
                // Keys are replaced only when present, so no new fields are added to nodes that
                // lack them.
                if (nodeObj.has("adminAPIKey")) {
                    nodeObj.addProperty("adminAPIKey", "REDACTED");
                }
                if (nodeObj.has("eventServerAuthKey")) {
                    nodeObj.addProperty("eventServerAuthKey", "REDACTED");
                }
            }
            
            localConfig.writeObject("nodes-directory.json", nodesDirectory);
        }
    }

    private static void removeIrrelevantDirectories(ReadWriteFS localConfig) throws IOException {
        localConfig.deleteFileOrDirectory("project_folders");
        localConfig.deleteFileOrDirectory("code-snippets");
        localConfig.deleteFileOrDirectory("api-deployer");
        localConfig.deleteFileOrDirectory("workspaces");
        localConfig.deleteFileOrDirectory("data-collections");
        localConfig.deleteFileOrDirectory("project-deployer");
        localConfig.deleteFileOrDirectory("code_studio_templates");
    }

	private static void redactLicense(ReadWriteFS localConfig) throws IOException {
		if (localConfig.isFile("license.json")) {
	        var license = localConfig.readObject("license.json", JsonObject.class);

			// addProperty adds these fields even when the license lacks them, so the output always
			// carries all three placeholders.
			license.addProperty("r1Sig", "REDACTED");
			license.addProperty("r1PubSig", "REDACTED");
			license.addProperty("r1Pub", "REDACTED");

	        localConfig.writeObject("license.json", license);
		}
	}

	private static void redactConnections(ReadWriteFS localConfig, AuthCtx authCtx) throws IOException {
        if (localConfig.isFile("connections.json")) {
			// Parsing into ConnectionsFile and writing a new object keeps only the "connections"
			// key. Any other top-level field of the original file is dropped.
			ConnectionsDAO.ConnectionsFile cf = localConfig.readObject("connections.json", ConnectionsDAO.ConnectionsFile.class);
			JsonObject redacted = new JsonObject();
			redacted.add("connections", redactConnectionsMap(cf.connections, authCtx));
			localConfig.writeObject("connections.json", redacted);
		}
	}

    /**
     * Kept for connections a user may use but not inspect. "params" is listed, but it is
     * overwritten with a placeholder right after the copy.
     */
    private static final String[] WHITELISTED_CONNECTION_PROPERTIES = {"type", "name", "maxActivities", "creationTag", "params", "useGlobalProxy"};

	/**
	 * Sorts each connection into one of three tiers by two permission checks: usable and readable
	 * keeps everything except access settings, usable only keeps whitelisted fields, and anything
	 * else keeps only a hashed key.
	 */
	private static JsonObject redactConnectionsMap(Map<String,DSSConnection> connections, AuthCtx authCtx) {
		JsonObject redactedMap = new JsonObject();
		for (var e : connections.entrySet()) {
			if (e.getValue().isFreelyUsableBy(authCtx) && e.getValue().detailsReadableBy(authCtx)) {
				// The user can freely use the connection and read its details, so the connection is kept
				// except for its readability settings and allowed groups

				JsonObject cleanedConn = JSON.toJsonObject(e.getValue());
				// Even fully readable connections hide who else may read or use them.
				cleanedConn.add("detailsReadability", JF.obj().with("REDACTED", "REDACTED").get());
				JsonArray allowedGroups = new JsonArray();
				allowedGroups.add("REDACTED");
				cleanedConn.add("allowedGroups", allowedGroups);
				redactedMap.add(e.getKey(), cleanedConn);
			} else if (e.getValue().isFreelyUsableBy(authCtx)) {
				// The user can use the connection but not read its details: only whitelisted properties are kept,
				// and the params are redacted

				JsonObject jsonConn = JSON.toJsonObject(e.getValue());
				JsonObject cleanedConn = new JsonObject();
				for (var k : WHITELISTED_CONNECTION_PROPERTIES) {
					// A whitelisted property the connection lacks is added as JSON null by Gson
					// rather than skipped.
					cleanedConn.add(k, jsonConn.get(k));
				}
				cleanedConn.add("params", JF.obj().with("REDACTED", "REDACTED").get());
				redactedMap.add(e.getKey(), cleanedConn);
			} else {
				// Here, the user knows virtually nothing about what's in the connection so we put basically nothing in
				// and use an inscrutable MD5 key.

				redactedMap.add("redacted__" + DigestUtils.md5Hex(e.getKey()), JF.obj().with("REDACTED", "REDACTED").get());
			}
		}
		// Hidden connections are keyed "redacted__" plus 32 hex digits of the name's MD5, so the
		// name is not shown but distinct connections keep distinct entries.
		return redactedMap;
	}

	private static void redactAllFilesInDirectory(ReadWriteFS localConfig, String directory) throws IOException {
		if (localConfig.isDirectory(directory)) {
			// Only files are overwritten; the folder tree and file names remain visible.
			for(RelFile rf : localConfig.listRecursive(directory)) {
				if (localConfig.isFile(rf)) {
					localConfig.writeStringUTF8(rf, "{\"REDACTED\":\"REDACTED\"}");
				}
			}
		}
	}

	private static void handleFullyRedactedFiles(ReadWriteFS localConfig) throws IOException {
		// These files are always fully redacted
		for (String fullyRedactedFile : fullyRedactedFiles) {
			// Missing files are skipped, so the placeholder is never created where no file
			// existed.
			if (localConfig.isFile(fullyRedactedFile)) {
				localConfig.writeStringUTF8(fullyRedactedFile, "{\"REDACTED\":\"REDACTED\"}");
			}
		}
	}

	/**
	 * Only direct children of user-data are checked. A subfolder is kept only if its name equals
	 * the caller's associated user, and a null user removes every subfolder. Loose files stay.
	 */
	private static void redactUserData(ReadWriteFS localConfig, AuthCtx authCtx) throws IOException {
		if (!localConfig.isDirectory("user-data")) {
			return;
		}
		@Nullable String user = authCtx.getAssociatedDSSUser();
		for (RelFile rf : localConfig.listFiles("user-data")) {
			if (localConfig.isDirectory(rf)) {
				boolean belongToUser = user != null && rf.getLeafName().equals(user);
				if (!belongToUser) {
					localConfig.deleteFileOrDirectory(rf);
				}
			}
		}
	}

	private static void deleteExcludedFilesRecursively(ReadWriteFS localConfig) throws IOException {
		for(RelFile rf: localConfig.listRecursive("/")) {
			// The match is on the leaf name, so a .git folder at any depth is removed with its
			// contents.
			if (configFilesExclude.matcher(rf.getLeafName()).matches()) {
				localConfig.deleteFileOrDirectory(rf);
			}
		}
	}
}
