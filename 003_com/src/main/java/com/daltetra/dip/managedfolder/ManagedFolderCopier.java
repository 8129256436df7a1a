/*
 * Copies every file of one managed folder into another as a background future. startCopy_NT
 * resolves both full ids to locations, wraps them in a CopyThread and hands it to the future
 * service, which returns a response for the job. The thread loads both folders in a short read
 * transaction, clears the target first in OVERWRITE mode, enumerates the source recursively and
 * streams each file to the same relative path in the target. When that path is taken, a numeric
 * suffix gives a free name. Its result lists the source paths copied.
 */
package com.daltetra.dip.managedfolder;

import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DKUIOUtils;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Copies the contents of a managed folder to another managed folder
 */
public class ManagedFolderCopier {

	private static DKULogger logger = DKULogger.getLogger("dku.folders.copy");

	@Autowired
	private FutureService futureService;

	public ManagedFolderCopier() {
		// Built with new, so the future service is injected by hand here.
		SpringUtils.getInstance().autowire(this);
	}

	static class CopyThread extends SimpleFutureThread<List<FSPath>> {

		private AnyLoc sourceLoc;
		private AnyLoc targetLoc;
		private Output.WriteMode writeMode;

		private FuturePayload futurePayload;

		static {
			// Registered when the class loads; the serialized form holds only owner, source and
			// target locations and write mode, and deserializing rebuilds the thread from these
			// four values.
			JSON.registerAdapter(CopyThread.class, new JSON.Adapter<CopyThread>() {

				@Override
				public CopyThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) throws JsonParseException {
					JsonObject jsonObj = jsonElement.getAsJsonObject();
					DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
					AnyLoc sourceLoc = ctx.deserialize(jsonObj.get("sourceLoc"), AnyLoc.class);
					AnyLoc targetLoc = ctx.deserialize(jsonObj.get("targetLoc"), AnyLoc.class);
					Output.WriteMode writeMode = ctx.deserialize(jsonObj.get("writeMode"), Output.WriteMode.class);
					CopyThread ft = new CopyThread(owner, sourceLoc, targetLoc, writeMode);
					return ft;
				}
		
				@Override
				public JsonElement serialize(CopyThread ft, Type type, JsonSerializationContext ctx) {
					JsonObject ret = new JsonObject();
					ret.add("owner", ctx.serialize(ft.owner));
					ret.add("sourceLoc", ctx.serialize(ft.sourceLoc));
					ret.add("targetLoc", ctx.serialize(ft.targetLoc));
					ret.add("writeMode", ctx.serialize(ft.writeMode));
					return ret;
				}
			});
			
		}

		public CopyThread(AuthCtx owner, AnyLoc sourceLoc, AnyLoc targetLoc, Output.WriteMode writeMode) {
			super(owner);
			this.sourceLoc = sourceLoc;
			this.targetLoc = targetLoc;
			this.writeMode = writeMode;
		}

		@Override
		protected List<FSPath> compute() throws Exception {
			ManagedFolderDAO dao = SpringUtils.getBean(ManagedFolderDAO.class);
			TransactionService ts = SpringUtils.getBean(TransactionService.class);
			ManagedFolder source, target;
			// The read transaction covers only loading both folders and is closed before the long
			// file copy starts.
			try (Transaction t = ts.beginRead()) {
				source = dao.getMandatory(sourceLoc);
				target = dao.getMandatory(targetLoc);
			}

			logger.info("Starting folder copy from " + sourceLoc + " to " + targetLoc + " mode = " + writeMode);

			// Only OVERWRITE empties the target first; other modes keep existing files, and name
			// clashes are then resolved by suffixing.
			if (writeMode == Output.WriteMode.OVERWRITE) {
				// This handler is closed after clearing, and a fresh one is opened for the copy
				// below.
				try (ManagedFolderHandler targetHandler = (ManagedFolderHandler) target.buildHandler(owner)) {
					targetHandler.clear();
				}
			}

			List<FSPath> copied = Lists.newArrayList();

			try (ManagedFolderHandler sourceHandler = (ManagedFolderHandler) source.buildHandler(owner)) {
				try (ManagedFolderHandler targetHandler = (ManagedFolderHandler) target.buildHandler(owner)) {
					FSProvider targetProvider = targetHandler.getProvider();
					FSProvider sourceProvider = sourceHandler.getProvider();
					// Lists every file under the source root, at any depth, with default
					// enumeration settings.
					FSEnumerationResult toCopy = sourceProvider.enumerateRecursive("/", new FSEnumerationSettings());
					if (!toCopy.isSuccessful()) {
						throw new Exception("Cannot list files of source folder", toCopy.getError());
					}

					// When the source root does not exist, the empty list is returned before any
					// ACL is granted or file written.
					if (!toCopy.enumerationPrefixExists()) {
						logger.info("Source folder is empty");
						return copied;
					}

					// Permissions are granted before any write, and for an HDFS target the owner
					// also gets gateway create ACLs.
					targetHandler.grantFullACLs();

					if ("HDFS".equals(target.getType()))
						new HDFSPermissionsHandler(targetHandler).setGatewayACLCreate(owner);

					for (FSPath path : toCopy.getPaths()) {
						String sourcePath = path.path();
						String targetPath = path.path();
						// A taken target path is renamed, but the copied list still records the
						// source path.
						if (targetProvider.stat(targetPath) != null) {
							targetPath = suffixToUnicize(targetProvider, targetPath);
						}
						// Both streams close after each file; a failure on one file stops the
						// copy, with earlier files already written.
						try (InputStream iStream = sourceProvider.read(sourcePath).rawStream(); OutputStream oStream = targetProvider.write(targetPath)) {
							logger.info("Copying " + JSON.log(path));
							DKUIOUtils.copyLarge(iStream, oStream, null);
						}
						copied.add(path);
					}
				}
				return copied;
			}
		}

		/**
		 * Picks the first free target name by inserting _n before the extension, keeping a
		 * compressed double extension together. For "/data/file.csv.gz" the suffix is ".csv.gz"
		 * and the base "/data/file", so it tries "/data/file_1.csv.gz", then "_2" and so on.
		 * "/dir.v2/README" matches neither pattern because the extension part cannot contain a
		 * slash, so it becomes "/dir.v2/README_1".
		 */
		private String suffixToUnicize(FSProvider targetProvider, String targetPath) throws IOException, CodedException, DKUSecurityException {
			// file -> file_1, file.csv -> file_1.csv, compressed: file.csv.gz -> file_1.csv.gz
			Pattern extendedCompressed = Pattern.compile("^(.*)\\.([^./]+)\\.(zip|gz|bz|bz2|deflate|snappy|lzo)$", Pattern.CASE_INSENSITIVE);
			Pattern extended = Pattern.compile("^(.*)\\.([^./]+)$", Pattern.CASE_INSENSITIVE);
			Matcher extendedCompressedMatcher = extendedCompressed.matcher(targetPath);
			Matcher extendedMatcher = extended.matcher(targetPath);
			String suffix;
			if (extendedCompressedMatcher.matches()) {
				suffix = "." + extendedCompressedMatcher.group(2) + "." + extendedCompressedMatcher.group(3);
			} else if (extendedMatcher.matches()) {
				suffix = "." + extendedMatcher.group(2);
			} else {
				suffix = "";
			}
			String base = targetPath.substring(0, targetPath.length() - suffix.length());
			// Numbering starts at 1 and the loop has no upper bound; it stops at the first path
			// whose stat is null.
			int no = 0;
			while (true) {
				no++;
				targetPath = base + "_" + no + suffix;
				if (targetProvider.stat(targetPath) == null) {
					break;
				}
			}
			return targetPath;
		}

		@Override
		public FuturePayload getPayload() {
			return futurePayload;
		}

		@Override
		public double getDangerosity() {
			return 1.0;
		}
	}

	public FutureResponse<List<FSPath>> startCopy_NT(DSSAuthCtx authCtx, String sourceFullId, String targetFullId, Output.WriteMode writeMode) throws Exception {
		CopyThread ct = new CopyThread(authCtx, DatasetLocUtils.DatasetLoc.resolveFull(sourceFullId), DatasetLocUtils.DatasetLoc.resolveFull(targetFullId), writeMode);
		// The TypeToken gives the future service the full generic response type.
		return futureService.runFuture(ct, 0, new TypeToken<FutureResponse<List<FSPath>>>(){});
	}
}
