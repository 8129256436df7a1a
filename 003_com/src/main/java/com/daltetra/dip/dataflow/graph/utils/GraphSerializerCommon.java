/*
 * Turns GraphViz source into annotated SVG. cleanSVGCache accepts only the dot or neato engine and
 * looks the result up in an optional cache keyed by subclass prefix, engine and source. On a miss,
 * it writes the source to a temp file, runs the engine and passes the SVG to cleanupSVG.
 * cleanupSVG parses the SVG and reads numbers that GraphViz left in node, cluster and edge
 * elements as indexes into labelsRemapping, copying the real ids, names and labels back into
 * attributes. Subclasses fill labelsRemapping before rendering, supply the cache key prefix and
 * may override the empty hooks. The static helpers escape and unescape ids for GraphViz.
 */
package com.daltetra.dip.dataflow.graph.utils;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.XMLUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import se.fishtank.css.selectors.NodeSelectorException;
import se.fishtank.css.selectors.dom.DOMNodeSelector;

public abstract class GraphSerializerCommon {

    /**
     * This essentially transforms any Unicode symbol into [a-zA-Z0-9_]. Note
     * that unicode symbols are not A-Z + a-z ! There are more symbols in the
     * Unicode standard that match that.
     */
    public static String graphVizEscape(String in) {
        StringBuilder out = new StringBuilder();
        int cp;
        // Stepping by Character.charCount keeps surrogate pairs together, so each supplementary
        // character is escaped as one code point.
        for (int i = 0; i < in.length(); i += Character.charCount(cp)) {
            cp = in.codePointAt(i);

            // Example: "a_é" becomes "a___233_": the letter is kept, the underscore doubles and é
            // becomes its decimal code point 233 between underscores.
            if ((cp >= 'a' && cp <= 'z') ||
                (cp >= 'A' && cp <= 'Z') ||
                (cp >= '0' && cp <= '9')) {
                // Do not escape
                out.append((char)cp);
            } else if (cp == '_') {
                out.append("__");
            } else {
                out.append("_" + cp + "_");
            }
        }
        return out.toString();
    }

    /**
     * Backslash-escapes double quotes and backslashes and keeps every other code point. For
     * example, a"b\ becomes a\"b\\.
     */
    public static String escapeForQuotedField(String in) {
        StringBuilder out = new StringBuilder();
        int cp;
        for (int i = 0; i < in.length(); i += Character.charCount(cp)) {
            cp = in.codePointAt(i);

            if (cp == '"') {
                out.append("\\\"");
            } else if (cp == '\\') {
                out.append("\\\\");
            } else {
                // Do not escape
                out.appendCodePoint(cp);
            }
        }
        return out.toString();
    }

    /**
     * This reverses what graphVizEscape does.
     */
    public static String graphVizUnescape(String in) {
        StringBuilder out = new StringBuilder();
        int cp;
        for (int i = 0; i < in.length(); i += Character.charCount(cp)) {
            cp = in.codePointAt(i);
            // Two underscores in a row decode to one underscore. An underscore followed by
            // characters up to the next underscore decodes to the code point those characters
            // spell in decimal.
            if (cp == '_') {
                // Character to escape/unescape
                int unicode = 0;
                boolean isNumber = false;
                // Skips the opening underscore. The closing one is skipped by the outer loop's
                // step, because cp still holds '_'.
                i++;
                for (; i < in.length(); i += Character.charCount(cp)) {
                    cp = in.codePointAt(i);
                    if (cp == '_') break;
                    isNumber = true;
                    // Every character up to the next underscore is read as a decimal digit without
                    // checking, so the input must come from graphVizEscape.
                    unicode = unicode * 10 + (cp - '0');
                }
                if (isNumber) {
                    out.appendCodePoint(unicode);
                } else {
                    out.append('_');
                }
            } else {
                // Do not escape
                out.append((char)cp);
            }
        }
        return out.toString();
    }

    /**
     * The index of each entry is the number written into the GraphViz source for that element.
     * Node and cluster indexes must hold NodeRemapping and edge indexes must hold EdgeRemapping,
     * because the cleanup methods cast them.
     */
    protected List<LabelRemapping> labelsRemapping = new ArrayList<>();

    public interface LabelRemapping {
    }


    protected NodeRemapping createNodeRemapping(String id, String name, String label, String description, String type) {
        NodeRemapping nr = new NodeRemapping();
        nr.id = id;
        nr.name = name;
        nr.label = label;
        nr.description = description;
        nr.type = type;
        return nr;
    }

    protected static class NodeRemapping implements LabelRemapping {
        String id, name, label, description, type;
    }

    protected static class EdgeRemapping implements LabelRemapping {
        String from, to;
    }

    /**
     * The steps run in a fixed order: the opening hook, the edge and edge-path hooks, edge labels
     * if requested, node and cluster titles, the closing hook, then serialisation.
     */
    protected String cleanupSVG(byte[] svgBytes, boolean replaceTextContent, boolean replaceEdgeLabels) throws Exception {
        Document doc = XMLUtils.parse(svgBytes);

        DOMNodeSelector selector = new DOMNodeSelector(doc.getDocumentElement());

        cleanupBeginning(doc, selector);

        for (Node n : selector.querySelectorAll("g.edge")) {
            cleanupEdge(n);
        }

        for (Node n : selector.querySelectorAll("g.edge > path")) {
            cleanupEdgePath(n);
        }

        if (replaceEdgeLabels) {
            for (Node n: selector.querySelectorAll("g.edge > text")) {
                cleanupEdgeText(n);
            }
        }

        for (Node n: selector.querySelectorAll("g.node > text")) {
            String id = ((Element)n.getParentNode()).getAttribute("id");
            // Only groups whose id is numeric are remapped; any other group is left as GraphViz
            // wrote it.
            if (StringUtils.isNumeric(id)) {
                cleanupNodeText(n, id, replaceTextContent);
            }
        }

        for (Node n: selector.querySelectorAll("g.cluster > text")) {
            String id = ((Element)n.getParentNode()).getAttribute("id");
            if (StringUtils.isNumeric(id)) {
                cleanupNodeText(n, id, replaceTextContent);
            }
        }

        cleanupEnding(doc, selector);

        return XMLUtils.writeToString(doc);
    }

    protected void cleanupBeginning(Document doc, DOMNodeSelector selector) {
    }

    protected void cleanupEnding(Document doc, DOMNodeSelector selector) throws IOException, SAXException, NodeSelectorException {
    }

    protected void cleanupNodeText(Node n, String id, boolean replaceTextContent) throws NodeSelectorException {
        // The numeric group id is the index into labelsRemapping. The group's id attribute is then
        // replaced with the real id, and its title child gets the label.
        NodeRemapping info = (NodeRemapping) labelsRemapping.get(Integer.parseInt(id));
        Element nel = (Element) n.getParentNode();
        nel.setAttribute("data-id", info.id);
        nel.setAttribute("data-name", info.name);
        nel.setAttribute("data-description", info.description);
        nel.setAttribute("data-type", info.type);
        nel.setAttribute("id", info.id);
        if (replaceTextContent) {
            n.setTextContent(info.name);
        }
        new DOMNodeSelector(nel).querySelector("title").setTextContent(info.label);
    }

    protected void cleanupEdge(Node n) {
    }

    protected void cleanupEdgeText(Node n) {
        // The edge's label text is the index into labelsRemapping. For example, from "a" and to
        // "b" at index 3 give the element id "a--b--3".
        int ed = Integer.parseInt(n.getChildNodes().item(0).getNodeValue());
        EdgeRemapping info = (EdgeRemapping) labelsRemapping.get(ed);
        Element nel = (Element) n.getParentNode();
        nel.setAttribute("data-from", info.from);
        nel.setAttribute("data-to", info.to);
        nel.setAttribute("id", info.from + "--" + info.to + "--" + ed);
    }

    protected void cleanupEdgePath(Node n) {
    }

    private static final String CACHE_NAME = "flowGraph.svg";
    /**
     * Upper bound on cached SVGs, read from the application parameters with a default of 500.
     */
    private static final int CACHE_MAX_SIZE = ApplicationConfigurator.getParams().getIntParam("dku.caches.flowGraph.svg.maxSize", 500);

    public static class GraphCache {
        /**
         * Soft values let the garbage collector drop SVGs under memory pressure, and recorded
         * stats feed the metrics registered below.
         */
        Cache<String, String> dot2CleanedSVG = CacheBuilder.newBuilder()
                .maximumSize(CACHE_MAX_SIZE)
                .recordStats()
                .softValues()
                .build();

        public GraphCache() {
            // Only the first GraphCache registers its metrics. Later instances skip registration
            // once the load-count name is present in the registry.
            if (!DSSMetrics.registry().getNames().contains("dku.caches.flowGraph.svg.loadCount")) {
                DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet("flowGraph.svg", dot2CleanedSVG));
            }
        }
    }

    protected GraphCache cache;

    public void setCache(GraphCache cache) {
        this.cache = cache;
    }

    public String cleanSVGCache(String graphviz, String layoutEngine, boolean replaceTextContent, boolean replaceEdgeLabels) throws Exception {
    	// The engine name becomes the executable in the command line, so only these two values are
    	// let through.
    	if(!layoutEngine.equals("dot") && !layoutEngine.equals("neato")) {
    		throw new SecurityException("Illegal layout engine");
    	}
    	
        // The whole GraphViz source is part of the key. Example: prefix "flow", engine "dot" and
        // source S give "flow_dot_S". The two boolean flags are not part of the key.
        String kc = getCacheKeyPrefix() + "_" + layoutEngine + "_" + graphviz;
        String ret = null;
        // With no cache set, every call renders the SVG and nothing is stored.
        if (cache != null) {
            ret = cache.dot2CleanedSVG.getIfPresent(kc);
        }
        if (ret == null) {
            logger.info("SVG Graph not in cache, executing");
            byte[] svg;
            // The temp file is closed at the end of the block, even if the engine or the cleanup
            // throws.
            try(AutoDelete tmpFile = DSSTempUtils.getTempFolder("flow-layout-graphviz", "flow-")) {
                DKUFileUtils.writeFileUTF8(tmpFile, graphviz);
                // GraphViz is called with -q to suppress warnings and -Tsvg to write SVG to
                // standard output, which is captured as the returned bytes.
                svg = DKUtils.execAndGetOutputWithThreadsBaseName("svg-build", new String[] { layoutEngine, "-q", "-Tsvg", tmpFile.getAbsolutePath() }, null);
                ret = cleanupSVG(svg, replaceTextContent, replaceEdgeLabels);
            }
            logger.info("Conversion to SVG done");
            if (cache != null) {
                cache.dot2CleanedSVG.put(kc, ret);
            }
        }
        return ret;
    }

    /**
     * Keeps the entries of different subclasses apart when they share one GraphCache.
     */
    protected abstract String getCacheKeyPrefix();

    private static Logger logger = Logger.getLogger("dku." + GraphSerializerCommon.class.getSimpleName());
}
