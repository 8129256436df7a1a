/*
 * Helpers for pulling files from remote SSH, SFTP or FTP sources into datasets. They expand
 * partition variables in URLs, compute a partition's target folder and a local file name for each
 * fetched file, and test a source by listing what a path or glob matches. testSource opens a
 * connection, resolves the glob, then enumerates any directories found, collecting the file count,
 * total size, names and up to ten error messages. The instance methods depend on services that
 * Spring injects in the constructor; the static helpers need no instance. ParseFtpConnection turns
 * an ftp URL into a read-only FTP connection.
 */
package com.daltetra.dip.input.remote;

import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FTPConnection;
import com.daltetra.dip.connections.SSHConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.Globbing;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class RemoteFileUtils {
	public RemoteFileUtils() {
		// Fills the @Autowired fields; getSSHRemote uses symetricCryptoService, so an instance
		// built without this injection would fail there.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Only partitioned datasets get substitution: the partition identifier is parsed against the
	 * dataset's scheme, and its variables are added under the prefix DKU_DST_ with an empty auth
	 * context. An unpartitioned dataset gets url back unchanged.
	 */
	public static String substituteVariables(String url, Dataset dataset, String outputPartition) throws IOException, CodedException, DKUSecurityException {
		if (dataset.getPartitioningSchema().isPartitioned()) {
			Map<String, String> map = new HashMap<>();
			FlowVariables.addVariablesForDstDataset(DSSAuthCtx.newNone(), map, dataset, PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), outputPartition), "DKU_DST_");
			return FlowVariables.substitute(map, url);
		}
		return url;
	}

	@Autowired
	ICredentialsService connectionCredentialsService;

	@Autowired
	PasswordEncryptionService symetricCryptoService;

	/**
	 * The result is "/" followed by the partition's relative folder, or just "/" for an
	 * unpartitioned dataset, whose identifier is expected to be NP.
	 */
	static public String targetPathInDataset(Dataset dataset, String outputPartition) {
		String pathInDataset = "/";
		PartitioningScheme scheme = dataset.getPartitioningSchema();
		if (scheme.isPartitioned()) {
			pathInDataset += FilePartitioner.computePartitionRelPathAsFolder(PartitionFactory.fromIdentifier(scheme, outputPartition), scheme);
		} else {
			assert (outputPartition.equals("NP"));
		}
		return pathInDataset;
	}

	// TODO: path.split s the patterns -> escape
	static String localName(String glob, String remoteName) {
		// A limit of -1 keeps empty segments, so leading or trailing slashes count; glob and
		// remoteName segments are matched up from the end.
		String globSegments[] = glob.split("/", -1);
		String remoteSegments[] = remoteName.split("/", -1);
		assert (remoteSegments.length >= globSegments.length);
		// Stops at the first glob segment that has wildcards, never testing the last one; with no
		// wildcard, i ends on the last segment.
		int i = 0;
		for (; i < globSegments.length - 1; i++)
			if (Globbing.hasGlobbing(globSegments[i]))
				break;
		int j = remoteSegments.length - globSegments.length + i;
		String result = remoteSegments[j++];
		for (; j < remoteSegments.length; j++)
			result += "_" + remoteSegments[j];
		return result;
	}

	/**
	 * The public constructors set type 'f' for a file with size and mtime, or 'd' for a directory
	 * with both left at zero; the no-arg one leaves type as the zero char, so isDirectory is
	 * false.
	 */
	public static class RemoteFile {
		char type; // 'f' or 'd'
		String name;
		long size;
		long mtime;

		RemoteFile() {
		}

		public RemoteFile(String name, long size, long mtime) {
			this.type = 'f';
			this.name = name;
			this.size = size;
			this.mtime = mtime;
		}

		public RemoteFile(String name) {
			this.type = 'd';
			this.name = name;
		}

		/**
		 * A name with no slash comes back whole, because lastIndexOf gives -1.
		 */
		public String basename() {
			return name.substring(name.lastIndexOf("/") + 1);
		}

		/**
		 * Drops dirname and the slash after it: name "/a/b/c" with dirname "/a" gives "b/c"; only
		 * the assertion checks that name lies under dirname.
		 */
		String relativeName(String dirname) {
			assert (name.startsWith(dirname + "/"));
			return name.substring(dirname.length() + 1);
		}

		public boolean isDirectory() {
			return type == 'd';
		}

		public String path() {
			return name;
		}

		public long size() {
			return size;
		}

		public long mtime() {
			return mtime;
		}
	}

	/**
	 * error marks a failed step, with messages in msg, while files may still hold entries that
	 * were found.
	 */
	public static class EnumerationResult {
		List<RemoteFile> files = new ArrayList<>();
		boolean error;
		List<String> msg = new ArrayList<>();
	}

	public static class TestResult {
		public boolean ok;
		public String errorMessage = "";
		public int nbFiles;
		public long totalSize;
		public List<String> filenames = new ArrayList<>();
	}

	public TestResult testSource(AuthCtx authCtx, DSSConnection conn, String protocol, String path) throws DKUSecurityException {
		TestResult result = new TestResult();
		result.ok = true;
		// errNum is shared by both SSH passes, so at most maxErr messages are appended in total.
		int errNum = 0;
		int maxErr = 10;
		if (StringUtils.isBlank(path))
			path = "*";
		if (conn instanceof SSHConnection) {
			try (SSHRemote ssh = getSSHRemote((SSHConnection) conn, protocol)) {
				List<RemoteFile> dirs = new ArrayList<>();
				EnumerationResult r = ssh.resolveGlob(path);
				if (r.error) {
					result.ok = false;
					for (String m : r.msg)
						if (errNum < maxErr) {
							result.errorMessage += m + "\n";
							errNum++;
						} else
							break;
				}
				for (RemoteFile rf : r.files)
					if (rf.type == 'f') {
						result.nbFiles++;
						result.totalSize += rf.size;
						result.filenames.add(rf.name);
					} else
						dirs.add(rf);
				// Lists only the directories the glob returned; files found in them are counted,
				// and directories they contain are not.
				r = ssh.enumerate(dirs);
				if (r.error) {
					result.ok = false;
					for (String m : r.msg)
						if (errNum < maxErr) {
							result.errorMessage += m + "\n";
							errNum++;
						} else
							break;
				}
				for (RemoteFile rf : r.files)
					if (rf.type == 'f') {
						result.nbFiles++;
						result.totalSize += rf.size;
						result.filenames.add(rf.name);
					}
				// A listing with no errors but no files still fails.
				if (result.ok && result.nbFiles == 0) {
					result.ok = false;
					result.errorMessage = "No matching remote file";
				}

			} catch (IOException e) {
				// An IOException replaces any messages already collected with its own.
				result.ok = false;
				result.errorMessage = e.getMessage();
			}
		} else if (conn instanceof FTPConnection) {
			// The root path is added before connecting, so FTP globs are resolved under it.
			path = prependRootPath((FTPConnection)conn, path);
			try (FTPRemote ftp = getFTPRemote(authCtx, (FTPConnection) conn)) {
				for (RemoteFile rf : ftp.resolveGlob(path))
					if (rf.type == 'f') {
						result.nbFiles++;
						result.totalSize += rf.size;
						result.filenames.add(rf.name);
					} else
						for (RemoteFile rf2 : ftp.enumerate(rf))
							if (rf2.type == 'f') {
								result.nbFiles++;
								result.totalSize += rf2.size;
								result.filenames.add(rf2.name);
							}
				if (result.ok && result.nbFiles == 0) {
					result.ok = false;
					result.errorMessage = "No matching remote file";
				}
			} catch (IOException e) {
				result.ok = false;
				result.errorMessage = ExceptionUtils.getMessageWithCauses(e);
				logger.warn("FTP source test failed", e);
			}
		} else {
			result.errorMessage = "Invalid connection type : " + conn.getType();
			result.ok = false;
		}
		return result;
	}
	
	/**
	 * The URL must use the ftp scheme and name a host. User info is split at the first colon, so
	 * "u:p:w" gives user "u" and password "p:w"; without a colon the whole of it is the user and
	 * the password stays null.
	 */
	public static FTPConnection ParseFtpConnection(String ftpUrl, boolean useGlobalProxy) throws MalformedURLException {
		URL url = new URL(ftpUrl);
		if (! url.getProtocol().equals("ftp"))
			throw new MalformedURLException("not a FTP url : " + ftpUrl);
		if (url.getHost().isEmpty())
			throw new MalformedURLException("no host specified : " + ftpUrl);
		String user = null;
		String pwd = null;
		String userInfo = url.getUserInfo();
		if (userInfo != null) { // RFC 3986
			int colon = userInfo.indexOf(':');
				if (colon >= 0) {
				user = userInfo.substring(0, colon);
				pwd = userInfo.substring(colon + 1);
			} else {
				user = userInfo;
			}
		}
		// path stays null, so no root path is set; the URL's file part, path plus any query, goes
		// into params.file instead.
		String path = null;
		FTPConnection conn = new FTPConnection();
		conn.name = "xxx-ftp-connection-xxx";
		conn.allowManagedDatasets = false;
		conn.allowWrite = false;
		conn.useGlobalProxy = useGlobalProxy;
		conn.params.host = url.getHost();
		// The port is set only when the URL gives one explicitly; otherwise params.port keeps its
		// initial value.
		if (url.getPort() > 0) // port < 0 if not specified
			conn.params.port = url.getPort();
		conn.params.user = user;
		conn.params.password = pwd;
		conn.params.path = path;
		conn.params.file = url.getFile();
		conn.params.connectionLimit = 1; // TODO: Make it a parameter for ParseFtpConnection () ?
		conn.params.passive = true; // TODO: Make it a parameter for ParseFtpConnection () ?
		return conn;
	}

	/**
	 * "SFTP" selects SFTPRemote; any other protocol, null included, selects SSHRemote. Both get
	 * the decrypted passphrase and password and a final argument of 10 * 1000.
	 */
	SSHRemote getSSHRemote(SSHConnection conn, String protocol) throws IOException {
		if ("SFTP".equals(protocol))
			return new SFTPRemote(conn.params.host, conn.params.user, conn.params.usePublicKey,
					symetricCryptoService.decryptIfEncrypted(conn.params.passphrase), 
					symetricCryptoService.decryptIfEncrypted(conn.params.password), conn.params.port, 10 * 1000);
		else
			return new SSHRemote(conn.params.host, conn.params.user, conn.params.usePublicKey,
					symetricCryptoService.decryptIfEncrypted(conn.params.passphrase), 
					symetricCryptoService.decryptIfEncrypted(conn.params.password), conn.params.port, 10 * 1000);
	}

	/**
	 * The user and password come from the credential the connection resolves for authCtx, not from
	 * params.
	 */
	FTPRemote getFTPRemote(AuthCtx authCtx, FTPConnection conn) throws IOException, DKUSecurityException {
		ConnectionWithBasicCredential.CredentialResolutionContext context = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
		ICredentialsService.BasicCredential credentials = conn.getResolvedCredential(context);
		return new FTPRemote(conn.params.host, conn.params.port, credentials.user, credentials.password, 
				conn.params.passive, conn.getProxySettings(), 30 * 1000);
	}

	static String prependRootPath(FTPConnection conn, String glob) {
		String rootPath = conn.params.path;
		if (StringUtils.isBlank(rootPath))
			return glob;
		return rootPath + ((!glob.isEmpty() && !glob.startsWith("/") && !rootPath.endsWith("/")) ? "/" : "") + glob;
	}

	private static Logger logger = Logger.getLogger("dku.remotefiles");
}
