/*
 * Runs a user Python function over each input row, either in-process through a Jython interpreter
 * or in a separate kernel process reached over a socket link. In interpreter mode, init executes
 * the source and looks up the entry point function, and processRow turns each row into a
 * dictionary and passes the result or error to the mode handler. In kernel mode, spawn must run
 * before any row to start the kernel and send it the code. processRow then buffers rows and sends
 * them in batches, answering the kernel's column-data requests while waiting for results.
 * postProcess flushes the buffered rows, signals the last row and releases the interpreter,
 * kernel, link and temporary folder.
 */
package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProcessorWithSubProcess;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.io.BasicKernelLink;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SecretProtectedKernelLink.AcknowledgeResponse;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.io.SocketBlockLinkIOException;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.ProcessorWithBuffering;
import com.daltetra.dip.shaker.processors.udf.ImpersonablePythonUDFKernel.ColumnDataRequest;
import com.daltetra.dip.shaker.processors.udf.ImpersonablePythonUDFKernel.ColumnDataResponse;
import com.daltetra.dip.shaker.processors.udf.ImpersonablePythonUDFKernel.ProcessMessageInfo;
import com.daltetra.dip.shaker.processors.udf.ImpersonablePythonUDFKernel.ProcessRequest;
import com.daltetra.dip.shaker.processors.udf.ImpersonablePythonUDFKernel.ProcessResponse;
import com.daltetra.dip.shaker.processors.udf.ImpersonablePythonUDFKernel.PythonCommand;
import com.daltetra.dip.shaker.resources.YarnPythonBinsSetup;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.PythonInterpreterFactory;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyFunction;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyUnicode;
import org.python.util.PythonInterpreter;

public abstract class AbstractPythonUDF extends SingleInputSingleOutputRowProcessor implements Processor, ProcessorWithSubProcess, ProcessorWithBuffering {

	/**
	 * Thrown by init when the configured entry point name does not resolve to a Python function
	 * after the source has run.
	 */
	static final String PROCESS_MISSING_ERROR = "Python source code should contain a process function.";
	static final String DICT_IN_ROW_MODE_ERROR = "In Row mode, script should return a dictionary.";
	static final String LIST_OF_DICT_IN_MULTIROWS_ERROR = "In multirows mode, script should return a list or a generator of dictionary.";

	/**
	 * Chooses PyUnicode over PyString for both the keys and the values of the row dictionary in
	 * interpreter mode.
	 */
	private final boolean usePythonUnicode;
	/**
	 * When true, the first Python error aborts the run; when false, the error goes to the mode
	 * handler for the affected row or batch and processing continues.
	 */
	private final boolean stopOnError;
	/**
	 * Fixed at construction; it also decides whether an interpreter is created, so the two modes
	 * never mix within one instance.
	 */
	private final boolean useKernel;
	
	private final boolean vectorize;
	/**
	 * Batch size in vectorized kernel mode; values below 1 are raised to 1 when the buffer size is
	 * computed.
	 */
	private final int vectorSize;

	/**
	 * A column's values are sent up front with each kernel request if its name is in this list or
	 * fully matches sourceColumnsPattern; blank list entries are ignored.
	 */
	private final List<String> sourceColumnsList;
	private final String sourceColumnsPattern;
	private final String entryPointName;
	private final Map<String, String> variablesDefinition;
	private final PythonUDFModeHandler modeHandler;
	private final MetaWithRemoteCodeEnv meta;
	
	/**
	 * Null exactly when useKernel is true, which is how init and killSubProcess tell the modes
	 * apart.
	 */
	private final PythonInterpreter interpreter;

	/**
	 * The kernel, tmpDir and link are created by spawn and released and cleared by killSubProcess.
	 */
	private ImpersonablePythonUDFKernel kernel;
	private AutoDelete tmpDir;
	private BasicKernelLink link;
	
	/**
	 * Last formatted error that was logged, so a run of identical consecutive errors is logged
	 * only once.
	 */
	protected String lastError;
	private PyFunction entryPoint;
	
	protected static class RowDelta {
		public List<String> __dku_deleted_columns;
		public JsonObject __dku_added_columns;
	}

	public AbstractPythonUDF(MetaWithRemoteCodeEnv meta, boolean usePythonUnicode, boolean stopOnError, boolean useKernel, String sourceColumnsPattern, List<String> sourceColumnsList, boolean vectorize, int vectorSize, Map<String, String> variablesDefinition, String entryPointName, PythonUDFModeHandler modeHandler) {
		this.meta = meta;
		this.usePythonUnicode = usePythonUnicode;
		this.stopOnError = stopOnError;
		this.useKernel = useKernel;
		this.sourceColumnsPattern = sourceColumnsPattern;
		this.sourceColumnsList = sourceColumnsList;
		this.vectorize = vectorize;
		this.vectorSize = vectorSize;
		this.variablesDefinition = variablesDefinition;
		this.entryPointName = entryPointName;
		this.modeHandler = modeHandler;
		if (useKernel) {
			this.interpreter = null;
		} else {
			logger.info("CREATING A Python Interpreter");
			this.interpreter = PythonInterpreterFactory.newInstance(true, true);
		}
	}

	public abstract String getPythonSourceCode() throws IOException;
	public abstract String getCodeEnvName(MetaWithRemoteCodeEnv meta, String projectKey) throws IOException;
	public abstract void initInterpreter(PythonInterpreter interpreter);

	/** The code env of this processor's own meta */
	public String getCodeEnvName(String projectKey) throws IOException {
		return getCodeEnvName(meta, projectKey);
	}

	public boolean getUseKernel() {
		return useKernel;
	}
	public abstract void initKernel(PythonCommand command);
	
	/**
	 * When set, kernel mode sends each row on its own instead of batching.
	 */
	public boolean noBuffering = false;
	@Override
	public void setNoBuffering() {
		noBuffering = true;
	}
	
	/**
	 * Rows waiting for the next kernel batch; cleared after each full batch, and whatever is left
	 * is sent by postProcess.
	 */
	private final List<Row> rowBuffer = Lists.newArrayList();
	
	@Override
	public void processRow(Row row) throws Exception {
		if (useKernel) {
			rowBuffer.add(row);
			// Example: noBuffering gives 1; vectorize with vectorSize 100 gives 100, with
			// vectorSize 0 gives 1; otherwise batches hold 32 rows.
			int bufferSize = noBuffering ? 1 : vectorize ? Math.max(vectorSize, 1) : 32;
			if (rowBuffer.size() >= bufferSize) {
				processWithKernel(rowBuffer);
				rowBuffer.clear();
			}
			return;
		}
		// Every column of the input format becomes a key, with null values mapped to None, so the
		// function always sees all columns.
		PyDictionary rowDictionary = new PyDictionary();
		for (Column col : getCf().columns()) {
			String v = row.get(col);
			PyObject o = this.usePythonUnicode ? new PyUnicode(col.getName()) : new PyString(col.getName());
			if (v != null) {
				rowDictionary.__setitem__(o, this.usePythonUnicode ? new PyUnicode(v) : new PyString(v));
			} else {
				rowDictionary.__setitem__(o, Py.None);
			}
		}

		PyObject result = null;
		try {
			result = this.entryPoint.__call__(rowDictionary);
		} catch (PyException e) {
			// An interrupt is turned into InterruptedException so a cancelled run is neither
			// treated as a row error nor subject to stopOnError.
			if (e.match(Py.KeyboardInterrupt)) {
				throw new InterruptedException("Interrupted while running Python script");
			} else {

				if (this.stopOnError) {
					throw new IllegalArgumentException("Python runtime error/ " + JythonUDFUtils.formatPyException(e), e);
				} 
				String error = JythonUDFUtils.formatPyException(e);
				if (lastError == null || !lastError.equals(error)) {
					logger.warn("Error on row : " + error);
					lastError = error;
				}
				// Returning here skips the normal emit, so a failing row is output only through
				// the mode handler's error path.
				this.modeHandler.errorFromJython(this.getProcessorOutput(), getCf(), getRf(), row, e);
				return;
			}
		}
		this.modeHandler.emitFromJython(this.getProcessorOutput(), getCf(), getRf(), row, result);
	}
	
	/**
	 * Sends one request for the whole batch, then blocks until every expected answer has arrived,
	 * serving column-data requests in between on the same link.
	 */
	private void processWithKernel(List<Row> rows) throws Exception {
		
		// Happens when postProcess runs after the buffer was just emptied, or when there were no
		// rows.
		if (rows.size() == 0) {return;}
		
		List<String> columnNames = Lists.newArrayList();
		for (Column col: getCf().columns()) {
			columnNames.add(col.getName());
		}
		
		// The request names every column but carries values only for source columns; the kernel
		// can fetch any other column through GET_COLUMN_DATA.
		ProcessRequest req = new ProcessRequest(rows.size(), columnNames);
		
		Set<Column> sourceColumns = Sets.newHashSet();
		
		Set<String> sourceColumnsListAsSet = Sets.newHashSet();
		for (String c : this.sourceColumnsList) {
			if (StringUtils.isNotBlank(c)) {
				sourceColumnsListAsSet.add(c);
			}
		}
		// A blank pattern selects nothing by pattern; matches() needs the whole name to match, so
		// "a.*" selects "abc" but not "xabc".
		Pattern sourceColumnsPatternCompiled = StringUtils.isNotBlank(sourceColumnsPattern) ? Pattern.compile(sourceColumnsPattern) : null;
		
		for (Column c : getCf().columns()) {
			if (sourceColumnsListAsSet.contains(c.getName())) {
				sourceColumns.add(c);
			} else {
				if (sourceColumnsPatternCompiled != null) {
					if (sourceColumnsPatternCompiled.matcher(c.getName()).matches()) {
						sourceColumns.add(c);
					}
				}
			}
		}
		
		for (Column c: sourceColumns) {
			List<String> values = Lists.newArrayList();
			for (Row row : rows) {
				values.add(row.get(c));
			}
			req.sourceValues.put(c.getName(), values);
		}
		
		
		
		link.sendRequest(req);
		// Only RESULT and ERROR messages count toward expected; a batch of 32 non-vectorized rows
		// waits for 32 of them, and each response's idx picks its row, so answers need not arrive
		// in row order.
		int responded = 0;
		// a vectorized call answers the whole batch at once
		int expected = vectorize ? 1 : rows.size();
		while (responded < expected) {
			ProcessMessageInfo info = link.receiveJsonResponse(ProcessMessageInfo.class);
			switch (info.type) {
			case RESULT: {
				ProcessResponse response = link.receiveJsonResponse(ProcessResponse.class);
				if (vectorize) {
					if (response.indices != null) {
						modeHandler.emitVectorFromKernel(getProcessorOutput(), getCf(), getRf(), rows, response.indices, response.processed);
					} else {
						throw new Exception("Vectorized udf did not return a vector (no index)");
					}
				} else {
					modeHandler.emitFromKernel(getProcessorOutput(), getCf(), getRf(), rows.get(response.idx), response.processed);
				}
				responded++;
				break;
			}
			case GET_COLUMN_DATA: {
				// Values are collected for every row in the batch, in buffer order, with the
				// column looked up by name in the input format.
				ColumnDataRequest columnRequest = link.receiveJsonResponse(ColumnDataRequest.class);
				List<String> values = Lists.newArrayList();
				for (Row row : rows) {
					values.add(row.get(getCf().column(columnRequest.name)));
				}
				
				link.sendRequest(new ColumnDataResponse(values));
				break;
			}
			case ERROR: {
				ProcessResponse error = link.receiveJsonResponse(ProcessResponse.class);
				// With stopOnError the first error message ends the loop, leaving the remaining
				// answers for this batch unread.
				if (stopOnError) {
					throw new IllegalArgumentException("Python runtime error/ " + error.error.getSerializedThrowable().getMessage());
				}
				if (vectorize) {
					modeHandler.errorVectorFromKernel(getProcessorOutput(), getCf(), getRf(), rows, error.error);
				} else {
					modeHandler.errorFromKernel(getProcessorOutput(), getCf(), getRf(), rows.get(error.idx), error.error);
				}
				responded++;
				break;
			}
			// Any other message type ends processing with an Error.
			default: throw new Error("unreachable");
			}
		}
	}

	@Override
	public void init() throws Exception {
		try {
			// Interpreter mode only; in kernel mode the code and variables travel in spawn's
			// PythonCommand instead.
			if (interpreter != null) {

				if (this.variablesDefinition != null) {
					PyDictionary varsDict = new PyDictionary();
					for (Entry<String, String> v : this.variablesDefinition.entrySet()) {
						varsDict.put(v.getKey(), v.getValue());
					}
					// Set before initInterpreter and exec so the source code can already read
					// dss_variables at its top level.
					this.interpreter.set("dss_variables", varsDict);
				}

				initInterpreter(this.interpreter);
				interpreter.exec(getPythonSourceCode());
				PyObject entryPointObj = interpreter.get(this.entryPointName);
				if (!(entryPointObj instanceof PyFunction)) {
					throw new IllegalArgumentException(PROCESS_MISSING_ERROR);
				}
				this.entryPoint = (PyFunction) entryPointObj;
			}
			
			// <-- specific init
			this.modeHandler.initModeSpecific(getCf());

		} catch (PyException e) {
			// Python errors raised while running the source, such as syntax errors, surface as
			// IllegalArgumentException with the formatted Python trace.
			throw new IllegalArgumentException("Python error : " + JythonUDFUtils.formatPyException(e), e);
		}
	}
	
	@Override
	public void postProcess() throws Exception {
		if (useKernel) {
			// Flushing before lastRowEmitted ensures the leftover rows are emitted ahead of the
			// end-of-output signal.
			processWithKernel(rowBuffer);
		}
		getProcessorOutput().lastRowEmitted();
		killSubProcess();
	}
	
	/**
	 * Hook to add libraries for a local kernel; the default does nothing, and spawn calls it only
	 * when not remote.
	 */
	protected void enrichPythonLibsForLocalExecution(Map<String, String> pythonLibs) {
		
	}

	@Override
	public void spawn(AuthCtx authCtx, String projectKey, boolean impersonated, Map<String, String> pythonlibs) throws Exception {
		// Interpreter mode needs no subprocess, so spawn does nothing there.
		if (!useKernel) {return;}
		logger.info("CREATING A Python kernel, with pythonlibs=" + JSON.json(pythonlibs));
		// The random secret and the configured port range set up the link, which the kernel then
		// receives.
		String secret = SecretKeyGenerator.generate(16);
		PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
		link = new BasicKernelLink(secret, dssPortRange);
		boolean kernelUsesProjectLibs;
		// In remote setups the kernel gets no project libs and a fresh folder in the working
		// directory with a random suffix; locally it gets project libs and a job temporary folder.
		if (YarnPythonBinsSetup.isRemote) {
			kernelUsesProjectLibs = false;
			File tmpDirLocation = new File(".", "__dku_python_udf-" + SecretKeyGenerator.generate(12));
			DKUFileUtils.mkdirs(tmpDirLocation);
			tmpDir = new AutoDelete(tmpDirLocation);
		} else {
			kernelUsesProjectLibs = true;
			if (pythonlibs == null) {
				pythonlibs = new HashMap<>();
			}
			enrichPythonLibsForLocalExecution(pythonlibs);
			tmpDir = FlowJobUtils.getTmpFolder("python-udf", "run");
		}
		
		String code = getPythonSourceCode();
		String envName = getCodeEnvName(meta, projectKey);
		logger.info("Use code env " + envName);
		kernel = new ImpersonablePythonUDFKernel(link, GeneralSettingsDAO.CGrouppableProcessType.PYTHON_MACRO,
				kernelUsesProjectLibs, pythonlibs, tmpDir, impersonated, projectKey, authCtx, envName);
		kernel.start();

		AcknowledgeResponse started = null;
		try {
			// Subclasses can adjust the command in initKernel before it is sent; the
			// acknowledgement that follows decides whether startup succeeded.
			PythonCommand command = new PythonCommand(projectKey, code, variablesDefinition, vectorize);
			initKernel(command);
			link.sendRequest(command);
			started = link.receiveJsonResponse(AcknowledgeResponse.class);
		} catch (SocketBlockLinkException e) {
			e.withLogTail(kernel);
			throw kernel.maybeRethrowAsProcessDied(e);
		} catch (IOException e) {
			throw new SocketBlockLinkIOException("Failed to initialize udf", e).withLogTail(kernel);
		}

		// On a refused start the link and kernel are torn down and nulled here, so a later
		// killSubProcess does not touch them again.
		if (!started.ok) {
			logger.warn("Failed to start worker");
			try {
				link.close();
				kernel.killWithoutMercy();
			} catch (Exception ex) {
				logger.error("Failed to cleanup setup kernel", ex);
			}
			link = null;
			kernel = null;
			throw new SocketBlockLinkKernelException("Failed to start worker", started.error);
		}
	}

	@Override
	public void cancel() throws Exception {
		// The subprocess is stopped before the superclass cancel runs.
		killSubProcess();
		super.cancel();
	}

	/**
	 * Kernel and link failures are logged rather than thrown so the remaining resources still get
	 * released; fields are nulled in finally, so a second call skips them, while a failing tmpDir
	 * close still propagates.
	 */
	private void killSubProcess() throws Exception {
		if (interpreter != null) {
			this.interpreter.close();
		}
		if (kernel != null) {
			try {
				kernel.killWithoutMercy();
			} catch (Throwable e) {
				logger.error("Failed to kill kernel", e);
			} finally {
				kernel = null;
			}
		}
		if (link != null) {
			try {
				link.close();
			} catch (Throwable e) {
				logger.error("Failed to close link", e);
			} finally {
				link = null;
			}
		}
		if (tmpDir != null) {
			try {
				tmpDir.close();
			} finally {
				tmpDir = null;
			}
		}
	}
	
	/**
	 * Shared by all instances under the "dku.shaker.python" logger name.
	 */
	protected static Logger logger = org.apache.log4j.Logger.getLogger("dku.shaker.python");

}
