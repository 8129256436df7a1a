/*
 * Builds a flow-diagram picture for a document from the context's project key. The placeholder
 * keeps an orientation and a single-PNG flag, and Spring injects the export service when the
 * object is built. resolve returns an inner output object that reads those three outer fields. Its
 * prepareExport turns them into a PNG export format with a custom page size, and getExportService
 * hands back the injected service.
 */
package com.daltetra.dip.docgen.flow.placeholders.project;

import com.daltetra.dip.dataflow.export.FlowExportService;
import com.daltetra.dip.dataflow.export.model.FlowExport;
import com.daltetra.dip.dataflow.export.model.FlowExportFormat;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.server.SpringUtils;

import java.util.HashSet;

import org.springframework.beans.factory.annotation.Autowired;

public class FlowExportPlaceholder implements FlowPlaceholder.RootExportPlaceholder<FlowExport>{
	
	private final ExportFormat.Orientation orientation;
	private final boolean fullFlowOnOnePng;

	@Autowired
	private FlowExportService flowExportService;
	
	/**
	 * Autowiring runs last, after both settings are stored; flowExportService stays unset until
	 * this call fills it.
	 */
	public FlowExportPlaceholder(ExportFormat.Orientation orientation, boolean fullFlowOnOnePng) {
		this.orientation = orientation;
		this.fullFlowOnOnePng = fullFlowOnOnePng;
		SpringUtils.getInstance().autowire(this);
	}
	
	@Override
	public PlaceholderOutput.Export<FlowExport> resolve(FlowDocumentContext flowDocumentContext, Void resolvedVariable)
			throws PlaceholderExpectedException {
		// Only the project key is copied into the output; orientation, the PNG flag and the
		// service are read from this placeholder when the output uses them.
		return new FlowPictureOutput(flowDocumentContext.projectKey);
	}
	
	/**
	 * A non-static inner class, so every instance reads the outer placeholder's current settings
	 * and service.
	 */
	private class FlowPictureOutput extends PlaceholderOutput.Export<FlowExport>{
		private final String projectKey;
		
		public FlowPictureOutput(String projectKey) {
			this.projectKey = projectKey;
		}
		
		@Override
		public FlowExportService getExportService() {
			return flowExportService;
		}
		
		@Override
		protected FlowExport prepareExport() {
			final int BASE_PAGE_PIXEL_WIDTH = 1920;
			final double LANDSCAPE_RATIO = 1.6400000000000001;
			final double PORTRAIT_RATIO = 0.8418367346938775;
	        FlowExportFormat format = new FlowExportFormat();
	        // The tile scale is set to 1.0 when the whole flow goes on one PNG and to 0.0
	        // otherwise.
	        format.tileScale = fullFlowOnOnePng ? 1.0 : 0.0;
		    format.paperSize = ExportFormat.PaperSize.CUSTOM;
	        // Landscape width is round(1.64 × 1920) = round(3148.8) = 3149 pixels; portrait keeps
	        // 1920.
	        format.width = (int) Math.round(orientation == ExportFormat.Orientation.LANDSCAPE ? LANDSCAPE_RATIO * BASE_PAGE_PIXEL_WIDTH : BASE_PAGE_PIXEL_WIDTH);
	        // Landscape height is 1920; portrait height is round(1920 / 0.8418…) ≈ round(2280.7) =
	        // 2281, so the page is taller than it is wide.
	        format.height = (int) Math.round(orientation == ExportFormat.Orientation.LANDSCAPE ? BASE_PAGE_PIXEL_WIDTH : BASE_PAGE_PIXEL_WIDTH / PORTRAIT_RATIO);
	        format.fileType = ExportFormat.FileType.PNG;
	        format.drawZones = true;
	        // A new empty set is used, so no zone starts collapsed while zones are drawn.
	        format.collapsedZones = new HashSet<>();
	        return new FlowExport(projectKey, format);
		}
		
	}

}
