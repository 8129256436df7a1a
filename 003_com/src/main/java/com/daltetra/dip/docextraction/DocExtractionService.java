/*
 * Copies a document from a managed folder, an uploaded multipart file or a temp file onto local
 * disk, then runs extraction or PDF conversion on it. Extraction picks its route from the file
 * extension: the extraction kernel pool handles pdf, docx, pptx, images and html, markdown and
 * plain text are decoded and parsed here, and other formats are either rejected or read as text.
 * After a kernel run, the structured path can annotate images with a VLM, then write images and
 * tables to an output managed folder and swap the tree's refs to point at them, and last flattens
 * sections deeper than the configured depth. A separate VLM path cuts a list of page images into
 * overlapping windows, sends one completion query per window and writes each answer back onto the
 * matching chunk. Both LLM paths report usage, compute resource usage, audit and interaction logs
 * for every query before they check any response for errors.
 */
package com.daltetra.dip.docextraction;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.chunks.VlmExtractionChunk;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMInteractionLoggingHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.BackendJobActivityLLMUsageCollector;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsHelper;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.org.apache.commons.codec.binary.Hex;
import com.daltetra.dss.shadelib.org.apache.commons.io.ByteOrderMark;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.BOMInputStream;
import com.google.common.io.ByteStreams;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.UniversalDetector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.UnsupportedMediaTypeStatusException;

/**
 * Every instance field is an injected collaborator, so per-request state lives only in arguments.
 * Several methods change the settings object and the content tree they are given, so a caller that
 * reuses a settings object after a call sees the adjusted values, not its own.
 */
@Service
public class DocExtractionService {
	@Autowired
	private ManagedFoldersService managedFoldersService;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private AuditTrailService auditTrailService;
	@Autowired
	private ComputeResourceUsageReportingService cruReportingService;
	@Autowired
	private BackendJobActivityLLMUsageCollector backendJobActivityLLMUsageCollector;
	/**
	 * Only used to delegate the three screenshot entry points unchanged.
	 */
	@Autowired
	private ScreenshotterService screenshotterService;
	/**
	 * Only used to delegate fields extraction, with no extra processing here.
	 */
	@Autowired
	private FieldsExtractionService fieldsExtractionService;
	/**
	 * Does the actual conversion through convertFileToPDFWithLibreOffice, given a local input
	 * path, a temp output folder and the document's original name.
	 */
	@Autowired
	private PDFConverterService pdfConverterService;
	@Autowired
	private LLMInteractionLoggingService llmInteractionLoggingService;
	/**
	 * Runs the kernel-side structured and raw extractions; both calls receive the open file
	 * stream, the file name and a timeout in minutes.
	 */
	@Autowired
	private DocExtractionKernelPool docExtractionKernelPool;
	/**
	 * Only used to resolve the output managed folder through
	 * DocExtractionUtils.getOutputManagedFolder when converted files, images or tables are written
	 * out.
	 */
	@Autowired
	private ManagedFolderDAO managedFolderDAO;

	/**
	 * Used as the temp subfolder name under "docextraction" when a document is extracted in
	 * structured mode.
	 */
	public static final String STRUCTURED_EXTRACTION = "structured-extraction";
	/**
	 * Temp subfolder name for raw mode; the structured flag picks between this and
	 * STRUCTURED_EXTRACTION.
	 */
	public static final String RAW_EXTRACTION = "raw-extraction";
	/**
	 * Boolean recipe property read from settings.dkuProperties, defaulting to true, that turns the
	 * extra DOCX section level on or off.
	 */
	public static final String DOCX_HEADING_LEVEL_CORRECTION = "dku.docextraction.structured.docxHeadingLevelCorrection";
	/**
	 * Comma-separated default for the image classes that skip VLM annotation when classification
	 * confidence reaches the threshold.
	 */
	public static final String DEFAULT_IMAGE_CLASSIFICATION_FILTERED_CLASSES = "bar_code,icon,logo,qr_code,signature,stamp";
	/**
	 * Read once when the class loads. It defaults to the processor count, and values below 1 are
	 * raised to 1, so a setting of 0 or -3 still gives one loading thread.
	 */
	private static final int INLINE_IMAGE_LOAD_MAX_PARALLELISM =
			Math.max(1, DKUApp.getParams().getIntParam(
					"dku.docextraction.inlineImageLoad.maxParallelism",
					Runtime.getRuntime().availableProcessors()));

	/**
	 * Passes straight through to ScreenshotterService; the three screenshot variants differ only
	 * in the type of document ref they accept.
	 */
	public Screenshotter.ScreenshotterResponseOrError extractScreenshotsFromManagedFolderDocumentRef(
			AuthCtx authCtx,
			String projectKey,
			InputRefs.ManagedFolderDocumentRef documentRef,
			Screenshotter.ScreenshotterSettings settings
	) throws Exception {
		return screenshotterService.extractScreenshotsFromManagedFolderDocumentRef(authCtx, projectKey, documentRef, settings);
	}

	public Screenshotter.ScreenshotterResponseOrError extractScreenshotsFromLocalFileDocumentRef(
			AuthCtx authCtx,
			String projectKey,
			InputRefs.LocalFileDocumentRef document,
			Screenshotter.ScreenshotterSettings settings
	) throws Exception {
		return screenshotterService.extractScreenshotsFromLocalFileDocumentRef(authCtx, projectKey, document, settings);
	}

	public Screenshotter.ScreenshotterResponseOrError extractScreenshotsFromTmpDocumentRef(
			AuthCtx authCtx,
			String projectKey,
			InputRefs.TmpDocumentRef document,
			Screenshotter.ScreenshotterSettings settings
	) throws Exception {
		return screenshotterService.extractScreenshotsFromTmpDocumentRef(authCtx, projectKey, document, settings);
	}

	/**
	 * Plain delegation to FieldsExtractionService with the same auth context, project key and
	 * request.
	 */
	public FieldsExtractor.ResponseOrError.VLM runFieldsVLMExtractor(
			AuthCtx authCtx,
			String projectKey,
			FieldsExtractor.Request.VLM request
	) {
		return fieldsExtractionService.runFieldsVLMExtractor(
				authCtx,
				projectKey,
				request
		);
	}

	/**
	 * Picks the source of the document, converts it to PDF and returns the local output file. An
	 * uploaded part wins over the ref's own type, and a failed conversion becomes an exception
	 * instead of a result object.
	 */
	public File runPDFConversionFromDocumentRef(
			AuthCtx authCtx,
			String projectKey,
			MultipartFile filePart,
			PdfConverter.PDFConverterRequest pdfConverterRequest
	) throws Exception {
		PdfConverter.LibreOfficeExecutionResults res;
		if (filePart != null) {
			// With an uploaded part the ref must be a LocalFileDocumentRef, since only that type
			// can carry the multipart file.
			if (!(pdfConverterRequest.inputs.document instanceof InputRefs.LocalFileDocumentRef localFileDocumentRef)) {
				throw new IllegalArgumentException("If the request contains a multipart file, the input document Ref should be LocalFileDocumentRef");
			}
			// Attaches the upload to the request's ref in place, because
			// runPDFConversionFromLocalFileDocumentRef reads both the name and the bytes from this
			// field.
			localFileDocumentRef.multipartFile = filePart;
			res = runPDFConversionFromLocalFileDocumentRef(authCtx, projectKey, localFileDocumentRef);
		} else if (pdfConverterRequest.inputs.document instanceof InputRefs.ManagedFolderDocumentRef managedFolderDocumentRef) {
			res = runPDFConversionFromManagedFolderDocumentRef(
					authCtx,
					projectKey,
					managedFolderDocumentRef
			);
		} else if (pdfConverterRequest.inputs.document instanceof InputRefs.TmpDocumentRef tmpDocumentRef) {
			res = runPDFConversionFromTmpDocumentRef(
					authCtx,
					projectKey,
					tmpDocumentRef
			);
		} else {
			throw new IllegalArgumentException("Document ref is not supported");
		}

		// The conversion result reports failure through a flag, which is turned into a checked
		// exception wrapping res.error so callers get either a file or a throw.
		if (!res.ok) {
			throw new Exception("PDF conversion failed: ", res.error);
		}

		return res.outputFile;
	}

	/**
	 * Converts the document, then copies the resulting PDF into the requested output managed
	 * folder and returns a ref to it. Unless outputFilePath is given, the target path is the
	 * source path with its extension replaced, so "reports/q1.docx" becomes "reports/q1.pdf"; that
	 * default comes from the separate document argument.
	 */
	public PdfConverter.PDFConverterResponseOrError runPDFConversionFromDocumentRefAndWriteOutputFileToManagedFolder(
			AuthCtx authCtx,
			String projectKey,
			InputRefs.DocumentRef document,
			MultipartFile filePart,
			PdfConverter.PDFConverterRequest pdfConverterRequest
	) throws Exception {
		File outputFile = runPDFConversionFromDocumentRef(
				authCtx,
				projectKey,
				filePart,
				pdfConverterRequest
		);

		ManagedFolder outputMf = DocExtractionUtils.getOutputManagedFolder(managedFolderDAO, transactionService, projectKey, pdfConverterRequest.outputManagedFolderRef);
		String outputFilePath;
		if (StringUtils.isNotBlank(pdfConverterRequest.outputFilePath)) {
			outputFilePath = pdfConverterRequest.outputFilePath;
		} else {
			outputFilePath = FilenameUtils.removeExtension(document.getFilePath()) + ".pdf";
		}

		// The handler stays open only for the copy, and any failure opening or writing the streams
		// is rewrapped with a message about the managed folder write.
		try (var handler = (ManagedFolderHandler) outputMf.buildHandler(authCtx)) {
			// The converted file is read back through DKUFileUtils.readWithAutoDecompress, the
			// same reader the extraction paths use on their temp copies.
			try (
					InputStream in = DKUFileUtils.readWithAutoDecompress(outputFile);
					OutputStream out = handler.getOutputStream(outputFilePath)
			) {
				logger.info("Writing " + outputFilePath);
				ByteStreams.copy(in, out);
			} catch (Exception e) {
				throw new Exception("Cannot write converted file to managed folder", e);
			}
		}

		// The success response points at the copy just written in the output folder, not at the
		// local converted file.
		return PdfConverter.PDFConverterResponseOrError.fromSuccess(
				new InputRefs.ManagedFolderDocumentRef(
						pdfConverterRequest.outputManagedFolderRef,
						outputFilePath
				)
		);
	}

	/**
	 * Looks up the folder, streams the document into a new temp file and hands that local path to
	 * the converter, along with the folder path as the document's original name.
	 */
	public PdfConverter.LibreOfficeExecutionResults runPDFConversionFromManagedFolderDocumentRef(
			AuthCtx authCtx,
			String projectKey,
			InputRefs.ManagedFolderDocumentRef document
	) throws Exception {
		ManagedFolder mf;
		// The read transaction covers only the folder lookup and is closed before any file I/O, so
		// a slow download does not hold it open.
		try (Transaction t = transactionService.beginRead()) {
			AnyLoc managedFolderLoc = AnyLoc.resolveSmart(projectKey, document.managedFolderRef);
			mf = managedFoldersService.getMandatoryUnsafe(managedFolderLoc);
		}

		File tmpFolder = DSSTempUtils.getTempFolderWithSpecificName("docextraction", "to-pdf-conversion");
		File tmpFile;
		try (var handler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
			handler.getProvider();
			EnrichedInputStream docStream = handler.getInputStream(document.filePath);
			try (InputStream inputStream = docStream.rawStream()) {
				// File.createTempFile needs a prefix of at least three characters, which the fixed
				// "doc" guarantees even for an empty base name. Keeping the original extension as
				// the suffix, for example "a.docx" giving "doca<random>.docx", lets the converter
				// see the real file type.
				tmpFile = File.createTempFile("doc" + FilenameUtils.getBaseName(docStream.getFilename()), "." + FilenameUtils.getExtension(docStream.getFilename()), tmpFolder);
				FileUtils.copyInputStreamToFile(inputStream, tmpFile);
			}
		}

		return pdfConverterService.convertFileToPDFWithLibreOffice(
				tmpFile.getPath(),
				tmpFolder.getAbsolutePath(),
				document.filePath,
				authCtx,
				projectKey
		);
	}

	/**
	 * Writes the uploaded bytes to a temp file and converts that copy, passing the upload's
	 * original file name for use in the result.
	 */
	public PdfConverter.LibreOfficeExecutionResults runPDFConversionFromLocalFileDocumentRef(
			AuthCtx authCtx,
			String projectKey,
			InputRefs.LocalFileDocumentRef document
	) throws IOException {
		String originalFileName = document.multipartFile.getOriginalFilename();

		File tmpFolder = DSSTempUtils.getTempFolderWithSpecificName("docextraction", "to-pdf-conversion");
		File docFile;
		try {
			docFile = File.createTempFile("doc" + FilenameUtils.getBaseName(document.multipartFile.getOriginalFilename()), "." + FilenameUtils.getExtension(originalFileName), tmpFolder);
			FileUtils.copyInputStreamToFile(document.multipartFile.getInputStream(), docFile);
		} catch (IOException e) {
			throw new IOException("Cannot write the file to tmp folder", e);
		}

		return pdfConverterService.convertFileToPDFWithLibreOffice(
				docFile.getPath(),
				tmpFolder.getAbsolutePath(),
				originalFileName,
				authCtx,
				projectKey
		);
	}

	/**
	 * No copy is made here: tmpFileName is passed to the converter as the input path as it stands,
	 * and only the output goes to the shared temp folder.
	 */
	public PdfConverter.LibreOfficeExecutionResults runPDFConversionFromTmpDocumentRef(
			AuthCtx authCtx,
			String projectKey,
			InputRefs.TmpDocumentRef document
	) throws IOException {
		File tmpFolder = DSSTempUtils.getTempFolderWithSpecificName("docextraction", "to-pdf-conversion");

		return pdfConverterService.convertFileToPDFWithLibreOffice(
				document.tmpFileName,
				tmpFolder.getAbsolutePath(),
				document.originalFileName,
				authCtx,
				projectKey
		);
	}

	/**
	 * Copies the managed folder document to a local temp file, then runs structured or raw
	 * extraction on it. The settings are cast to the subtype matching the flag, so a mismatched
	 * settings object fails with ClassCastException.
	 */
	public ContentExtractor.ResponseOrError.Tree runExtractorFromManagedFolderDocumentRef(
			AuthCtx authCtx,
			String projectKey,
			InputRefs.ManagedFolderDocumentRef document,
			boolean structured,
			ContentExtractor.Settings settings
	) throws Exception {
		ManagedFolder mf;
		try (Transaction t = transactionService.beginRead()) {
			AnyLoc managedFolderLoc = AnyLoc.resolveSmart(projectKey, document.managedFolderRef);
			mf = managedFoldersService.getMandatoryUnsafe(managedFolderLoc);
		}

		File tmpFile;
		try (var handler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
			handler.getProvider();
			EnrichedInputStream docStream = handler.getInputStream(document.filePath);
			try (InputStream inputStream = docStream.rawStream()) {
				// The temp subfolder follows the mode, so structured and raw copies of documents
				// end up in different folders.
				File tmpFolder = DSSTempUtils.getTempFolderWithSpecificName("docextraction", structured ? STRUCTURED_EXTRACTION : RAW_EXTRACTION);
				tmpFile = File.createTempFile("doc" + FilenameUtils.getBaseName(docStream.getFilename()), "." + FilenameUtils.getExtension(docStream.getFilename()), tmpFolder);
				FileUtils.copyInputStreamToFile(inputStream, tmpFile);
			}
		}

		// The extractors get both the open stream, which they parse, and the temp file itself,
		// which is used later to compute the digest in image and table output paths.
		try (InputStream fileStream = DKUFileUtils.readWithAutoDecompress(tmpFile)) {
			return structured ? runStructuredExtractorFromInputStream(authCtx, projectKey, tmpFile, fileStream, document.filePath, (ContentExtractor.Settings.Structured) settings)
					: runRawExtractorFromInputStream(authCtx, projectKey, tmpFile, fileStream, document.filePath, (ContentExtractor.Settings.TextFirst) settings);
		}
	}

	/**
	 * Runs the tree extraction and, on success, flattens it into text chunks; an error response
	 * becomes a Flat error built from its message, while thrown exceptions still propagate.
	 */
	public ContentExtractor.ResponseOrError.Flat runExtractorFromManagedFolderAndFlattenToTextChunks(
			AuthCtx authCtx,
			String projectKey,
			InputRefs.ManagedFolderDocumentRef document,
			boolean structured,
			ContentExtractor.Settings settings,
			boolean useSeparatedChunksForImages
	) throws Exception {
		ContentExtractor.ResponseOrError.Tree resp = runExtractorFromManagedFolderDocumentRef(authCtx, projectKey, document, structured, settings);
		if (resp.ok) {
			return ContentExtractor.ResponseOrError.Flat.fromSuccess(
				resp.content.flattenTreeAndMergeContinuousSectionContent(useSeparatedChunksForImages));
		}
		return ContentExtractor.ResponseOrError.Flat.fromError(new Exception(resp.errorMessage));
	}

	/**
	 * Same flow as the managed folder variant but fed from the upload. Any IOException raised
	 * inside the try, including one from the extraction itself, is rewrapped with the temp-write
	 * message.
	 */
	public ContentExtractor.ResponseOrError.Tree runExtractorFromLocalFileDocumentRef(
			AuthCtx authCtx,
			String projectKey,
			InputRefs.LocalFileDocumentRef document,
			boolean structured,
			ContentExtractor.Settings settings
	) throws Exception {
		String tempFolderName = structured ? STRUCTURED_EXTRACTION : RAW_EXTRACTION;

		String originalFilename = document.multipartFile.getOriginalFilename();
		String ext = FilenameUtils.getExtension(originalFilename);

		File docFile;
		try {
			File tmpFolder = DSSTempUtils.getTempFolderWithSpecificName("docextraction", tempFolderName);
			docFile = File.createTempFile("doc" + FilenameUtils.getBaseName(document.multipartFile.getOriginalFilename()), "." + ext, tmpFolder);
			FileUtils.copyInputStreamToFile(document.multipartFile.getInputStream(), docFile);
			try (InputStream fileStream = DKUFileUtils.readWithAutoDecompress(docFile)) {
				return structured ? runStructuredExtractorFromInputStream(authCtx, projectKey, docFile, fileStream, originalFilename, (ContentExtractor.Settings.Structured) settings)
						: runRawExtractorFromInputStream(authCtx, projectKey, docFile, fileStream, originalFilename, (ContentExtractor.Settings.TextFirst) settings);
			}
		} catch (IOException e) {
			throw new IOException("Cannot write the file to tmp folder", e);
		}
	}

	/**
	 * Checks the inputs, adjusts the image-handling settings in place for what is possible, then
	 * routes by extension. Kernel formats go to the kernel pool, while markdown and text are
	 * decoded here.
	 */
	public ContentExtractor.ResponseOrError.Tree runStructuredExtractorFromInputStream(
			AuthCtx authCtx,
			String projectKey,
			File tmpFile,
			InputStream fileStream,
			String fileName,
			ContentExtractor.Settings.Structured settings
	) throws Exception {
		// The extension comes from the logical file name, not the temp file, and is lower-cased so
		// "Report.PDF" routes as "pdf"; a name with no extension fails the blank check.
		String ext = FilenameUtils.getExtension(fileName).toLowerCase();
		ErrorContext.check(StringUtils.isNotBlank(ext), "File extension cannot be blank");
		ErrorContext.check(settings.maxSectionDepth >= 0, "Max section depth cannot be strictly lower than 0");

		logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName,"Starting structured extraction"));
		// OCR without OCR settings is downgraded to IGNORE with validation off, changing the
		// caller's settings object instead of failing the request.
		if (settings.imageHandlingMode == ContentExtractor.ImageHandlingMode.OCR && settings.ocrSettings == null) {
			logger.warn(DocExtractionUtils.buildMessageLogForDocument(fileName, "ImageHandlingMode is set to OCR but OCRSettings is null, will ignore images"));
			settings.imageHandlingMode = ContentExtractor.ImageHandlingMode.IGNORE;
			settings.imageValidation = false;
		} else if (settings.imageHandlingMode == ContentExtractor.ImageHandlingMode.VLM_ANNOTATE) {
			if (settings.vlmAnnotationSettings == null || StringUtils.isBlank(settings.vlmAnnotationSettings.llmId)) {
				throw new IllegalArgumentException("ImageHandlingMode is set to VLM_ANNOTATE but VLMAnnotationSettings is null or llmID is not set");
			}
			settings.vlmAnnotationSettings.llmPrompt = StringUtils.defaultIfBlank(settings.vlmAnnotationSettings.llmPrompt, ContentExtractor.getVlmDefaultAnnotationPromptFromTokensLimit(null));
		}

		return switch (ext) {
			case "pdf", "docx", "pptx" -> structuredExtractionWithDocExtractionKernelPool(authCtx, projectKey, tmpFile, fileStream, fileName, settings);
			// Images carry no text layer, so without OCR the check raises an error.
			case "png", "jpg", "jpeg" -> {
				ErrorContext.check(settings.imageHandlingMode == ContentExtractor.ImageHandlingMode.OCR, "OCR must be enabled to process images");
				yield structuredExtractionWithDocExtractionKernelPool(authCtx, projectKey, tmpFile, fileStream, fileName, settings);
			}
			// HTML always goes through the kernel with image handling disabled, validation off and
			// OCR settings cleared, whatever was requested; the two warnings only log what is
			// dropped.
			case "html" -> {
				if (settings.imageHandlingMode == ContentExtractor.ImageHandlingMode.OCR) {
					logger.warn(DocExtractionUtils.buildMessageLogForDocument(fileName, "OCR is enabled for this HTML file, but it is not supported and will be ignored"));
				}
				if (settings.imageHandlingMode == ContentExtractor.ImageHandlingMode.VLM_ANNOTATE) {
					logger.warn(DocExtractionUtils.buildMessageLogForDocument(fileName, "Vlm captioning is enabled for this HTML file, but it is not supported and will be ignored"));
				}
				settings.imageHandlingMode = ContentExtractor.ImageHandlingMode.IGNORE;
				settings.imageValidation = false;
				settings.ocrSettings = null;
				yield structuredExtractionWithDocExtractionKernelPool(authCtx, projectKey, tmpFile, fileStream, fileName, settings);
			}
			// Markdown is decoded and parsed in the JVM; tables are saved when an output folder is
			// set, but images are never saved on this path.
			case "md" -> {
				String markdown = detectEncodingAndBuildStringFromInputStream(fileStream);
				var root = DocExtractionUtils.runMarkdownStructuredExtraction(markdown, settings.maxSectionDepth);
				if (StringUtils.isNotBlank(settings.outputManagedFolderId) && settings.shouldSaveTables()) {
					storeTablesInManagedFolder(root, authCtx, projectKey, tmpFile, fileName, settings.outputManagedFolderId, settings.outputManagedFolderPathPrefix);
				}
				yield ContentExtractor.ResponseOrError.Tree.fromSuccess(root);
			}
			// Plain text gets a flat tree from the text parser, with no table or image output.
			case "txt" -> {
				String txt = detectEncodingAndBuildStringFromInputStream(fileStream);
				yield ContentExtractor.ResponseOrError.Tree.fromSuccess(DocExtractionUtils.runTxtStructuredExtraction(txt));
			}
			// Any other extension is rejected in structured mode with an unsupported-media
			// exception, unlike raw mode, which falls back to text.
			default -> throw new UnsupportedMediaTypeStatusException("Cannot perform structured extraction file:" + fileName + " because ." + ext + " files are not supported");
		};
	}

	/**
	 * Raw counterpart of the structured dispatcher. All branches read effectiveSettings, which
	 * withRawOCRAppliedTo derives for the given extension, and text-like or unknown formats are
	 * decoded in the JVM.
	 */
	public ContentExtractor.ResponseOrError.Tree runRawExtractorFromInputStream(
			AuthCtx authCtx,
			String projectKey,
			File tmpFile,
			InputStream fileStream,
			String fileName,
			ContentExtractor.Settings.TextFirst settings
	) throws Exception {
		String ext = FilenameUtils.getExtension(fileName).toLowerCase();
		ErrorContext.check(StringUtils.isNotBlank(ext), "File extension cannot be blank");

		logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName,"Starting structured extraction"));
		final ContentExtractor.Settings.TextFirst effectiveSettings = settings.withRawOCRAppliedTo(ext);

		return switch (ext) {
			case "pdf", "docx", "pptx" -> rawExtractionWithDocExtractionKernelPool(authCtx, projectKey, tmpFile, fileStream, fileName, effectiveSettings);
			case "png", "jpg", "jpeg" -> {
				ErrorContext.check(effectiveSettings.imageHandlingMode == ContentExtractor.ImageHandlingMode.OCR, "OCR must be enabled to process images");
				yield rawExtractionWithDocExtractionKernelPool(authCtx, projectKey, tmpFile, fileStream, fileName, effectiveSettings);
			}
			// These formats are all treated as plain text and run through the same text parser, so
			// html markup is kept as raw text.
			case "html", "txt", "md", "log" -> {
				String txt = detectEncodingAndBuildStringFromInputStream(fileStream);
				yield ContentExtractor.ResponseOrError.Tree.fromSuccess(DocExtractionUtils.runTxtStructuredExtraction(txt));
			}
			// Listed ahead of the default branch so these binary formats raise an error instead of
			// falling through to the text fallback.
			case "doc", "ppt" -> throw new UnsupportedMediaTypeStatusException("Cannot perform raw extraction on file:" + fileName + " because ." + ext + " files are not supported");
			// Any other extension is tried as text after a warning; the charset detection below
			// falls back to UTF-8 if it cannot tell.
			default -> {
				logger.warn(DocExtractionUtils.buildMessageLogForDocument(fileName, "Unsupported file extension '" + ext + "', trying to extract raw text."));
				String txt = detectEncodingAndBuildStringFromInputStream(fileStream);
				yield ContentExtractor.ResponseOrError.Tree.fromSuccess(DocExtractionUtils.runTxtStructuredExtraction(txt));
			}
		};
	}

	/**
	 * Resolves the image classes to skip and their confidence threshold, builds and runs one VLM
	 * query per kept image, then writes the answers into the image nodes. With the defaults, an
	 * image classified as logo at 0.85 is skipped, while one at 0.7 is annotated.
	 */
	private void performVLMAnnotationsOnInlinedImages(AuthCtx authCtx, Content content, String projectKey, String fileName, ContentExtractor.Settings.Structured settings) throws Exception {
		Params params = AbstractSQLConnection.CustomDatabaseProperty.toParams(settings.dkuProperties);
		Params dkuAppParams = DKUApp.getParams();
		// Looked up in the recipe properties and the app-level params through the DSSKernelUtils
		// fallback helpers, with the constant list passed as the default.
		List<String> filteredClasses = DSSKernelUtils.getCSVParamAsListWithFallback(params, dkuAppParams,
				"dku.docextraction.structured.imageClassificationFiltering.classes", DEFAULT_IMAGE_CLASSIFICATION_FILTERED_CLASSES);
		double threshold = DSSKernelUtils.getDoubleParamWithFallback(params, dkuAppParams,
				"dku.docextraction.structured.imageClassificationFiltering.threshold", 0.8);

		logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName, "Images classified as [" + String.join(", ", filteredClasses) + "] with confidence >= " + threshold + " will be filtered out for VLM annotation"));
		Queue<String> annotations = runVLMQueriesForAnnotationsOnImages(authCtx, projectKey, content,
				fileName, settings.vlmAnnotationSettings, settings.imageValidation,
				filteredClasses, threshold);
		// The queue holds one entry per image node in the same depth-first order that the enrich
		// walk uses, so each poll lands on the right image.
		enrichStructuredContentWithVLMAnnotations(content, annotations);
	}

	/**
	 * Writes every inline image in the tree under a folder keyed by the source file's digest,
	 * prefix/fileName/images-<hex digest>/image_<padded index>.<ext>, so re-extracting a changed
	 * file under the same name does not overwrite the old images.
	 */
	private void storeImagesInManagedFolder(Content content, AuthCtx authCtx, String projectKey, File tmpFile, String fileName, String outputManagedFolderId, String outputManagedFolderPathPrefix) throws Exception {
		logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName, "Storing detected images in managed folder "));
		ManagedFolder outputMf = DocExtractionUtils.getOutputManagedFolder(managedFolderDAO, transactionService, projectKey, outputManagedFolderId);
		String digest = Hex.encodeHexString(DocExtractionUtils.computeDigestFromFile(tmpFile).digest());
		String outputDocumentPath = PathUtils.concatLNT(outputManagedFolderPathPrefix, fileName);

		try (var handler = (ManagedFolderHandler) outputMf.buildHandler(authCtx)) {
			// A mutable counter threaded through the recursion, starting at 1, so numbering
			// continues across sections; it is used from a single thread.
			var imageIndex = new AtomicInteger(1);
			writeImageFromStructuredContent(content, handler, outputManagedFolderId, outputDocumentPath, digest, imageIndex);
		}
	}

	/**
	 * Same layout as image saving but for tables, writing prefix/fileName/tables-<hex
	 * digest>/001.csv, 002.csv and so on.
	 */
	private void storeTablesInManagedFolder(Content content, AuthCtx authCtx, String projectKey, File tmpFile, String fileName, String outputManagedFolderId, String outputManagedFolderPathPrefix) throws Exception {
		logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName, "Storing detected tables in managed folder"));
		ManagedFolder outputMf = DocExtractionUtils.getOutputManagedFolder(managedFolderDAO, transactionService, projectKey, outputManagedFolderId);
		String digest = Hex.encodeHexString(DocExtractionUtils.computeDigestFromFile(tmpFile).digest());
		String outputDocumentPath = PathUtils.concatLNT(outputManagedFolderPathPrefix, fileName);

		try (var handler = (ManagedFolderHandler) outputMf.buildHandler(authCtx)) {
			var tableIndex = new AtomicInteger(1);
			writeTablesFromStructuredContent(content, handler, outputDocumentPath, digest, tableIndex);
		}
	}

	/**
	 * Runs the kernel extraction with a timeout read from the app params, defaulting to 240
	 * minutes, then post-processes a successful tree in place in a fixed order: VLM annotation,
	 * image saving, table saving, section flattening.
	 */
	private ContentExtractor.ResponseOrError.Tree structuredExtractionWithDocExtractionKernelPool(
			AuthCtx authCtx,
			String projectKey,
			File tmpFile,
			InputStream fileStream,
			String fileName,
			ContentExtractor.Settings.Structured settings
	) throws Exception {
		int timeoutInMinutes = DKUApp.getParams().getIntParam("dku.docextraction.structured.timeoutInMinutes", 240);
		logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName, "Launching structured extraction with parameters:" +
				" imageHandlingMode=" + settings.imageHandlingMode +
				", imageValidation=" + settings.imageValidation +
				", maxSectionDepth=" + settings.maxSectionDepth +
				", pageDPI=" + settings.pageDPI +
				", maxMemoryPerDocMB=" + settings.maxMemoryPerDocMB +
				", timeoutInMinutes=" + timeoutInMinutes +
				", ocrSettings=" + buildOCRSettingsLog(settings.ocrSettings) +
				", saveImages=" + settings.shouldSaveImages() +
				", saveTables=" + settings.shouldSaveTables()));
		DocExtractionKernelPool.Response doclingExtractionResult = docExtractionKernelPool.structuredExtractWithDocling(authCtx, projectKey, settings, fileStream, fileName, timeoutInMinutes);
		if (doclingExtractionResult.ok) {
			// Annotation must run before images are saved, because saving replaces each inline ref
			// with a managed folder ref and the query builder only sends inline images.
			if (settings.imageHandlingMode == ContentExtractor.ImageHandlingMode.VLM_ANNOTATE) {
				performVLMAnnotationsOnInlinedImages(authCtx, doclingExtractionResult.resp, projectKey, fileName, settings);
			}
			if (StringUtils.isNotBlank(settings.outputManagedFolderId)) {
				if (settings.shouldSaveImages()) {
					storeImagesInManagedFolder(doclingExtractionResult.resp, authCtx, projectKey, tmpFile, fileName, settings.outputManagedFolderId, settings.outputManagedFolderPathPrefix);
				}
				if (settings.shouldSaveTables()) {
					storeTablesInManagedFolder(doclingExtractionResult.resp, authCtx, projectKey, tmpFile, fileName, settings.outputManagedFolderId, settings.outputManagedFolderPathPrefix);
				}
			}
			// For DOCX with a non-zero depth and the property left at its default of true, one
			// extra level is kept: a requested depth of 2 flattens at 3, while a depth of 0 is
			// never raised.
			if (settings.maxSectionDepth != 0 && FilenameUtils.getExtension(fileName).equalsIgnoreCase("docx")
				&& AbstractSQLConnection.CustomDatabaseProperty.toParams(settings.dkuProperties).getBoolParam(DOCX_HEADING_LEVEL_CORRECTION, true)) {
				logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName, "Applying DOCX heading level correction by increasing maxSectionDepth by 1, this can be disabled by setting the recipe property '" + DOCX_HEADING_LEVEL_CORRECTION + "' to false"));
				doclingExtractionResult.resp.flattenContentDeeperThanMaxSectionDepth(settings.maxSectionDepth + 1);
			} else {
				doclingExtractionResult.resp.flattenContentDeeperThanMaxSectionDepth(settings.maxSectionDepth);
			}

			return ContentExtractor.ResponseOrError.Tree.fromSuccess(doclingExtractionResult.resp);
		} else {
			// Kernel failures come back as an error response with the kernel's message, not as a
			// thrown exception.
			return ContentExtractor.ResponseOrError.Tree.fromError(new Exception("Failed to convert document using docling because of python exception: " + doclingExtractionResult.error));
		}
	}

	/**
	 * Raw counterpart of the kernel run: no VLM annotation and no table export, only optional
	 * image saving followed by a full flatten.
	 */
	private ContentExtractor.ResponseOrError.Tree rawExtractionWithDocExtractionKernelPool(
			AuthCtx authCtx,
			String projectKey,
			File tmpFile,
			InputStream fileStream,
			String fileName,
			ContentExtractor.Settings.TextFirst settings
	) throws Exception {
		// Has its own timeout property, separate from the structured one but with the same
		// 240-minute default.
		int timeoutInMinutes = DKUApp.getParams().getIntParam("dku.docextraction.raw.timeoutInMinutes", 240);
		logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName, "Launching raw extraction with parameters:" +
				" imageHandlingMode=" + settings.imageHandlingMode +
				", pageDPI=" + settings.pageDPI +
				", maxMemoryPerDocMB=" + settings.maxMemoryPerDocMB +
				", timeoutInMinutes=" + timeoutInMinutes +
				", ocrSettings=" + buildOCRSettingsLog(settings.ocrSettings) +
				", saveImages=" + settings.shouldSaveImages()));
		DocExtractionKernelPool.Response rawExtractionResult = docExtractionKernelPool.rawExtract(authCtx, projectKey, settings, fileStream, fileName, timeoutInMinutes);
		if (rawExtractionResult.ok) {
			if (StringUtils.isNotBlank(settings.outputManagedFolderId) && settings.shouldSaveImages()) {
				storeImagesInManagedFolder(rawExtractionResult.resp, authCtx, projectKey, tmpFile, fileName, settings.outputManagedFolderId, settings.outputManagedFolderPathPrefix);
			}
			// Depth 0 is passed here, while the structured path passes the configured depth.
			rawExtractionResult.resp.flattenContentDeeperThanMaxSectionDepth(0);
			return ContentExtractor.ResponseOrError.Tree.fromSuccess(rawExtractionResult.resp);
		} else {
			return ContentExtractor.ResponseOrError.Tree.fromError(new Exception("Failed to convert document using docling because of python exception: " + rawExtractionResult.error));
		}
	}

	/**
	 * Formats OCR settings for the launch log line; null settings print as "disabled".
	 */
	private static String buildOCRSettingsLog(ContentExtractor.OCRSettings settings) {
		if (settings == null) {
			return "disabled";
		}
		return "{" +
				"ocrEngine=" + settings.ocrEngine +
				", ocrLanguages=" + settings.ocrLanguages +
				"}";
	}

	/**
	 * Walks the tree depth-first and writes each saveable image, then repoints its ref at the
	 * written file. Skipped images, those with a non-inline ref or an unknown mime type, do not
	 * consume an index, so saved files are numbered without gaps.
	 */
	private void writeImageFromStructuredContent(
			Content content,
			ManagedFolderHandler managedFolderHandler,
			String managedFolderID,
			String originalFilePath,
			String fileDigest,
			AtomicInteger imageIdx
	) throws Exception {
		if (content == null) {
			return;
		}
		// Nodes are told apart by their type string, and only "image" nodes are cast to
		// Content.Image.
		if (content.getType().equals("image")) {
			Content.Image contentAsImage = (Content.Image) content;
			if (!(contentAsImage.imageRef instanceof InputRefs.SingleInlineImage)) {
				logger.warn(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Image content does not have an inline image ref, skipping image saving"));
				return;
			}
			// The extension comes from the Content.Image mime type field, not the inline ref's own
			// mime type; a null result skips the image.
			String extension = getExtensionFromMimeType(contentAsImage.mimeType);
			if (extension == null) {
				logger.warn(DocExtractionUtils.buildMessageLogForDocument(originalFilePath,"Cannot determine image extension from mime type " + contentAsImage.mimeType + ", skipping image saving"));
				return;
			}

			// The index is taken only after both checks pass, which keeps file numbering
			// contiguous.
			int index = imageIdx.getAndIncrement();
			String outputImagePath = PathUtils.concatLNT(originalFilePath, "images-" + fileDigest,
					"image_" + DocExtractionUtils.padPageNumber(index) + "." + extension);

			// Decoding runs before the try, so malformed base64 raises IllegalArgumentException
			// without the managed folder message.
			byte[] imageBytes = Base64.getDecoder().decode(((InputRefs.SingleInlineImage) contentAsImage.imageRef).content);

			try (
					InputStream in = new ByteArrayInputStream(imageBytes);
					OutputStream out = managedFolderHandler.getOutputStream(outputImagePath)
			) {
				logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Writing " + outputImagePath));
				ByteStreams.copy(in, out);
			} catch (Exception e) {
				throw new Exception(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Cannot write extracted image to managed folder"), e);
			}
			// The ref changes only after a successful write; from then on the node points at the
			// folder copy and no longer holds inline bytes.
			contentAsImage.imageRef = new InputRefs.SingleManagedFolderImageRef(managedFolderID, outputImagePath);
		} else {
			// Non-image nodes with no children end the recursion here.
			if (content.content != null) {
				for (Content child : content.content) {
					writeImageFromStructuredContent(child, managedFolderHandler, managedFolderID, originalFilePath, fileDigest, imageIdx);
				}
			}
		}
	}

	/**
	 * Depth-first walk that writes each table with data as a numbered CSV and records the written
	 * path in the table's tableId. Tables without headers or values are skipped and do not consume
	 * a number.
	 */
	private void writeTablesFromStructuredContent(
			Content content,
			ManagedFolderHandler managedFolderHandler,
			String originalFilePath,
			String fileDigest,
			AtomicInteger tableIdx
	) throws Exception {
		if (content == null) {
			return;
		}
		if (content.getType().equals("table")) {
			Content.Table table = (Content.Table) content;
			if (!hasExportableData(table)) {
				logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Skipping table export: no structured table content"));
				return;
			}
			int index = tableIdx.getAndIncrement();
			// Numbers are zero-padded to three digits, so table 7 becomes "007.csv", while table
			// 1000 simply becomes "1000.csv".
			String outputTablePath = PathUtils.concatLNT(originalFilePath, "tables-" + fileDigest,
					String.format("%03d.csv", index));
			try (
					OutputStream out = managedFolderHandler.getOutputStream(outputTablePath);
					Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)
			) {
				writeTableAsCsv(table, writer);
			} catch (Exception e) {
				throw new Exception(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Cannot write extracted table to managed folder"), e);
			}
			// tableId is set only after the writer closed without error; a failed write throws
			// first and leaves the table unchanged.
			table.tableId = outputTablePath;
			logger.info(DocExtractionUtils.buildMessageLogForDocument(originalFilePath, "Writing " + outputTablePath));
		} else if (content.content != null) {
			for (Content child : content.content) {
				writeTablesFromStructuredContent(child, managedFolderHandler, originalFilePath, fileDigest, tableIdx);
			}
		}
	}

	/**
	 * A table counts as exportable if it has a non-empty header list or a non-empty values list.
	 * Values of [[]] therefore pass, and the export holds a single empty line.
	 */
	private static boolean hasExportableData(Content.Table table) {
		return table != null
				&& table.tableContent != null
				&& (
				(table.tableContent.headers != null && !table.tableContent.headers.isEmpty())
						|| (table.tableContent.values != null && !table.tableContent.values.isEmpty())
		);
	}

	/**
	 * Writes the header row only when headers exist, then every value row in order, each through
	 * writeCsvRow.
	 */
	private static void writeTableAsCsv(Content.Table table, Writer writer) throws IOException {
		if (table.tableContent.headers != null && !table.tableContent.headers.isEmpty()) {
			writeCsvRow(table.tableContent.headers, writer);
		}
		if (table.tableContent.values != null) {
			for (List<String> row : table.tableContent.values) {
				writeCsvRow(row, writer);
			}
		}
	}

	/**
	 * Values are separated by commas and escaped by CSVOutputFormatter with a double-quote quote
	 * character. A null or empty row still ends with "\n", so the CSV keeps one line per source
	 * row.
	 */
	private static void writeCsvRow(List<String> row, Writer writer) throws IOException {
		if (row != null && !row.isEmpty()) {
			boolean first = true;
			for (String value : row) {
				if (!first) {
					writer.append(',');
				}
				CSVOutputFormatter.appendExcelStyle(writer, value, ',', '"');
				first = false;
			}
		}
		writer.append('\n');
	}

	/**
	 * Maps a mime type to a file extension after lower-casing, so "IMAGE/PNG" gives "png" and
	 * "image/jpeg" gives "jpeg". Blank or unlisted types such as "image/tiff" give null, which
	 * makes the caller skip the image.
	 */
	private static String getExtensionFromMimeType(String mimeType) {
		if (StringUtils.isBlank(mimeType)) {
			return null;
		}
		Map<String, String> mimeToExt = new HashMap<>();
		mimeToExt.put("image/png", "png");
		mimeToExt.put("image/jpeg", "jpeg");
		mimeToExt.put("image/jpg", "jpg");
		mimeToExt.put("image/gif", "gif");
		mimeToExt.put("image/webp", "webp");
		mimeToExt.put("image/bmp", "bmp");
		return mimeToExt.get(mimeType.toLowerCase());
	}

	/**
	 * Gives each image node, in depth-first order, the next annotation from the queue. Queue.poll
	 * returns null once the queue is empty, and every image's description is overwritten even with
	 * null.
	 */
	private void enrichStructuredContentWithVLMAnnotations(
			Content content,
			Queue<String> annotations
	) throws Exception {
		if (content == null) {
			return;
		}
		if (content.getType().equals("image")) {
			Content.Image contentAsImage = (Content.Image) content;
			contentAsImage.description = annotations.poll();
		} else {
			if (content.content != null) {
				for (Content child : content.content) {
					enrichStructuredContentWithVLMAnnotations(child, annotations);
				}
			}
		}
	}

	/**
	 * Per-class counts of images skipped by classification. Map.copyOf both freezes the map and
	 * rejects null keys or values. combine adds counts per key, so {logo:2} combined with {logo:1,
	 * icon:1} gives {logo:3, icon:1}.
	 */
	public record FilteredImages(Map<String, Integer> countsByClass) {
		public FilteredImages {
			countsByClass = Map.copyOf(countsByClass);  // Defensive copy and immutable
		}

		public static final FilteredImages EMPTY = new FilteredImages(Map.of());

		public FilteredImages combine(FilteredImages other) {
			Map<String, Integer> combinedMap = new HashMap<>(this.countsByClass.size() + other.countsByClass.size());
			combinedMap.putAll(this.countsByClass);
			other.countsByClass().forEach((key, value) -> combinedMap.merge(key, value, Integer::sum));
			return new FilteredImages(combinedMap);
		}

		/**
		 * A null or blank class yields the shared empty instance instead of a map with a blank
		 * key.
		 */
		public static FilteredImages forClass(String imageClass) {
			if (imageClass == null || imageClass.isBlank()) {
				return EMPTY;
			} else {
				return new FilteredImages(Map.of(imageClass, 1));
			}
		}
	}

	/**
	 * Carries one query slot per image node, null for images that will not be sent, along with the
	 * filtered counts. combine appends the other side's slots after this one's, which preserves
	 * depth-first order.
	 */
	public record ImageTraversalResult(List<LLMClient.SingleCompletionQuery> queries, FilteredImages filteredImages) {
		public static final ImageTraversalResult EMPTY = new ImageTraversalResult(List.of(), FilteredImages.EMPTY);

		public ImageTraversalResult combine(ImageTraversalResult other) {
			List<LLMClient.SingleCompletionQuery> combinedList = new ArrayList<>(this.queries.size() + other.queries.size());
			combinedList.addAll(this.queries);
			combinedList.addAll(other.queries);
			FilteredImages combinedImages = this.filteredImages.combine(other.filteredImages);
			return new ImageTraversalResult(combinedList, combinedImages);
		}
	}

	/**
	 * Builds one query slot for every image node in depth-first order: a query when the image can
	 * be sent, null otherwise. This one-slot-per-image rule is what lets annotations be matched
	 * back to images by position. As a side effect, some inline images are converted to PNG in
	 * place.
	 */
	@VisibleForTesting
	protected ImageTraversalResult buildVLMAnnotationOnImageQueries(
			Content content,
			ContentExtractor.VLMAnnotationSettings settings,
			String fileName,
			boolean filterOutUselessImages,
			List<String> imageClassToFilter,
			double thresholdForClassification
	) {
		if (content == null) {
			return ImageTraversalResult.EMPTY;
		}
		if (content.getType().equals("image")) {
			Content.Image contentAsImage = (Content.Image) content;
			ImageTraversalResult selfCount = ImageTraversalResult.EMPTY;
			// All conditions must hold to skip an image: filtering enabled, a non-blank class,
			// confidence at or above the threshold, and the class in the list. A "stamp" at 0.9
			// with threshold 0.8 is skipped; a "chart" at 0.99 is not.
			if (filterOutUselessImages
					&& contentAsImage.classificationData != null
					&& StringUtils.isNotBlank(contentAsImage.classificationData.className)
					&& contentAsImage.classificationData.confidence >= thresholdForClassification
					&& imageClassToFilter.contains(contentAsImage.classificationData.className)) {
				logger.debug(DocExtractionUtils.buildMessageLogForDocument(fileName, "Skipping VLM annotation for image classified as "
						+ contentAsImage.classificationData.className + " with confidence " + contentAsImage.classificationData.confidence));
				// The null slot keeps the positions aligned while the class count records why the
				// image was skipped.
				selfCount = new ImageTraversalResult(Collections.singletonList(null), FilteredImages.forClass(contentAsImage.classificationData.className));
				return selfCount;
			}

			// Only inline images carry bytes that can go into a query; any other ref type gets a
			// null slot.
			if (contentAsImage.imageRef instanceof InputRefs.SingleInlineImage singleInlineImage) {
				String mimeType = singleInlineImage.mimeType;
				String inline = singleInlineImage.content;
				if (StringUtils.isBlank(mimeType)) {
					logger.warn("Image content does not have a mime type, skipping VLM annotation");
					return new ImageTraversalResult(Collections.singletonList(null), selfCount.filteredImages);
				}
				// Only image/png and image/jpg pass through as they are; every other type,
				// image/jpeg included, is converted, and a conversion failure gives a null slot
				// instead of aborting.
				if (!mimeType.equals("image/png") && !mimeType.equals("image/jpg")) {
					// There may be some issues with the VLM when the image is not in a common format
					// So we convert the image to PNG before sending it to the VLM
					try {
						convertImageToPng(mimeType, inline, contentAsImage, fileName);
					} catch (Exception e) {
						logger.error(DocExtractionUtils.buildMessageLogForDocument(fileName, "Cannot convert image from mime type " + contentAsImage.mimeType + " to PNG, skipping image for VLM annotation"), e);
						return new ImageTraversalResult(Collections.singletonList(null), selfCount.filteredImages);
					}
				}

				List<LLMClient.ChatMessagePart> parts = new ArrayList<>();
				List<LLMClient.ChatMessage> messages = new ArrayList<>();

				// The message order is the system prompt, then, when a caption exists, a system
				// lead-in followed by the caption as a user message, then a user message holding
				// the image.
				messages.add(new LLMClient.ChatMessage("system", Collections.singletonList(new LLMClient.ChatMessagePart().withText(settings.llmPrompt))));
				if (StringUtils.isNotBlank(contentAsImage.caption)) {
					messages.add(new LLMClient.ChatMessage("system", Collections.singletonList(new LLMClient.ChatMessagePart().withText("To help you understand the image, here is the caption of the image: "))));
					messages.add(new LLMClient.ChatMessage("user", Collections.singletonList(new LLMClient.ChatMessagePart().withText(contentAsImage.caption))));
				}
				// Uses the Content.Image mime type, which convertImageToPng sets to image/png
				// after a conversion, together with the possibly re-encoded inline content.
				parts.add(new LLMClient.ChatMessagePart().withInlineImage(singleInlineImage.content, contentAsImage.mimeType));
				messages.add(new LLMClient.ChatMessage("user", parts));

				LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
				query.messages = messages;

				return new ImageTraversalResult(Collections.singletonList(query), selfCount.filteredImages);
			} else {
				logger.warn(DocExtractionUtils.buildMessageLogForDocument(fileName, "Image content does not have an inline image ref, skipping VLM annotation"));
				return new ImageTraversalResult(Collections.singletonList(null), selfCount.filteredImages);
			}
		} else {
			// A non-image node without children adds no slots.
			if (content.content == null) {
				return ImageTraversalResult.EMPTY;
			}

			ImageTraversalResult aggregatedResult = ImageTraversalResult.EMPTY;
			for (Content child : content.content) {
				aggregatedResult = aggregatedResult.combine(buildVLMAnnotationOnImageQueries(child, settings, fileName, filterOutUselessImages, imageClassToFilter, thresholdForClassification));
			}

			return aggregatedResult;
		}
	}

	/**
	 * Re-encodes an inline image as PNG in place. Any text up to the first comma is dropped as a
	 * data URI header, the remaining base64 is decoded and read with ImageIO, and the PNG bytes
	 * replace the inline content without a header, with the mime type set to image/png.
	 */
	private static void convertImageToPng(String mimeType, String inline, Content.Image contentAsImage, String fileName) throws Exception {
		logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName, "The image mime type " + mimeType
				+ " is likely not supported by VLM for annotation, will attempt conversion to png for VLM compatibility."));
		// remove data URI if present
		String cleanBase64 = inline;
		if (inline.contains(",")) {
			cleanBase64 = inline.substring(inline.indexOf(",") + 1);
		}

		// Decode the Base64 string to a byte array
		byte[] imageBytes = Base64.getDecoder().decode(cleanBase64);

		try (InputStream in = new ByteArrayInputStream(imageBytes)) {
			BufferedImage image = ImageIO.read(in);
			// ImageIO.read returns null when no installed reader recognises the bytes, which is
			// turned into an exception so the caller gives the image a null slot.
			if (image == null) {
				logger.error(DocExtractionUtils.buildMessageLogForDocument(fileName, "Cannot read image for conversion, skipping image for VLM annotation"));
				throw new Exception("Cannot read image for conversion, skipping image for VLM annotation");
			}

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			ImageIO.write(image, "png", outputStream);

			logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName, "Done converting image to PNG"));
			((InputRefs.SingleInlineImage) contentAsImage.imageRef).content = Base64.getEncoder().encodeToString(outputStream.toByteArray());
			contentAsImage.mimeType = "image/png";
		}
	}

	/**
	 * Builds the per-image queries, logs what classification filtered out, and sends the non-null
	 * queries to the model in one batch. It then returns a queue with one entry per image slot,
	 * null where nothing was sent, so positions match the tree walk.
	 */
	private Queue<String> runVLMQueriesForAnnotationsOnImages(AuthCtx authCtx, String projectKey, Content content, String fileName,
			ContentExtractor.VLMAnnotationSettings settings, boolean filterOutUselessImages,
			List<String> imageClassToFilter, double thresholdForClassification) throws Exception {
		LLMStructuredRef llmStructuredRef = LLMStructuredRef.decodeId(settings.llmId);
		GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmStructuredRef);
		GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, null);

		// Returns both the query slots and the filtered counts in one pass over the tree.
		ImageTraversalResult imageTraversalResult = buildVLMAnnotationOnImageQueries(content, settings, fileName, filterOutUselessImages, imageClassToFilter, thresholdForClassification);

		if (imageTraversalResult.filteredImages.countsByClass.isEmpty()) {
			logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName, "No images were filtered out during classification step"));
		} else {
			String detailedCounts = imageTraversalResult.filteredImages.countsByClass.entrySet().stream()
					.map(entry -> entry.getKey() + ": " + entry.getValue())
					.collect(Collectors.joining(", "));
			logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName, "Images were filtered out during classification step: " + detailedCounts + "."));
		}

		List<LLMClient.SingleCompletionQuery> queries = imageTraversalResult.queries;

		List<LLMClient.SingleCompletionQuery> queriesWithoutNulls = queries.stream().filter(Objects::nonNull).toList();
		if (queriesWithoutNulls.isEmpty()) {
			logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName, "No images found for VLM annotation, skipping VLM annotation step"));
			// With nothing to send, an empty queue is returned, so the enrich walk then sets every
			// image description to null.
			return new LinkedList<>();
		}

		logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName, "About to send "+queriesWithoutNulls.size()+ " queries to VLM for description"));
		final Queue<String> annotations = new LinkedList<>();
		// The second argument is the number of images per query, which is one here and plays the
		// same role as the window size passed in runVLMextractor.
		final LLMClient.CompletionSettings completionSettings = ContentExtractor.VLMCompletionSettings.buildCompletionSettings(settings.completionSettings, 1);
		logger.info(DocExtractionUtils.buildMessageLogForDocument(fileName, "Using effective VLM annotation completion settings: " + JSON.log(completionSettings)));
		// The query count is passed to the client factory along with the model ref and guardrail
		// settings; the client is closed when the block ends.
		try (LLMMeshClient llmClient = LLMMeshClientFactory.get(authCtx, projectKey, llmStructuredRef, guardrailsPipelineSettings, null, queriesWithoutNulls.size())) {
			EnrichedLLMStructuredRef enrichedRef = llmClient.getEnrichedRef();
			List<LLMClient.SimpleCompletionResponseOrError> responses = llmClient.completeQueries(queriesWithoutNulls, completionSettings);

			// Usage and compute resource usage are recorded before any response is checked, so
			// they are reported even when a later response fails. The allocation tags come from
			// the first query.
			backendJobActivityLLMUsageCollector.addToCurrentRegisteredActivityIfAny(llmClient.getTotalUsage());
			ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
			if (cru != null) {
				assert !queriesWithoutNulls.isEmpty();
				LLMAllocationTagsUtils.addAllocationTagsToCRU(queriesWithoutNulls.get(0), cru);
				cruReportingService.reportComplete(cru);
			}

			// Responses are paired with queries by index for the audit, interaction log and
			// metrics calls, which run for every pair before error checking.
			for (int recordIdx = 0; recordIdx < responses.size(); recordIdx++) {
				LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedRef, llmClient.getConnection(), queriesWithoutNulls.get(recordIdx), responses.get(recordIdx));
				LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey, enrichedRef, queriesWithoutNulls.get(recordIdx), responses.get(recordIdx));
				AgentOperationalMetricsHelper.emitFromBackendIfNeeded(projectKey, enrichedRef, responses.get(recordIdx));
			}

			for (int responseIdx = 0; responseIdx < responses.size(); responseIdx++) {
				LLMClient.SimpleCompletionResponseOrError response = responses.get(responseIdx);
				// The first failed response aborts the whole annotation with an IOException, so no
				// partial annotations reach the tree.
				if (!response.ok) {
					throw new IOException("Got error from LLM while processing request: " + response.errorMessage);
				}
				// Truncated output is kept as the annotation, and only a warning naming the
				// query's position is logged.
				if (response.finishReason == LLMClient.FinishReason.LENGTH) {
					logger.warn(DocExtractionUtils.buildMessageLogForDocument(fileName, "VLM annotation output was truncated after reaching the max output tokens limit (configurable in completion query settings) for llmId=" + settings.llmId + ", image query=" + (responseIdx + 1) + "/" + responses.size()));
				}
				annotations.offer(response.text);
			}

			// Queries may contain nulls, we need to replace them with null annotations
			Queue<String> annotationsWithNulls = new LinkedList<>();
			// Rebuilds the positions: slots [q1, null, q2] with answers [a1, a2] become [a1, null,
			// a2], keeping the queue aligned with the image nodes.
			for (LLMClient.SingleCompletionQuery query : queries) {
				if (query == null) {
					annotationsWithNulls.add(null);
				} else {
					annotationsWithNulls.add(annotations.poll());
				}
			}
			return annotationsWithNulls;
		}
	}

	/**
	 * Buffers the whole stream in memory, guesses its charset, decodes it with any BOM removed,
	 * and joins lines with "\n". Because BufferedReader splits on \r, \n or \r\n, "a\r\nb\r\n"
	 * becomes "a\nb": line endings are normalised and a trailing newline is dropped.
	 */
	private String detectEncodingAndBuildStringFromInputStream(InputStream stream) throws IOException {
		UniversalDetector detector = new UniversalDetector();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int bytesRead;

		while ((bytesRead = stream.read(buffer)) != -1) {
			baos.write(buffer, 0, bytesRead);
			// Reading continues after the detector has decided, so the buffer always holds the
			// full content even though detection stopped early.
			if (!detector.isDone()) {
				detector.handleData(buffer, 0, bytesRead);
			}
		}
		detector.dataEnd();

		// A missing result, or any of the three listed charsets, falls back to UTF-8.
		String detectedCharset = detector.getDetectedCharset();
		if (detectedCharset == null ||
				Constants.CHARSET_HZ_GB_2312.equals(detectedCharset) ||
				Constants.CHARSET_X_ISO_10646_UCS_4_3412.equals(detectedCharset) ||
				Constants.CHARSET_X_ISO_10646_UCS_4_2143.equals(detectedCharset)) {
			logger.warn("Unable to detect charset of input file, falling back to UTF-8");
			detectedCharset = Constants.CHARSET_UTF_8;
		}

		// Decoding reads the in-memory copy, since the original stream has already been fully
		// consumed by the loop above.
		try (InputStream copy = buildBOMAwareInputStream(new ByteArrayInputStream(baos.toByteArray()), detectedCharset);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(copy, detectedCharset))) {
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				if (!builder.isEmpty()) {
					builder.append("\n");
				}
				builder.append(line);
			}
			return builder.toString();
		}
	}

	/** If the detected charset is a Unicode variant, wrap raw bytes with
	 *  BOMInputStream to strip any BOM, leaving just the text content. */
	private static InputStream buildBOMAwareInputStream(InputStream rawCopy, String detectedCharset) throws IOException {
		// With no byte order marks given, BOMInputStream looks for the UTF-8 mark only, and
		// setInclude(false) drops it from the stream.
		if (com.daltetra.dip.utils.StringUtils.isUtf8(detectedCharset)) {
			return BOMInputStream.builder()
					.setInputStream(rawCopy)
					.setInclude(false)
					.get();
		} else if (com.daltetra.dip.utils.StringUtils.isUtf16(detectedCharset)) {
			// Both UTF-16 byte orders are checked; the mark is removed, and the reader still
			// decodes with the detected charset. Any other charset returns the raw copy unchanged.
			return BOMInputStream.builder()
					.setInputStream(rawCopy)
					.setInclude(false)
					.setByteOrderMarks(ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE)
					.get();
		}
		return rawCopy;
	}

	/**
	 * Builds one query and one chunk per image window, checks that the model accepts images, sends
	 * all queries as one batch and reports usage and logs. It then copies each response text into
	 * the chunk at the same index, failing the whole call on the first error response.
	 */
	public List<VlmExtractionChunk> runVLMextractor(
			AuthCtx authCtx,
			String projectKey,
			ContentExtractor.Request.VLM request
	) throws Exception {
		Pair<List<LLMClient.SingleCompletionQuery>, List<VlmExtractionChunk>> singleCompletionQueriesToVlmChunks = validateSettingsAndBuildCompletionQueries(authCtx, projectKey, request);
		List<LLMClient.SingleCompletionQuery> singleCompletionQueries = singleCompletionQueriesToVlmChunks.first;
		List<VlmExtractionChunk> chunks = singleCompletionQueriesToVlmChunks.second;
		LLMStructuredRef llmStructuredRef = LLMStructuredRef.decodeId(request.settings.llmId);
		GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmStructuredRef);
		GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, null);

		// The requested window size tells the completion settings how many images each query
		// carries.
		LLMClient.CompletionSettings completionSettings = ContentExtractor.VLMCompletionSettings.buildCompletionSettings(request.settings.completionSettings, getRequestedVLMWindowSize(request));
		logger.info("Using effective VLM extraction completion settings: " + JSON.log(completionSettings));
		try (LLMMeshClient llmClient = LLMMeshClientFactory.get(authCtx, projectKey, llmStructuredRef, guardrailsPipelineSettings, null, singleCompletionQueries.size())) {
			EnrichedLLMStructuredRef enrichedRef = llmClient.getEnrichedRef();
			// The image-support check happens after the client is built but before any query is
			// sent.
			ErrorContext.check(enrichedRef.supportsImageInputs, "Provided model: " + request.settings.llmId + " does not support image inputs");
			List<LLMClient.SimpleCompletionResponseOrError> responses = llmClient.completeQueries(singleCompletionQueries, completionSettings);

			backendJobActivityLLMUsageCollector.addToCurrentRegisteredActivityIfAny(llmClient.getTotalUsage());
			ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
			if (cru != null) {
				// The allocation tags are taken from the first query, and the resource usage is
				// reported either way.
				if (!singleCompletionQueries.isEmpty()) {
					LLMAllocationTagsUtils.addAllocationTagsToCRU(singleCompletionQueries.get(0), cru);
				}
				cruReportingService.reportComplete(cru);
			}

			for (int recordIdx = 0; recordIdx < responses.size(); recordIdx++) {
				LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedRef, llmClient.getConnection(), singleCompletionQueries.get(recordIdx), responses.get(recordIdx));
				LLMInteractionLoggingHelper.emitLLMInteractionLogFromBackendIfNeeded(authCtx, llmInteractionLoggingService, projectKey, enrichedRef, singleCompletionQueries.get(recordIdx), responses.get(recordIdx));
				AgentOperationalMetricsHelper.emitFromBackendIfNeeded(projectKey, enrichedRef, responses.get(recordIdx));
			}

			assert chunks.size() == responses.size();
			int i = 0;
			// Chunks and responses share an index, since each chunk was built together with its
			// query.
			for (LLMClient.SimpleCompletionResponseOrError response : responses) {
				if (!response.ok) {
					throw new IOException("Got error from LLM while processing request: " + response.errorMessage);
				}
				if (response.finishReason == LLMClient.FinishReason.LENGTH) {
					logger.warn("VLM extraction output was truncated after reaching the max output tokens limit (configurable in completion query settings) for llmId=" + request.settings.llmId + ", pageRange=" + chunks.get(i).pageRange);
				}
				chunks.get(i).promptOutput = response.text;
				i++;
			}

			return chunks;
		}
	}

	/**
	 * Returns the window size actually used. With 10 images, a window of 4 gives 4, a window of 12
	 * gives 10, and -1 gives 10; values below 1 other than -1 are raised to 1.
	 */
	private int getRequestedVLMWindowSize(ContentExtractor.Request.VLM request) {
		int imageCount = request.inputs.imagesRef.getImageCount();
		if (request.settings.windowSize != -1 && request.settings.windowSize < imageCount) {
			return Math.max(1, request.settings.windowSize);
		}
		return imageCount;
	}

	/**
	 * Returns a lazy getter that loads the images with indices from i up to but not including end
	 * on each call. For managed folder refs every call resolves the folder and reads that slice;
	 * for inline refs it returns a subList view of the inline list.
	 */
	protected ExceptionUtils.ThrowingBiFunction<Integer, Integer, List<InputRefs.SingleInlineImage>, Exception> generateInlineImageGetterFromImagesRef(
			AuthCtx authCtx,
			String projectKey,
			InputRefs.ImagesRef imagesRef
	) {
		return new ExceptionUtils.ThrowingBiFunction<Integer, Integer, List<InputRefs.SingleInlineImage>, Exception>() {
			@Override
			public List<InputRefs.SingleInlineImage> apply(Integer i, Integer end) throws Exception {
				if (imagesRef instanceof InputRefs.ManagedFolderImagesRef managedFolderImagesRef) {
					var currentImagePaths = managedFolderImagesRef.imagesPaths.subList(i, end);
					return getInlineImages(authCtx, projectKey, managedFolderImagesRef.managedFolderRef, currentImagePaths);
				} else if (imagesRef instanceof InputRefs.InlineImagesRef inlineImagesRef) {
					return inlineImagesRef.inlineImages.subList(i, end);
				} else {
					throw new IllegalArgumentException("Cannot extract images from ImagesRef");
				}
			}
		};
	}

	/**
	 * Loads every image up front using parallel reads, then serves each window as a subList view
	 * of that preloaded list. A load failure is rethrown as RuntimeException when the getter is
	 * built, not when it is called.
	 */
	protected ExceptionUtils.ThrowingBiFunction<Integer, Integer, List<InputRefs.SingleInlineImage>, Exception> generateInlineImageGetterFromManagedFolderImagesRef(
			AuthCtx authCtx,
			String projectKey,
			String folderId,
			List<String> imagePaths
	) {
		final List<InputRefs.SingleInlineImage> inlineImages;
		try {
			inlineImages = getInlineImagesMultiThreaded(authCtx, projectKey, folderId, imagePaths);
		} catch (Exception e) {
			throw new RuntimeException("Failed to preload inline images from managed folder", e);
		}
		return inlineImages::subList;
	}

	/**
	 * Validates the window settings, then walks the images in steps of window size minus overlap.
	 * With 10 images, window 4 and overlap 1 the step is 3, giving slices [0,4), [3,7) and [6,10),
	 * which become chunks 1–4, 4–7 and 7–10. A window of -1 gives one slice over all images.
	 */
	@VisibleForTesting
	protected Pair<List<LLMClient.SingleCompletionQuery>, List<VlmExtractionChunk>> validateSettingsAndBuildCompletionQueries(
			AuthCtx authCtx,
			String projectKey,
			ContentExtractor.Request.VLM request
	) throws Exception {
		Integer imageCount = request.inputs.imagesRef.getImageCount();
		// The count must be positive, which also ensures at least one query is built.
		ErrorContext.check(imageCount > 0, "At least one image is required for vlm extraction");
		ErrorContext.check(request.settings.windowSize != 0, "Window size cannot be equal to 0");
		ErrorContext.check(request.settings.windowSize >= -1, "Window size cannot be lower than -1");
		int windowSize, windowOverlap;

		// If window size == -1, force it to image count and disable windowing
		// Otherwise, force it to image count if window size >= image count and disable windowing
		if (request.settings.windowSize == -1) {
			windowSize = imageCount;
			windowOverlap = 0;
		} else {
			// Overlap must be below the window size whenever windowing is requested, even if the
			// window later turns out to cover all images and the overlap is dropped.
			ErrorContext.check(request.settings.windowSize > request.settings.windowOverlap, "Window overlap cannot be greater or equal to window size");
			if (request.settings.windowSize >= imageCount) {
				windowSize = imageCount;
				windowOverlap = 0;
			} else {
				// A negative overlap is only rejected when real windowing applies; otherwise it is
				// ignored.
				ErrorContext.check(request.settings.windowOverlap >= 0, "Window overlap cannot be strictly lower than 0");
				windowSize = request.settings.windowSize;
				windowOverlap = request.settings.windowOverlap;
			}
		}

		List<LLMClient.SingleCompletionQuery> completionQueries = new ArrayList<>();
		List<VlmExtractionChunk> vlmChunks = new ArrayList<>();

		final ExceptionUtils.ThrowingBiFunction<Integer, Integer, List<InputRefs.SingleInlineImage>, Exception> inlineImageRefFromIndex;
		// When the feature flag is on and the images live in a managed folder, they are all
		// preloaded in parallel; otherwise each window is fetched on demand.
		if (FeatureFlags.isEnabled("docextraction.multithreadedImageLoad") && request.inputs.imagesRef instanceof InputRefs.ManagedFolderImagesRef managedFolderImagesRef) {
			inlineImageRefFromIndex = generateInlineImageGetterFromManagedFolderImagesRef(
					authCtx,
					projectKey,
					managedFolderImagesRef.managedFolderRef,
					managedFolderImagesRef.imagesPaths
			);
		} else {
			inlineImageRefFromIndex = generateInlineImageGetterFromImagesRef(authCtx, projectKey, request.inputs.imagesRef);
		}
		// The step is always positive: in the windowing branch the window exceeds an overlap of at
		// least 0, and otherwise the overlap is 0 with a window equal to the count.
		for (int i = 0; i < imageCount; i += (windowSize - windowOverlap)) {
			int end = Math.min(i + windowSize, imageCount);

			List<String> storedImagePaths = null;
			if (request.inputs.imagesRef instanceof InputRefs.ManagedFolderImagesRef managedFolderImagesRef) {
				storedImagePaths = managedFolderImagesRef.imagesPaths.subList(i, end);
			}

			// The chunk gets the requested window size as given, which may be -1, a 1-based start
			// and the exclusive end, which equals the 1-based last page.
			vlmChunks.add(VlmExtractionChunk.build(request.settings.windowSize, i + 1, end, storedImagePaths));
			completionQueries.add(
				buildVLMSingleCompletionQueryFromInlineImages(
					inlineImageRefFromIndex.apply(i, end),
					request.settings.llmPrompt,
					null
				)
			);

			// Stopping once a window reaches the end avoids a redundant last window: with 10
			// images, window 4 and overlap 1, the loop would otherwise go on to i = 9 and emit
			// [9,10), which [6,10) already covers.
			if (end == imageCount) {
				break;
			}
		}

		return new Pair<>(completionQueries, vlmChunks);
	}

	/**
	 * The system prompt comes first, then the user text when one is given, then a single user
	 * message holding every image in window order.
	 */
	LLMClient.SingleCompletionQuery buildVLMSingleCompletionQueryFromInlineImages(
			List<InputRefs.SingleInlineImage> inlineImages,
			String systemPrompt,
			String userPrompt
	) {
		List<LLMClient.ChatMessagePart> parts = new ArrayList<>();
		List<LLMClient.ChatMessage> messages = new ArrayList<>();

		for (InputRefs.SingleInlineImage image : inlineImages) {
			parts.add(new LLMClient.ChatMessagePart().withInlineImage(image.content, image.mimeType));
		}

		messages.add(new LLMClient.ChatMessage("system", Collections.singletonList(new LLMClient.ChatMessagePart().withText(systemPrompt))));
		if (userPrompt != null) {
			messages.add(new LLMClient.ChatMessage("user", Collections.singletonList(new LLMClient.ChatMessagePart().withText(userPrompt))));
		}
		messages.add(new LLMClient.ChatMessage("user", parts));

		LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
		query.messages = messages;

		return query;
	}

	/**
	 * Reads the images one after another in path order and base64-encodes each. The mime type is
	 * looked up from the file extension, and an unknown extension gives a null mime type.
	 */
	protected List<InputRefs.SingleInlineImage> getInlineImages(
			AuthCtx authCtx,
			String projectKey,
			String folderId,
			List<String> imagePaths
	) throws Exception {
		List<InputRefs.SingleInlineImage> res = new ArrayList<>();

		ManagedFolder mf;
		// The read transaction is closed before any image bytes are read.
		try (Transaction t = transactionService.beginRead()) {
			AnyLoc managedFolderLoc = AnyLoc.resolveSmart(projectKey, folderId);
			mf = managedFoldersService.getMandatoryUnsafe(managedFolderLoc);
		}

		try (var handler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
			for (String imagePath : imagePaths) {
				Callable<InputStream> previewImage = () -> handler.getInputStream(imagePath).rawStream();
				try (InputStream img = previewImage.call()) {
					byte[] sourceBytes = IOUtils.toByteArray(img);
					final MimeTypeUtils.MimeType fullMimeType = MimeTypeUtils.fromExtension(FilenameUtils.getExtension(imagePath));
					String mimeType = Optional.ofNullable(fullMimeType).map(o -> o.mimeType).orElse(null);
					res.add(new InputRefs.SingleInlineImage(Base64.getEncoder().encodeToString(sourceBytes), mimeType));
				}
			}
		}

		return res;
	}

	/**
	 * Parallel version of getInlineImages that keeps the input order by writing each result into
	 * an array slot matching its path index. Each task writes only its own slot, so the tasks
	 * share no other state.
	 */
	protected List<InputRefs.SingleInlineImage> getInlineImagesMultiThreaded(
			AuthCtx authCtx,
			String projectKey,
			String folderId,
			List<String> imagePaths
	) throws Exception {
		ManagedFolder mf;
		try (Transaction t = transactionService.beginRead()) {
			AnyLoc managedFolderLoc = AnyLoc.resolveSmart(projectKey, folderId);
			mf = managedFoldersService.getMandatoryUnsafe(managedFolderLoc);
		}

		try (var handler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
			// One thread per image, capped by the configured maximum and never below one: 3 paths
			// with a cap of 8 give 3 threads, and an empty list still gives 1.
			int poolSize = Math.min(Math.max(1, imagePaths.size()), INLINE_IMAGE_LOAD_MAX_PARALLELISM);
			var images = new InputRefs.SingleInlineImage[imagePaths.size()];
			try (var executor = new DKUExecutors.DKUExecutor(
					poolSize,
					"managedFolderInlineImageLoad",
					"managed-folder-inline-image-load-%d",
					60_000
				)) {
				for (int imageIndex = 0; imageIndex < imagePaths.size(); imageIndex++) {
					final int currentImageIndex = imageIndex;
					executor.submit(() -> {
						String imagePath = imagePaths.get(currentImageIndex);
						try (InputStream img = handler.getInputStream(imagePath).rawStream()) {
							byte[] sourceBytes = IOUtils.toByteArray(img);
							final MimeTypeUtils.MimeType fullMimeType = MimeTypeUtils.fromExtension(FilenameUtils.getExtension(imagePath));
							String mimeType = Optional.ofNullable(fullMimeType).map(o -> o.mimeType).orElse(null);
							images[currentImageIndex] = new InputRefs.SingleInlineImage(
									Base64.getEncoder().encodeToString(sourceBytes),
									mimeType
							);
						} catch (IOException e) {
							// The IOException is wrapped in UncheckedIOException so that the
							// handler below can tell it apart and rethrow the original
							// IOException.
							throw new UncheckedIOException(e);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					});
				}
				// submit them all and waitFutures
				try {
					executor.waitFutures();
					// The array is copied into a mutable list, matching the mutable list that the
					// sequential loader returns.
					return new ArrayList<>(List.of(images));
				} catch (RuntimeException e) {
					// Unwrap ExecutionException if it has a cause
					Throwable cause = e.getCause();
					// Failures reported by waitFutures may be nested inside an ExecutionException,
					// which is unwrapped first.
					if (cause instanceof ExecutionException && cause.getCause() != null) {
						cause = cause.getCause();
					}
					// re-throw first unwrapped CheckedException if one exists
					if (cause instanceof UncheckedIOException uncheckedIOException) {
						throw uncheckedIOException.getCause();
					} else if (cause instanceof Exception exception) {
						throw exception;
					} else {
						// otherwise re-throw
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Static so the static helpers, such as the PNG converter, log to the same "dku.docextraction"
	 * logger as instance methods.
	 */
	public static final DKULogger logger = DKULogger.getLogger("dku.docextraction");
}
