/*
 * Wraps one JSch SSH session to a remote Unix host and runs every remote operation as a shell
 * command on its own exec channel, disconnecting that channel afterwards. The constructor opens
 * the session, and close() drops it. File stats, listings and glob resolution all go through
 * enumeratePaths, which feeds NUL-separated paths to a remote find and parses its NUL-terminated
 * records with parseNext. Reads use the scp source protocol, and writes pipe into a remote cat.
 * Reads that can stall are guarded by a TimeoutWatcher thread, which interrupts the calling thread
 * when no progress is recorded within the timeout.
 */
package com.daltetra.dip.input.remote;

import com.daltetra.dip.fs.Globbing;
import com.daltetra.dip.input.remote.RemoteFileUtils.EnumerationResult;
import com.daltetra.dip.input.remote.RemoteFileUtils.RemoteFile;
import com.daltetra.dip.io.OutputStreamWrapper;
import com.daltetra.dip.util.DKUIOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.CharSequenceInputStream;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import gnu.trove.list.array.TByteArrayList;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SSHRemote implements AutoCloseable {
	static {
		// JSch.setLogger is static, so all JSch activity in the JVM is routed to log4j through
		// JSchLogger.
		JSch.setLogger(new JSchLogger());
	}
	
	/**
	 * Parses the scp header that follows the 'C' byte: four-digit mode, size, then name. For
	 * example "0644 1234 data.csv" yields size 1234 in group 2.
	 */
	private static Pattern cMessagePattern = Pattern.compile("^(\\d{4}) (\\d+) (.+)");
	/**
	 * Parses one find record, formatted as "%y %s %T@ " followed by the name: type letter, size,
	 * whole seconds, optional fraction, then the name. DOTALL lets a name containing newlines
	 * still match.
	 */
	private static Pattern filelistPattern = Pattern.compile("^([fd]) (\\d+) (\\d+)(\\.\\d*)? (.+)", Pattern.DOTALL);
	/**
	 * Reads characters until a NUL, which ends a record, or until end of stream (-1). It returns
	 * null only on a clean end with nothing buffered. A stream that ends mid-record throws.
	 */
	private static RemoteFile parseNext(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = rd.read()) > 0) {
			sb.append((char)c);
		}
		// A NUL ended the loop, so sb holds one complete record.
		if (c == 0) {
			Matcher matcher = filelistPattern.matcher(sb);
			if(matcher.matches() && matcher.groupCount() == 5) {
				RemoteFile result = new RemoteFile();
				result.type = matcher.group(1).charAt(0);
				if (result.type == 'f') {
					// Size is kept only for regular files; directories keep the default.
					result.size = Long.parseLong(matcher.group(2));
				}
				// The %T@ seconds are converted to milliseconds.
				result.mtime = Long.parseLong(matcher.group(3)) * 1000;
				if (matcher.group(4) != null) {
					// Group 4 includes the dot. Padding with "000" and taking characters 1 to 3
					// gives exactly three fraction digits as milliseconds. For example ".5"
					// becomes ".5000" and then 500, ".123456" gives 123, and a bare "." gives 0.
					result.mtime += Integer.parseInt((matcher.group(4) + "000").substring(1, 4));
				}
				result.name = matcher.group(5);
				return result;
			} else {
				throw new IOException("error reading remote file list: invalid line : " + sb);
			}
			
		} else if (sb.length() == 0) {
			return null;
		} else {
			throw new IOException("error reading remote file list : premature end of stream");
		}
	}

	/**
	 * Set to null by close().
	 */
	protected Session session;

	/**
	 * Milliseconds; used both as the JSch socket timeout and as the TimeoutWatcher's no-progress
	 * period.
	 */
	protected final int timeout;
	
	public SSHRemote(String host, String username, boolean usePublicKey, String passphrase, String passwd, int port, int timeout) throws IOException {
		try {
			JSch jsch = new JSch();
			File knownHosts = new File(System.getProperty("user.home") + "/.ssh/known_hosts");
			if (knownHosts.exists()) {
				jsch.setKnownHosts(knownHosts.getPath());
			}
			if (usePublicKey) {
				// The DSA and RSA keys are each added only if present, and both use the same
				// passphrase.
				File dsa = new File(System.getProperty("user.home") + "/.ssh/id_dsa");
				if (dsa.exists()) {
					jsch.addIdentity(dsa.getPath(), passphrase);
				}
				File rsa = new File(System.getProperty("user.home") + "/.ssh/id_rsa");
				if (rsa.exists()) {
					jsch.addIdentity(rsa.getPath(), passphrase);
				}
			}
			
			// A port of 0 selects the default SSH port 22.
			port = port != 0 ? port : 22;
			this.timeout = timeout;
			session = jsch.getSession(username, host, port);
			// Set on this session only, so other sessions in the JVM keep their own choice.
			session.setConfig("PreferredAuthentications", usePublicKey ? "publickey" : "password");
			// A password is set only for password authentication; with a null password none is
			// given to JSch.
			if (!usePublicKey && passwd != null) {
				session.setPassword(passwd);
			}
			session.setTimeout(timeout);
			// Blocks until connected. Any JSchException, such as an authentication or network
			// failure, is rethrown as an IOException naming the host.
			session.connect();
		} catch (JSchException e) {
			throw new IOException("SSH error connecting to " + host, e);
		}
	}
	
	@Override
	public void close() {
		// A second call does nothing because session is already null.
		if (session != null) {
			session.disconnect();
			session = null;
		}
	}
	
	static private Logger logger = Logger.getLogger("dku.remotefiles.ssh");
 
	private static class JSchLogger implements com.jcraft.jsch.Logger {
		private static Logger logger = Logger.getLogger("dku.remotefiles.ssh.jsch");

		/**
		 * Maps JSch's integer levels to log4j levels; unknown values fall back to ERROR.
		 */
		Level getLevel(int level) {
			switch (level) {
			case com.jcraft.jsch.Logger.FATAL:
				return Level.FATAL;
			case com.jcraft.jsch.Logger.DEBUG:
				return Level.DEBUG;
			case com.jcraft.jsch.Logger.INFO:
				return Level.INFO;
			case com.jcraft.jsch.Logger.WARN:
				return Level.WARN;
			case com.jcraft.jsch.Logger.ERROR:
			default:
				return Level.ERROR;
			}
		}
		
	    public boolean isEnabled(int level){
	    	// Lets JSch skip messages below the log4j logger's effective level.
	    	return getLevel(level).isGreaterOrEqual(logger.getEffectiveLevel());
	    }
	    public void log(int level, String message){
	    	logger.log(getLevel(level), message);
	    }
	}
	
	public void forwardRemotePort(String bindAddress, int number) throws JSchException {
		logger.info("Forward remote port " + bindAddress + " : " + number);
		// Connections to bindAddress:number on the server are tunnelled back to the same port
		// number on local 127.0.0.1.
		session.setPortForwardingR(bindAddress, number, "127.0.0.1", number);
	}
	
	public RemoteFile get(String path) throws IOException {
		logger.debug("Stats for remote file '" + path + "'");
		// Depth 0 makes find report only the path itself. A missing path gives an error status or
		// no record, and both return null.
		EnumerationResult enumeration = enumeratePath(path, 0);
		if (enumeration.error || enumeration.files.isEmpty())
			return null;
		return enumeration.files.get(0);
	}
	
	public List<RemoteFile> list(String path) throws IOException {
		logger.debug("Listing '" + path + "'");
		// Depth 1 prints the path itself first, followed by its direct children, so index 0 is
		// dropped. For a plain file the result is an empty list.
		EnumerationResult enumeration = enumeratePath(path, 1);
		if (enumeration.error || enumeration.files.isEmpty())
			return null;
		enumeration.files.remove(0);
		return enumeration.files;
	}
	
	
	public void mkdirs(String path) throws IOException {
		String command = "mkdir -p ";
		// The shell strips the quotes, so a leading "-" would still reach mkdir as an option; "--"
		// ends option parsing.
		if (path.startsWith("-"))
			command += "-- ";
		exec(command + shellQuote(path));
	}
	
	public void forceRemove(String path) throws IOException {
		// A blank path is rejected before it can reach rm -rf.
		if (StringUtils.isBlank(path))
			throw new IllegalArgumentException("Empty path");
		String command = "rm -rf ";
		if (path.startsWith("-"))
			command += "-- ";
		exec(command + shellQuote(path));
	}
	
	public void rename(String fromPath, String toPath) throws IOException {
		String command = "mv ";
		// A single "--" covers both operands.
		if (fromPath.startsWith("-") || toPath.startsWith("-"))
			command += "-- ";
		exec(command + shellQuote(fromPath) + " " + shellQuote(toPath));
	}

	public InputStream getInputStream(String path) throws IOException {
		try {
			// Implements the scp source side by hand. A NUL asks for the file, the reply byte is
			// read, the C header gives the size, and a second NUL starts the data. The channel
			// stays open until the caller closes the returned stream. A failure during the
			// handshake disconnects it in the catch block below.
			final Channel channel = session.openChannel("exec");
			((ChannelExec)channel).setCommand("scp -f -- " + shellQuote(path));
			OutputStream out = channel.getOutputStream();
			final InputStream in = channel.getInputStream();
			channel.connect();
			try {
				out.write(0);
				out.flush();
				
				int c = in.read();
				switch (c) {
				// 'C' announces a regular file; reply bytes 1 and 2 are followed by a message
				// line.
				case 'C':
					StringBuilder sb = readLine(in);
					final Matcher matcher = cMessagePattern.matcher(sb);
					final long filesize;
					if(matcher.matches() && matcher.groupCount() == 3) {
						filesize = Long.parseLong(matcher.group(2));
					} else {
						throw new IOException("Invalid SCP server answer : C" + sb);
					}
					// This acknowledgement makes the server start sending the file contents.
					out.write(0);
					out.flush();
					return new InputStream() {
						volatile long bytesRead = 0;

						@Override
						public int read() throws IOException {
							// Stopping at the announced size keeps the status byte that scp sends
							// after the contents from being returned as data.
							if (bytesRead >= filesize)
								return -1;
							int i = in.read();
							if (i >= 0) {
								bytesRead++;
								return i;
							}
							// The channel is released before reporting a short stream, since the
							// caller gets no stream to close.
							in.close();
							channel.disconnect();
							throw new IOException("Unexpected end of stream after " + bytesRead + " bytes, expected " + filesize);
						}

						@Override
						public void close() throws IOException {
							in.close();
							channel.disconnect();
						}
					};
				case -1:
					throw new IOException("Unexpected EOF reading SCP server answer");
				case 0:
					throw new IOException("Unexpected null reading SCP server answer");
				case 1:
					throw new IOException("SCP error : " + readLine(in));
				case 2:
					throw new IOException("SCP fatal error : " + readLine(in));
				default:
					throw new IOException("Invalid SCP server answer : " + (char)c + readLine(in));
				}
			} catch (IOException e) {
				channel.disconnect();
				throw e;
			}
		} catch (JSchException e) {
			throw new IOException("SSH error", e);
		}
	}

	
	/**
	 * Disconnects the channel on close even if closing the wrapped stream throws.
	 */
	protected static class FilterInputStreamClosingChannel extends FilterInputStream {
		private final Channel channel;

		public FilterInputStreamClosingChannel(InputStream in, Channel channel) {
			super(in);
			this.channel = channel;
		}
		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				channel.disconnect();
			}
		}
	}
	
	public OutputStream getOutputStream(String path) throws IOException {
		try {
			// The remote shell writes stdin into the path through cat, and 'foo' is echoed only if
			// cat exits with status zero. The path is quoted once inside, then the whole command
			// is quoted again as the single argument of sh -c. Upload success is checked only when
			// the returned stream is closed.
			Channel channel = session.openChannel("exec");
			
			((ChannelExec)channel).setCommand("sh -c " + shellQuote("cat > " + shellQuote(path) + " && echo 'foo'"));
			channel.connect();
			
			return new FilterOutputStreamClosingChannel(channel.getOutputStream(), channel);
		} catch (JSchException e) {
			throw new IOException("SSH error", e);
		}
	}
	
	/**
	 * On close, closing the wrapped stream sends EOF to the remote cat. The remote stdout is then
	 * read to its end before the exit status and echo output are checked.
	 */
	static protected class FilterOutputStreamClosingChannel extends OutputStreamWrapper {
		private final Channel channel;

		public FilterOutputStreamClosingChannel(OutputStream out, Channel channel) {
			super(out);
			this.channel = channel;
		}
		@Override
		public void close() throws IOException {
			try {
				super.close();
				if (channel instanceof ChannelExec) {
					byte[] outd = IOUtils.toByteArray(channel.getInputStream());
					logger.info("Upload status is " + channel.getExitStatus() + " and " + outd.length + " bytes");
					// The echo only runs when cat succeeded, so no output means the write failed.
					if (channel.getExitStatus() > 0 || outd.length == 0)
						throw new IOException("Upload failed, status " + channel.getExitStatus());
				}
			} finally {
				logger.info("Close channel");
				channel.disconnect();
			}
		}
	}	

	
	public void setLastModified(String path, long lastModified) throws IOException {
		// Produces touch -t's MMDDhhmm.ss form with the year prepended, in UTC, and TZ=UTC makes
		// the remote touch read it as UTC. Milliseconds are dropped; 0 becomes "197001010000.00".
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMddHHmm.ss").withZone(DateTimeZone.UTC);
		String dateString = fmt.print(lastModified);
		// -a and -m set both the access time and the modification time.
		String command = "TZ=UTC touch -a -m -t " + dateString + " ";
		exec(command + shellQuote(path));
	}


	/**
	 * Walks the glob one segment at a time while keeping the directories reached so far. A literal
	 * segment is stat'ed under each directory (depth 0). A globbing segment lists each directory
	 * (depth 1) and keeps the entries whose name matches the glob prefix built so far. Errors are
	 * collected in result but do not stop the walk.
	 */
	public EnumerationResult resolveGlob(String glob) throws IOException {
		boolean isAbsolute = (glob.length() > 0 && glob.charAt(0) == '/');
		// The limit -1 keeps trailing empty segments, so "a/" splits into "a" and "".
		String[] segments = (isAbsolute ? glob.substring(1) : glob).split("/", -1);
		ArrayList<String> dirs = new ArrayList<String>();
		ArrayList<String> paths = new ArrayList<String>();
		// Relative globs start at ".", so find reports names like "./a/b". The prefix is built
		// with the same "./" start so that Globbing.matchPath compares like with like.
		String prefix = isAbsolute ? "" : ".";
		
		dirs.add(prefix);
		EnumerationResult result = new EnumerationResult();
		for (String s : segments) {
			prefix += "/" + s;
			// Cleared on every segment, so only the matches of the last segment are returned.
			result.files.clear();
			// Nothing matched at the previous level, so no deeper match is possible; any error
			// flags already set are kept.
			if (dirs.isEmpty()) {
				return result;
			}
			if (Globbing.hasGlobbing(s)) {
				paths.clear();
				for (String d : dirs) {
					paths.add(d + "/");
				}
				EnumerationResult r = enumeratePaths(paths, 1);		
				if (r.error) {
					result.error = true;
					result.msg.addAll(r.msg);
				}
				dirs.clear();
				for (RemoteFile rf : r.files) {
					if (Globbing.matchPath(prefix, rf.name, "/")) {
						// A directory is both a result and a base for the next segment. A file is
						// a result only, so it can never match a deeper segment.
						if (rf.type == 'f') {
							result.files.add(rf);		
						} else {
							dirs.add(rf.name);
							result.files.add(rf);
						}
					}
				}
			} else {
				paths.clear();
				for (String d : dirs) {
					paths.add(d + "/" + s);
				}
				// Depth 0 stats each literal path. A missing path makes find print nothing for it
				// and exit with a non-zero status, which is flagged as an error below.
				EnumerationResult r = enumeratePaths(paths, 0);
				if (r.error) {
					result.error = true;
					result.msg.addAll(r.msg);
				}
				dirs.clear();
				for (RemoteFile rf : r.files) {
					if (rf.type == 'f') {
						result.files.add(rf);		
					} else {
						dirs.add(rf.name);
						result.files.add(rf);
					}
				}
			}
		}
		logger.debug("resolveGlob: \"" + glob + "\" matched " + result.files.size() + " paths");
		return result;
	}

	/**
	 * Depth -1 adds no -maxdepth, so find recurses through the whole tree.
	 */
	protected EnumerationResult enumeratePaths(List<String> paths) throws IOException  {
		return enumeratePaths(paths, -1);
	}
	
	protected EnumerationResult enumeratePath(String path) throws IOException  {
		return enumeratePaths(ImmutableList.of(path));
	}
	
	protected EnumerationResult enumeratePath(String path, int depth) throws IOException  {
		return enumeratePaths(ImmutableList.of(path), depth);
	}
	
	/**
	 * xargs -0 reads NUL-separated paths from stdin and passes them to sh -c, where "$@" expands
	 * to them and the trailing "find" becomes $0. Only files and directories are printed, each as
	 * "type size mtime " followed by the name and a NUL. LC_ALL and TZ fix the remote locale and
	 * time zone. Remote stderr lines are collected into result.msg.
	 */
	protected EnumerationResult enumeratePaths(List<String> paths, int depth) throws IOException  {
		EnumerationResult result = new EnumerationResult();
		// With no paths there is nothing to enumerate, so no channel is opened and the result is
		// empty with no error.
		if (paths.isEmpty())
			return result;
		
		String cmd = "LC_ALL=en_US.UTF-8 TZ=UTC xargs -0 sh -c 'find -- \"$@\"" 
				+ (depth == 0 ? " -maxdepth 0" : depth == 1 ? " -maxdepth 1" : "")
				+ " \\( -type f -o -type d \\) -printf \"%y %s %T@ \" -print0' find";
		// Passing paths on stdin as NUL-terminated strings needs no shell quoting, so names with
		// spaces, quotes or newlines arrive intact.
		StringBuilder stdin = new StringBuilder();
		for (String p : paths) {
			stdin.append(p);
			stdin.append('\0');
		}
		
		try {
			logger.info("sending remote command: " + cmd);
			
			ChannelExec channel = (ChannelExec)session.openChannel("exec");
			channel.setCommand(cmd);
			channel.setInputStream(new CharSequenceInputStream(stdin, "UTF-8"));
			channel.setErrStream(new LineArrayOutputStream(result.msg));
			InputStreamReader rd = new InputStreamReader(channel.getInputStream(), "UTF-8");
			channel.connect();
				
			// Each parsed record counts as progress. If no record arrives within the timeout, the
			// watcher interrupts this thread, and an InterruptedIOException is reported as a
			// timeout.
			TimeoutWatcher watcher = new TimeoutWatcher(timeout);
			try {
				while(true) {
					RemoteFile rf = parseNext(rd);
					if (rf == null) {
						// The exit status is read once the output has ended. A positive status
						// marks an error but keeps the records already parsed.
						int status = channel.getExitStatus();
						if (status > 0) {
							result.error = true;
							logger.warn("remote file enumeration returned status " + status);
						}
						return result;
					} else {
						result.files.add(rf);
						watcher.progress();
					}
				}
			} catch (InterruptedIOException e) {
				result.error = true;
				throw new IOException("timeout reading remote file list", e);
			} finally {
				// Stopping the watcher keeps it from interrupting this thread after the method
				// returns; the channel is released on every path.
				watcher.done();
				channel.disconnect();				
				if (result.error) {
					logger.warn("remote file enumeration failed");
					for (String m : result.msg) {
						logger.warn(m);
					}
				}
			}
		} catch (JSchException e) {
			throw new IOException("SSH error", e);
		}
	}
	
	/**
	 * Enumerates the named entries recursively, with no depth limit.
	 */
	protected EnumerationResult enumerate(List<RemoteFile> dirs) throws IOException {
		List<String> paths = new ArrayList<String>();
		for (RemoteFile rf : dirs) {
			paths.add(rf.name);
		}
		return enumeratePaths(paths);
	}
	
	/**
	 * Discards the output: stdin and stdout are closed straight away. It polls every 100 ms until
	 * the channel closes, with no time limit, because the exit status is only final then, and any
	 * status other than zero throws.
	 */
	protected void exec(String toExecute) throws IOException {
		ChannelExec channel;
		try {
			channel = (ChannelExec)session.openChannel("exec");
		} catch (JSchException e) {
			throw new IOException("SSH error", e);
		}
		try {
			String command = "LC_ALL=en_US.UTF-8 " + toExecute;
			logger.debug("Executing remote command: " + command);
			channel.setCommand(command);
			channel.connect();
			channel.getOutputStream().close();
			channel.getInputStream().close();
			while (!channel.isClosed()) {
				Thread.sleep(100);
			}
			if (channel.getExitStatus() != 0)
				throw new IOException("SSH command error, status " + channel.getExitStatus());
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the interruption is converted to an
			// InterruptedIOException.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted call");
		} catch (JSchException e) {
			throw new IOException("SSH error", e);
		} finally {
			channel.disconnect();
		}
	}
	
	/**
	 * Works like exec but collects stdout into lines, discards stderr, and joins the lines with
	 * "\n". For example, output "a\nb\n" becomes ["a", "b"] and then "a\nb".
	 */
	public String execAndGet(String toExecute) throws IOException {
		ChannelExec channel;
		try {
			channel = (ChannelExec)session.openChannel("exec");
		} catch (JSchException e) {
			throw new IOException("SSH error", e);
		}
		List<String> lines = new ArrayList<>();
		try {
			String command = "LC_ALL=en_US.UTF-8 " + toExecute;
			logger.debug("Executing remote command: " + command);
			channel.setCommand(command);
			channel.setOutputStream(new LineArrayOutputStream(lines));
			channel.connect();
			channel.getErrStream().close();
			while (!channel.isClosed()) {
				Thread.sleep(100);
			}
			if (channel.getExitStatus() != 0)
				throw new IOException("SSH command error, status " + channel.getExitStatus());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted call");
		} catch (JSchException e) {
			throw new IOException("SSH error", e);
		} finally {
			channel.disconnect();
		}
		return Joiner.on("\n").join(lines);
	}

	/*
	 * path must not contain wildcard
	 */
	protected void download(String remoteFile, OutputStream localFile) throws IOException {
		
		// Performs the same scp handshake as getInputStream but copies exactly filesize bytes into
		// localFile. It then reads scp's status byte, closes localFile, acknowledges, and expects
		// the server to end the stream. The watcher interrupts this thread if the copy stops
		// making progress.
		try {
			Channel channel = session.openChannel("exec");
			((ChannelExec)channel).setCommand("scp -f -- " + shellQuote(remoteFile));
			OutputStream out = channel.getOutputStream();
			InputStream in = channel.getInputStream();
			
			channel.connect();
			TimeoutWatcher watcher = new TimeoutWatcher(timeout);
			try {
				out.write(0);
				out.flush();
				
				int c = in.read();
				switch (c) {
				case 'C':
					StringBuilder sb = readLine(in);
					final Matcher matcher = cMessagePattern.matcher(sb);
					final long filesize;
					if(matcher.matches() && matcher.groupCount() == 3) {
						filesize = Long.parseLong(matcher.group(2));
					} else {
						throw new IOException("Invalid SCP server answer : C" + sb);
					}
					watcher.progress();
					out.write(0);
					out.flush();
					
					// Each copy callback counts as watcher progress, so a slow but steady transfer
					// does not time out.
					DKUIOUtils.CopyCallback update = new DownloadProgressCopyCallback(watcher, filesize);
					long n = DKUIOUtils.copyLarge(in, localFile, filesize, update);
					// A short copy means the server ended the stream before the announced size.
					if (n != filesize)
						throw new IOException("Unexpected end of input stream reading SCP file contents : " + n + " should be " + filesize);
					
					// After the contents scp sends one status byte: 0 for success, or 1 or 2
					// followed by a message.
					c = in.read();
					switch (c) {
					case 0:
						watcher.progress();
						// On success this method closes the caller's localFile itself.
						localFile.close();
						out.write(0);
						out.flush();
						c = in.read();
						switch (c) {
						// After the final acknowledgement the server has no more files, so end of
						// stream is the only successful outcome.
						case -1:
							break;
						case 1:
							throw new IOException("SCP error : " + readLine(in));
						case 2:
							throw new IOException("SCP fatal error : " + readLine(in));
						default:
							throw new IOException("Invalid SCP server answer : " + (char)c + readLine(in));
						}
						break;
					case -1:
						throw new IOException("Unexpected EOF reading SCP server answer");
					case 1:
						throw new IOException("SCP error : " + readLine(in));
					case 2:
						throw new IOException("SCP fatal error : " + readLine(in));
					default:
						throw new IOException("Invalid SCP server answer : " + (char)c + readLine(in));
					}
					break;
				case -1:
					throw new IOException("Unexpected EOF reading SCP server answer");
				case 0:
					throw new IOException("Unexpected null reading SCP server answer");
				case 1:
					throw new IOException("SCP error : " + readLine(in));
				case 2:
					throw new IOException("SCP fatal error : " + readLine(in));
				default:
					throw new IOException("Invalid SCP server answer : " + (char)c + readLine(in));
				}
			} finally {
				channel.disconnect();
				watcher.done();
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the interruption is reported as a download
			// timeout.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("timeout downloading file");
		} catch (JSchException e) {
			throw new IOException("SSH error", e);
		}
	}
	
	/**
	 * Splits the written bytes at '\n' into UTF-8 strings appended to the shared list. Bytes are
	 * buffered raw so multi-byte characters decode whole. A '\r' is kept, and close() flushes a
	 * final line that has no newline.
	 */
	private static class LineArrayOutputStream extends OutputStream {
		List<String> out;
		TByteArrayList buf = new TByteArrayList();

		public LineArrayOutputStream(List<String> out) {
			this.out = out;
		}
		@Override
		public void write(int b) throws IOException {
			if (b == '\n') {
				out.add(new String(buf.toArray(), StandardCharsets.UTF_8));
				buf.clear();
			} else {
				buf.add((byte)b);
			}
		}
		@Override
		public void close()  throws IOException {
			if (!buf.isEmpty()) {
				out.add(new String(buf.toArray(), StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Watches the thread that constructs it and starts itself. Every timeout milliseconds it
	 * compares the progress counter with the value seen at the previous check. If the counter has
	 * not moved, it interrupts the owner thread and exits. done() marks the watch as finished and
	 * wakes this thread from its sleep.
	 */
	protected static class TimeoutWatcher extends Thread {
		private Thread t; 
		private long currentProgress = 0;
		private int timeout;

		TimeoutWatcher(int timeout) {
			this.timeout = timeout;
			t = Thread.currentThread();
			start();
		}

		synchronized void progress() {
			currentProgress++;
		}
		
		synchronized void done() {
			currentProgress = -1;
			// Called from the owner thread, this interrupts the watcher thread, not the caller.
			interrupt();
		}
		
		public void run() {
			try {
				long prev = 0;
				while(true) {
					Thread.sleep(timeout);
					synchronized (this) {
						// The -1 flag set by done() is checked under the same lock that done()
						// takes.
						if (currentProgress == -1)
							return;
						if (currentProgress == prev) {
							logger.debug("interrupting thread " + t.getName());
							t.interrupt();
							return;
						}
						prev = currentProgress;
					}
				}
			} catch (InterruptedException e) {
				// Reached when done() interrupts the sleep; the flag is restored and the watcher
				// thread ends.
				logger.info("Wait thread interrupted");
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
	
	protected static boolean skip(String name) {
		// True for blank names and for the "." and ".." entries.
		return StringUtils.isBlank(name) ||  ".".equals(name) || "..".equals(name);
	}

	/**
	 * Returns the bytes up to '\n' without the newline. Each byte is cast directly to a char. A
	 * NUL or end of stream before the newline throws.
	 */
	private static StringBuilder readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		while(true) {
			int c = in.read();
			if (c < 0) {
				throw new IOException("unexpected EOF reading server answer");
			} else if (c == 0) {
				throw new IOException("unexpected null reading server answer");
			} else if (c == '\n') {
				return sb;
			}
			else {
				sb.append((char)c);
			}
		}
	}

	/**
	 * Wraps the string in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen). For example "it's" becomes 'it'\''s', and an empty string becomes ''.
	 */
	public static String shellQuote(String s) {
		StringBuilder result = new StringBuilder();
		result.append('\'');
		for (char c : s.toCharArray()) {
			if (c != '\'') {
				result.append(c);
			} else {
				result.append("'\\''");
			}
		}
		result.append('\'');
		return result.toString();
	}

	/**
	 * Every update counts as watcher progress, and update returns true on every call.
	 */
	protected static class DownloadProgressCopyCallback implements DKUIOUtils.CopyCallback {
		private final TimeoutWatcher watcher;
		private final long filesize;
		private long lastUpdate;
		public DownloadProgressCopyCallback(TimeoutWatcher watcher, long filesize) {
			this.watcher = watcher;
			this.filesize = filesize;
		}
		@Override
		public boolean update(long copied) {
			watcher.progress();
			// Logs on the first call and then whenever more than 1,000,000 bytes have been copied
			// since the last log. With updates every 400000 bytes it logs at 400000 and 1600000.
			if (lastUpdate == 0 || copied - lastUpdate > 1000000) {
				logger.info("downloaded " + copied + "/" + filesize + " bytes");
				lastUpdate = copied;
			}
			return true;
		}
	}


}
