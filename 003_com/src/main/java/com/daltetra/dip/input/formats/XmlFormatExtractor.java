/*
 * Streams an XML input through a SAX parser and turns each element selected by a root XPath into
 * one output row, without building the whole document in memory. RootElementFilter mirrors the
 * current chain of open elements into a partial JDOM document and evaluates the root XPath against
 * it at each element start. Once the current element is the single match, it keeps that element's
 * whole subtree until the element closes. SimpleRootElementHandler or
 * ExplicitColumnsRootElementHandler then converts the subtree into columns and emits the row. A
 * CaptureParentsHelper, chosen from the configured ancestor mode, follows the same events to write
 * context from the enclosing elements into each row before its content. Checked errors and the row
 * limit cross the parser as SAXException subclasses and are unwrapped in doExtractStream.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.formats.FormatMeta;
import com.daltetra.dip.input.formats.xml.JDOM2XPath;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.plugin.InputStreamWithContextInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ParamDesc;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.UnresolvableException;
import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.Parent;
import org.jdom2.Text;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Configured once from a Config, after which doExtractStream may run per input stream. Each call
 * builds a fresh filter, handler and capture helper, while prefixMap, created in the constructor,
 * is shared by every call on the same instance.
 */
public class XmlFormatExtractor extends ArchiveCapableFormatExtractor {


    /**
     * Parameters for the extractor. Each with* method sets one option together with the mode it
     * implies and returns this for chaining; for example, giving an XPath mapping also switches
     * retrieval to explicit.
     */
    public static class Config extends CompressibleFormatParams {
        /**
         * toString yields the lowercase value used in configuration, which matches the option
         * values META offers for retrievalMode.
         */
        public enum CellContentRetrieval {
            SIMPLE("simple"),
            EXPLICIT("explicit");

            private final String name;

            @Override
            public String toString() {
                return name;
            }

            CellContentRetrieval(String name) {
                this.name = name;
            }
        }
        /**
         * NONE records nothing. ARRAY, OBJECT and FULL_OBJECT write JSON into
         * ancestorCaptureColumn, COLUMNS writes one column per ancestor tag, and EXPLICIT fills
         * the columns named in ancestorMapping from XPaths.
         */
        public enum AncestorContextCapture {
            NONE("none"),
            ARRAY("array"),
            OBJECT("object"),
            COLUMNS("columns"),
            EXPLICIT("explicit"),
            FULL_OBJECT("full_object");

            private final String name;

            @Override
            public String toString() {
                return name;
            }

            AncestorContextCapture(String name) {
                this.name = name;
            }
        }
        /**
         * When true the input is a sequence of top-level elements; doExtractStream wraps it in a
         * synthetic root element so that it parses as one document.
         */
        public boolean hasNoTopLevelElement = false;
        /**
         * In this mode a child with no attributes whose content is only text is stored as a plain
         * value under its tag, provided that tag occurs once under its parent.
         */
        public boolean shortTextMode = true;
        public CellContentRetrieval retrievalMode = CellContentRetrieval.SIMPLE;
        public AncestorContextCapture ancestorCapture = AncestorContextCapture.NONE;
        /**
         * Mandatory: the extractor constructor rejects a null or blank value.
         */
        public String rootPath = null;
        /**
         * Used for the synthetic wrapper in stream mode and, together with overrideFileCharset, to
         * decode the whole file.
         */
        public String charset = "utf-8";
        public boolean overrideFileCharset = false;
        /**
         * Read only for ARRAY, OBJECT and FULL_OBJECT capture; other modes ignore it.
         */
        public String ancestorCaptureColumn = null;
        /**
         * Each entry maps an XPath (from) to a column name (to). It is used only when
         * retrievalMode is EXPLICIT.
         */
        public List<XPathExtraction> cellContentMapping = new ArrayList<>();
        public List<XPathExtraction> ancestorMapping = new ArrayList<>();

        protected Config withOverrideFileCharset() {
            this.overrideFileCharset = true;
            return this;
        }

        protected Config withNoTopLevel() {
            this.hasNoTopLevelElement = true;
            return this;
        }

        protected Config withoutShortTextMode() {
            this.shortTextMode = false;
            return this;
        }

        protected Config withRootPath(String rootPath) {
            this.rootPath = rootPath;
            return this;
        }

        protected Config withCharset(String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * Setting the list alone would have no effect, because the extractor constructor ignores
         * cellContentMapping unless retrievalMode is EXPLICIT.
         */
        protected Config withXPathMapping(List<XPathExtraction> cellContentMapping) {
            this.cellContentMapping = cellContentMapping;
            this.retrievalMode = CellContentRetrieval.EXPLICIT;
            return this;
        }

        protected Config withArrayAncestors(String column) {
            this.ancestorCaptureColumn = column;
            this.ancestorCapture = AncestorContextCapture.ARRAY;
            return this;
        }

        protected Config withObjectAncestors(String column) {
            this.ancestorCaptureColumn = column;
            this.ancestorCapture = AncestorContextCapture.OBJECT;
            return this;
        }

        protected Config withFullContext(String column) {
            this.ancestorCaptureColumn = column;
            this.ancestorCapture = AncestorContextCapture.FULL_OBJECT;
            return this;
        }

        /**
         * The constructor reads ancestorMapping only in EXPLICIT capture, so the mode is switched
         * here together with the list.
         */
        protected Config withXPathAncestors(List<XPathExtraction> ancestorMapping) {
            this.ancestorMapping = ancestorMapping;
            this.ancestorCapture = AncestorContextCapture.EXPLICIT;
            return this;
        }

        /**
         * Takes no column name, because each ancestor tag becomes a column of its own.
         */
        protected Config withColumnifiedAncestors() {
            this.ancestorCapture = AncestorContextCapture.COLUMNS;
            return this;
        }
    }

    /**
     * With unique set, the first matched node goes into the named column and any further nodes go
     * into a column with the same name plus an _OVERFLOW suffix. With unique unset, all matches go
     * into one JSON array.
     */
    public static class XPathExtraction implements Serializable {
        private static final long serialVersionUID = 1L;

        public String from;
        public String to;
        public boolean unique;

        public XPathExtraction(String from, String to, boolean unique) {
            this.from = from;
            this.to = to;
            this.unique = unique;
        }
    }

    /**
     * Describes the format to the framework: its type key, its labels, its parameter descriptors,
     * and a factory that builds an extractor from a Config.
     */
    public static final FormatMeta<XmlFormatExtractor, Config> META = new FormatMeta<XmlFormatExtractor, Config>() {
        @Override
        public String getType() {
            return "xml";
        }

        @Override
        public String getLabel() {
            return "Xml";
        }

        @Override
        public SchemaDetection.SchemaHandlingType getSchemaHandlingType() {
            // Rows may carry different sets of columns, because the column names come from the
            // attribute and tag names of each element.
            return SchemaDetection.SchemaHandlingType.NAME_BASED_VARIABLE_COLUMNS;
        }

        @Override
        public ParamDesc[] getParams() {
            return new ParamDesc[] {
                    ParamDesc.advancedSelect("retrievalMode", "Data extraction", "How columns names are built from the xml element", new String[]{"simple", "explicit" }, new String[]{ "Simple", "Explicit XPath"}),
                    ParamDesc.advancedSelect("ancestorCapture", "Context capture", "How the parents of the xml element are saved", new String[]{"none", "object", "columns", "explicit", "full_object"}, new String[] { "No capture", "Sparse parents, as JSON object", "Sparse parents, one per column", "Explicit XPaths", "Full capture, as JSON object"}),
                    ParamDesc.string("rootPath", "Root element XPath").withMandatory(true).withCanBeEmpty(false),
                    new ParamDesc("cellContentMapping", "map").withMandatory(false).withCanBeEmpty(true).withLabel("XPaths to the values"),
                    new ParamDesc("ancestorMapping", "map").withMandatory(false).withCanBeEmpty(true).withLabel("XPaths to the parents"),
                    ParamDesc.string("ancestorCaptureColumn", "Column for parents").withMandatory(false).withCanBeEmpty(true),
                    ParamDesc.booleanP("hasNoTopLevelElement", "Is stream of xml elements"),
                    ParamDesc.booleanP("shortTextMode", "Treat text-only elements as attributes"),
                    new ParamDesc("charset", "charset").withMandatory(false).withLabel("Charset"),
                    ParamDesc.booleanP("overrideFileCharset", "Override file-specified charset"),
                    FormatFactory.getStandardCompressionMethods()
            };
        }

        @Override
        public Class<? extends FormatParams> paramsClass() {
            return Config.class;
        }

        @Override
        public FormatExtractor build(AuthCtx authCtx, String projectKey, FormatParams params) {
            // The cast relies on params being the Config class that paramsClass declares.
            return new XmlFormatExtractor((Config)params);
        }

        @Override
        public OutputFormatter buildFormatter(AuthCtx authCtx, String projectKey, FormatParams params) {
            throw new NotImplementedException();
        }
    };

    /**
     * Column or JSON key holding an element's own text, once whitespace-only text nodes have been
     * left out.
     */
    private static final String TEXT_CONTENT_COLUMN_NAME = "xml_text";
    /**
     * Key added in ARRAY capture to each ancestor's JSON object to record that ancestor's tag
     * name.
     */
    private static final String ANCESTOR_TAG_NAME = "__xml_element_name";

    public boolean shortTextMode;
    public boolean hasNoTopLevelElement;
    private final String rootPath;
    private final String charset;
    private final boolean overrideFileCharset;
    private final String ancestorsCaptureColumn;
    private final Config.AncestorContextCapture ancestorCapture;
    /**
     * Null means simple retrieval; a non-null list makes doExtractStream choose
     * ExplicitColumnsRootElementHandler.
     */
    private final List<XPathExtraction> explicitXPaths;
    /**
     * Null unless the capture mode is EXPLICIT, so a non-null value implies that mode.
     */
    private final List<XPathExtraction> ancestorsXPaths;
    /**
     * Matches text made only of whitespace, with at least one character; extractTextContent skips
     * text nodes that match it.
     */
    private final Pattern whitespace;

    /**
     * Prefix-to-URI map shared by every XPath this extractor compiles. createElement and
     * addAttribute register each prefix they meet as its own URI, which is the same namespace they
     * give the nodes. A prefixed XPath can therefore resolve against the partial tree once that
     * prefix has appeared in the input.
     */
    private final SimpleNamespaceContext prefixMap;

    /**
     * Copies the config and keeps mode-specific fields only while their mode is active, leaving
     * them null otherwise, so later code can choose its behavior by testing for null.
     */
    public XmlFormatExtractor(Config params) {
        if (params.rootPath == null || params.rootPath.trim().length() == 0 ) {
            throw new IllegalArgumentException("XPath to the elements to extract must be defined");
        }
        this.rootPath = params.rootPath;
        this.hasNoTopLevelElement = params.hasNoTopLevelElement;
        this.charset = params.charset;
        this.overrideFileCharset = params.overrideFileCharset;
        this.shortTextMode = params.shortTextMode;
        if (params.retrievalMode == Config.CellContentRetrieval.EXPLICIT) {
            this.explicitXPaths = params.cellContentMapping;
        } else {
            this.explicitXPaths = null;
        }
        this.ancestorCapture = params.ancestorCapture;
        if (params.ancestorCapture == Config.AncestorContextCapture.EXPLICIT) {
            this.ancestorsXPaths = params.ancestorMapping;
        } else {
            this.ancestorsXPaths = null;
        }
        if (params.ancestorCapture == Config.AncestorContextCapture.ARRAY || params.ancestorCapture == Config.AncestorContextCapture.OBJECT || params.ancestorCapture == Config.AncestorContextCapture.FULL_OBJECT) {
            this.ancestorsCaptureColumn = params.ancestorCaptureColumn;
        } else {
            this.ancestorsCaptureColumn = null;
        }
        this.whitespace = Pattern.compile("^\\s+$");
        this.prefixMap = new SimpleNamespaceContext();
    }

    /**
     * Carries a checked exception out of a SAX callback, since callbacks may only throw
     * SAXException; doExtractStream catches it and rethrows the wrapped exception itself.
     */
    private class WrappedExceptionAsSAXException extends SAXException {
        private static final long serialVersionUID = -1L;
        public final Exception wrappedException;

        WrappedExceptionAsSAXException(Exception wrappedException) {
            this.wrappedException = wrappedException;
        }
    }

    /**
     * Thrown when the observer refuses more rows; doExtractStream catches it and returns false
     * instead of failing.
     */
    private class EmissionLimitAsSAXException extends SAXException {
        private static final long serialVersionUID = -1L;
    }

    /**
     * One compiled XPath together with the last node or node list it matched. The JSON rendering
     * of that match is computed on first read and cached until the next setLastMatchSeen.
     */
    private class XPathTarget {
        private final JDOM2XPath elementPath;
        private Object accumulatedNode;
        private String jsonifiedNode;
        private String jsonifiedOverflow;
        private final boolean elementUnicity;

        public XPathTarget(String xpath, boolean unicity) throws JaxenException {
            this.elementPath = new JDOM2XPath(xpath);
            this.elementPath.setNamespaceContext(prefixMap);
            this.elementUnicity = unicity;
        }

        /**
         * Evaluates against the whole partial document rather than from currentNode, which is only
         * tested for null. It returns the matched node list, or null when the document is empty,
         * when the result is not a non-empty list, or when a prefix or variable cannot be
         * resolved.
         */
        public Object matches(org.jdom2.Document stackedElementDocument, Object currentNode) throws JaxenException {
            if (stackedElementDocument.getContentSize() == 0) {
                return null;
            }
		    if (currentNode == null) {
                return null;
            }
            Object found = null;
            try {
                found = elementPath.evaluate(stackedElementDocument);
                if (!(found instanceof List) || ((List<?>)found).size() == 0) {
                    found = null;
                }
            } catch (UnresolvableException e) { }
            return found;
        }

        /**
         * Both caches are cleared because a new match needs a new rendering. An element stored
         * here may still gain children, so rendering waits until the first read.
         */
        public void setLastMatchSeen(Object accumulatedNode) {
            this.accumulatedNode = accumulatedNode;
            this.jsonifiedNode = null;
            this.jsonifiedOverflow = null;
        }

        /**
         * Example with unicity and three matched elements: jsonifiedNode becomes the first
         * element's JSON object text and jsonifiedOverflow the array of the other two. Without
         * unicity, jsonifiedNode is the array of all three and the overflow stays null. A single
         * non-list node is rendered directly, or as an empty string when extractContent returns
         * null.
         */
        @SuppressWarnings("unchecked")
        private void jsonifyAccumulated() {
            if (accumulatedNode instanceof List) {
                List<Object> list = (List<Object>)accumulatedNode;
                if (this.elementUnicity) {
                    if (list.size() >= 1) {
                        this.jsonifiedNode = String.valueOf(extractContent(list.get(0)));
                    }
                    if (list.size() > 1) {
                        JSONArray jsonifiedList = new JSONArray();
                        for (int j = 1; j < list.size(); j++) {
                             jsonifiedList.put(extractContent(list.get(j)));
                        }
                        this.jsonifiedOverflow = jsonifiedList.toString();
                    }
                } else {
                    JSONArray jsonifiedList = new JSONArray();
                    for (Object aList : list) {
                        jsonifiedList.put(extractContent(aList));
                    }
                    this.jsonifiedNode = jsonifiedList.toString();
                }
            } else {
                Object extracted = extractContent(this.accumulatedNode);
                this.jsonifiedNode = extracted != null ? extracted.toString() : "";
            }
        }

        /**
         * The first read fixes the rendering, so later changes to the stored element are not seen
         * until setLastMatchSeen is called again.
         */
        public String getLastMatchSeen() {
            if (this.accumulatedNode == null) {
                return null;
            }
            if (this.jsonifiedNode == null) {
                jsonifyAccumulated();
            }
            return this.jsonifiedNode;
        }

        public String getLastOverflow() {
            if (this.accumulatedNode == null) {
                return null;
            }
            if (this.jsonifiedNode == null) {
                jsonifyAccumulated();
            }
            return this.jsonifiedOverflow;
        }
    }

    /**
     * Follows one element from its start event to its own end event, so that callers know when
     * that element's subtree is complete.
     */
    private interface NodeAccumulator {
        boolean isAccumulating();

        void startNode(Element node);

        boolean endElement(Element node);

        Element getAccumulatedNode();
    }

    private class FullNodeAccumulator implements NodeAccumulator {
        private Element accumulationNode;
        private boolean complete;
        private boolean accumulating;

        public FullNodeAccumulator() {
            this.accumulationNode = null;
            this.complete = false;
            this.accumulating = false;
        }

        @Override
        public void startNode(Element node) {
            this.accumulationNode = node;
            this.complete = false;
            this.accumulating = true;
        }

        /**
         * Returns true only at the end event of the very element given to startNode, compared by
         * identity, so a nested element with the same tag does not end it. The complete flag
         * prevents a second report, and accumulating switches off at that point.
         */
        @Override
        public boolean endElement(Element node) {
            boolean newComplete = node != null && (node == this.accumulationNode);
            boolean done = newComplete && (!this.complete);
            this.complete = newComplete;
            if (this.complete) {
                this.accumulating = false;
            }
            return done;
        }

        @Override
        public Element getAccumulatedNode() {
            return this.accumulationNode;
        }

        @Override
        public boolean isAccumulating() {
            return this.accumulating;
        }
    }

    /**
     * Holds the chain of open elements and mirrors it into the partial document: the first element
     * pushed becomes the document root, and each later one is appended to the element on top.
     */
    private class DomStackHelper {
        private final org.jdom2.Document root;
		private final Deque<Element> domElements;

        public DomStackHelper(org.jdom2.Document root) {
            this.domElements = new ArrayDeque<>();
            this.root = root;
        }

        public Element peek() {
            return this.domElements.size() > 0 ? this.domElements.peek() : null;
        }

        public void pushAndAddAsChild(Element node) {
            if (this.domElements.size() == 0) {
                // In stream mode each top-level element becomes the new root element of the
                // partial document.
                this.root.setRootElement(node);
            } else {
			    this.domElements.peek().addContent(node);
            }
            this.domElements.push(node);
        }

        /**
         * Always pops the element. It is detached from its parent or from the document only when
         * removeFromChildren is true; otherwise it stays in the tree.
         */
        public void pop(boolean removeFromChildren) {
            Element node = this.domElements.size() > 0 ? this.domElements.pop() : null;
            if (node != null && removeFromChildren) {
                if (this.domElements.size() == 0) {
                    this.root.removeContent(node);
                } else {
                    this.domElements.peek().removeContent(node);
                }
            }
        }
    }

    /**
     * Receives the same start, end and text events as RootElementFilter for elements outside the
     * extracted subtree, and writes ancestor context into each row through fillRow. wantsToKeep
     * (called with null for text) and isCapturing tell the filter whether closed elements and text
     * must stay in the partial document.
     */
    private interface CaptureParentsHelper {
        void startElement(org.jdom2.Document root, String qName, Element node) throws JaxenException;
        void endElement(String qName, Element node, boolean hasSubElements);
        void characters(org.jdom2.Document root, Text node) throws JaxenException;
        boolean isCapturing();
        void fillRow(Row r, ColumnFactory cf, Element node);
        boolean wantsToKeep(String qName, Element node);
    }

    /**
     * Used for NONE capture: it records nothing and lets the filter drop every closed element and
     * all text outside the extracted subtrees.
     */
    private static class NoOpCaptureParentsHelper implements CaptureParentsHelper {
        @Override
        public void startElement(org.jdom2.Document root, String qName, Element node) throws JaxenException { }

        @Override
        public void endElement(String qName, Element node, boolean hasSubElements) { }

        @Override
        public boolean isCapturing() { return false; }

        @Override
        public void fillRow(Row r, ColumnFactory cf, Element node) { }

        @Override
        public boolean wantsToKeep(String qName, Element node) { return false; }

        @Override
        public void characters(org.jdom2.Document root, Text node) throws JaxenException { }
    }

    /**
     * Keeps one JSON object per open ancestor, built when the ancestor starts, with the tag names
     * on a parallel stack. fillRow writes each object into a column named by its tag.
     */
    private class CaptureParentsAsColumnsHelper implements CaptureParentsHelper {
        private final Stack<JSONObject> parentStack;
        private final Stack<String> tagStack;

        public CaptureParentsAsColumnsHelper() {
            this.parentStack = new Stack<>();
            this.tagStack = new Stack<>();
        }

        @Override
        public void startElement(org.jdom2.Document root, String qName, Element node) {
            // At its start event the element has no children yet, so the object holds only its
            // attributes; text-only children are added later by endElement.
            JSONObject jsonifiedNode = extractAll(node, true, false);
            this.parentStack.push(jsonifiedNode);
            this.tagStack.push(qName);
        }

        @Override
        public void endElement(String qName, Element node, boolean hasSubElements) {
            this.parentStack.pop();
            this.tagStack.pop();
            // In short text mode a closing leaf with no attributes is copied into its parent's
            // object as tag to full text. Example: <city>Paris</city> inside <addr> sets city to
            // Paris in addr's object, replacing any earlier city.
            if (shortTextMode && !hasSubElements && node.getAttributes().size() == 0 && this.parentStack.size() > 0) {
                JSONObject previous = this.parentStack.peek();
                if (previous.has(qName)) {
                    previous.remove(qName);
                }
                previous.put(qName, node.getValue());
            }
        }

        @Override
        public void characters(org.jdom2.Document root, Text node) throws JaxenException { }

        @Override
        public boolean isCapturing() { return false; }

        @Override
        public void fillRow(Row r, ColumnFactory cf, Element node) {
            // Index 0 is the outermost ancestor, because Stack is indexed from the bottom.
            for (int i = 0; i < this.parentStack.size(); i++) {
                String tag = this.tagStack.get(i);
                JSONObject json = this.parentStack.get(i);
                Column c = cf.column(tag);
                r.put(c, json.toString());
            }
        }

        @Override
        public boolean wantsToKeep(String qName, Element node) { return qName == null && shortTextMode; }
    }

    /**
     * Works like the columns helper, but tags each ancestor's object with ANCESTOR_TAG_NAME and
     * writes the whole stack, outermost first, as one JSON array in the configured column.
     */
    private class CaptureParentsAsArrayHelper implements CaptureParentsHelper {
        private final Stack<JSONObject> parentStack;

        public CaptureParentsAsArrayHelper() {
            this.parentStack = new Stack<>();
        }

        @Override
        public void startElement(org.jdom2.Document root, String qName, Element node) {
            JSONObject jsonifiedNode = extractAll(node, true, false);
            jsonifiedNode.put(ANCESTOR_TAG_NAME, qName);
            this.parentStack.push(jsonifiedNode);
        }

        @Override
        public void endElement(String qName, Element node, boolean hasSubElements) {
            this.parentStack.pop();
            if (shortTextMode && !hasSubElements && node.getAttributes().size() == 0 && this.parentStack.size() > 0) {
                JSONObject previous = this.parentStack.peek();
                if (previous.has(qName)) {
                    previous.remove(qName);
                }
                previous.put(qName, node.getValue());
            }
        }

        @Override
        public void characters(org.jdom2.Document root, Text node) throws JaxenException { }

        @Override
        public boolean isCapturing() { return false; }

        @Override
        public void fillRow(Row r, ColumnFactory cf, Element node) {
            JSONArray array = new JSONArray();
            for (JSONObject parentObject : this.parentStack) {
                array.put(parentObject);
            }
            Column c = cf.column(ancestorsCaptureColumn);
            r.put(c, array.toString());
        }

        @Override
        public boolean wantsToKeep(String qName, Element node) { return qName == null && shortTextMode; }
    }

    /**
     * Builds a single nested JSON object for the current path. Each new element's object is stored
     * in its parent's object under its tag, so the bottom of the stack reaches every open
     * ancestor.
     */
    private class CaptureParentsAsObjectHelper implements CaptureParentsHelper {
        private final Stack<JSONObject> parentStack;

        public CaptureParentsAsObjectHelper() {
            this.parentStack = new Stack<>();
        }

        @Override
        public void startElement(org.jdom2.Document root, String qName, Element node) {
            JSONObject stackTail = this.parentStack.size() > 0 ? this.parentStack.peek() : null;
            JSONObject jsonifiedNode = extractAll(node, true, false);
            this.parentStack.push(jsonifiedNode);
            // A later sibling with the same tag replaces the earlier one in the parent's object.
            if (stackTail != null) {
                if (stackTail.has(qName)) {
                    stackTail.remove(qName);
                }
                stackTail.put(qName, jsonifiedNode);
            }
        }

        @Override
        public void endElement(String qName, Element node, boolean hasSubElements) {
            if (this.parentStack.size() > 0) {
                this.parentStack.pop();
            }
            // Removing the closed element's key keeps closed siblings out of the context; a
            // text-only leaf is then put back below as plain text.
            JSONObject stackTail = this.parentStack.size() > 0 ? this.parentStack.peek() : null;
            if (stackTail != null && stackTail.has(qName)) {
                stackTail.remove(qName);
            }
            if (shortTextMode && !hasSubElements && node.getAttributes().size() == 0 && this.parentStack.size() > 0) {
                JSONObject previous = this.parentStack.peek();
                if (previous.has(qName)) {
                    previous.remove(qName);
                }
                previous.put(qName, node.getValue());
            }
        }

        @Override
        public void characters(org.jdom2.Document root, Text node) throws JaxenException { }

        @Override
        public boolean isCapturing() { return false; }

        @Override
        public void fillRow(Row r, ColumnFactory cf, Element node) {
            // Writes the outermost ancestor's object, which holds the whole nested chain.
            if (this.parentStack.size() > 0) {
                Column c = cf.column(ancestorsCaptureColumn);
                r.put(c, this.parentStack.get(0).toString());
            }
        }

        @Override
        public boolean wantsToKeep(String qName, Element node) { return qName == null && shortTextMode; }
    }

    /**
     * Evaluates every ancestor XPath at each element start and each text flush outside the
     * extracted subtree, and remembers for each target the last thing it matched. fillRow copies
     * those remembered values into the mapped columns.
     */
    private class CaptureParentsAsXPathHelper implements CaptureParentsHelper {
        private final XPathTarget[] ancestorTargets;
        private final String[] ancestorColumnNames;
        private int activeXPathTarget;
        private final NodeAccumulator parentElementAccumulator;

        /**
         * Both sides of each mapping are trimmed, and a blank side counts as missing. Example:
         * from set to spaces and to set to region throws the message naming column region.
         */
        public CaptureParentsAsXPathHelper() throws Exception {
            this.ancestorTargets = new XPathTarget[ancestorsXPaths.size()];
            this.ancestorColumnNames = new String[ancestorsXPaths.size()];
            for (int i = 0; i < ancestorsXPaths.size();) {
                String xpath = ancestorsXPaths.get(i).from == null ? null : ancestorsXPaths.get(i).from.trim();
                String name = ancestorsXPaths.get(i).to == null ? null : ancestorsXPaths.get(i).to.trim();
                xpath = xpath == null || xpath.length() != 0 ? xpath : null;
                name = name == null || name.length() != 0 ? name : null;
                if (xpath == null || name == null) {
                    if (name != null) {
                        throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_FORMAT_CONFIG, "Incomplete parent XPath mapping" +
                                ", xpath expression not set for column '" + name + "'");
                    }
                    if (xpath != null) {
                        throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_FORMAT_CONFIG, "Incomplete parent XPath mapping" +
                                ", column name not set for '" + xpath + "'");
                    }
                    throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_FORMAT_CONFIG, "Incomplete parent XPath mapping ");

                }
                this.ancestorColumnNames[i] = name;
                this.ancestorTargets[i] = new XPathTarget(xpath, ancestorsXPaths.get(i).unique);
                i++;
            }
            this.parentElementAccumulator = new FullNodeAccumulator();
            this.activeXPathTarget = -1;
        }

        @Override
        public void startElement(org.jdom2.Document root, String qName, Element node) throws JaxenException {
            // While an ancestor subtree is being accumulated no target is tested, so matches
            // inside that subtree are not recorded on their own.
            if (!this.parentElementAccumulator.isAccumulating()) {
                for (int i = 0; i < ancestorsXPaths.size(); i++) {
                    Object match = ancestorTargets[i].matches(root, node);
                    if (match == null || !(match instanceof List)) {
                        continue;
                    }
                    List<Object> matches = (List<Object>) match;
                    // A match that is not exactly the current element, such as an attribute, a
                    // text node or an element still kept in the tree, is stored as it is, and the
                    // loop goes on with the other targets.
                    if (matches.size() != 1 || matches.get(0) != node) {
                        ancestorTargets[i].setLastMatchSeen(match);
                        continue;
                    }
                    // When a target matches only the current element, that element's subtree is
                    // accumulated so that the stored element ends up complete. The first such
                    // target wins and later targets are not tested.
                    this.parentElementAccumulator.startNode(node);
                    this.activeXPathTarget = i;
                    this.ancestorTargets[this.activeXPathTarget].setLastMatchSeen(this.parentElementAccumulator.getAccumulatedNode());
                    break;
                }
            }
        }

        @Override
        public void endElement(String qName, Element node, boolean hasSubElements) {
            // Setting the match again clears any rendering cached while the element was still
            // incomplete.
            if (this.parentElementAccumulator.endElement(node)) {
                this.ancestorTargets[this.activeXPathTarget].setLastMatchSeen(this.parentElementAccumulator.getAccumulatedNode());
            }
        }

        @Override
        public void characters(org.jdom2.Document root, Text node) throws JaxenException {
            // Text outside accumulated ancestors is tested the same way, so text() expressions can
            // pick it up; a text node that is the only match is stored on its own.
            if (!this.parentElementAccumulator.isAccumulating()) {
                for (int i = 0; i < ancestorsXPaths.size(); i++) {
                    Object match = ancestorTargets[i].matches(root, node);
                    if (match == null || !(match instanceof List)) {
                        continue;
                    }
                    List<Object> matches = (List<Object>) match;
                    if (matches.size() != 1 || matches.get(0) != node) {
                        ancestorTargets[i].setLastMatchSeen(match);
                        continue;
                    }
                    ancestorTargets[i].setLastMatchSeen(node);
                    break;
                }
            }
        }

        @Override
        public boolean isCapturing() { return this.parentElementAccumulator.isAccumulating(); }

        @Override
        public void fillRow(Row r, ColumnFactory cf, Element node) {
            for (int i = 0; i < ancestorsXPaths.size(); i++) {
                if (this.ancestorTargets[i].getLastMatchSeen() != null) {
                    r.put(cf.column(this.ancestorColumnNames[i]), this.ancestorTargets[i].getLastMatchSeen());
                }
                if (this.ancestorTargets[i].getLastOverflow() != null) {
                    r.put(cf.column(this.ancestorColumnNames[i] + "_OVERFLOW"), this.ancestorTargets[i].getLastOverflow());
                }
            }
        }

        /**
         * All text is kept so that text() expressions can see it. Closed elements are let go
         * unless an ancestor subtree is being accumulated, which isCapturing reports to the
         * filter.
         */
        @Override
        public boolean wantsToKeep(String qName, Element node) { return qName == null; }
    }

    /**
     * Lets the partial document itself keep closed elements, minus repeated siblings, and renders
     * it whole as the context for each row.
     */
    private class CaptureParentsAsFullContextObjectHelper implements CaptureParentsHelper {

        private org.jdom2.Document root;

        @Override
        public void startElement(org.jdom2.Document root, String qName, Element node) {
            // Only the document reference is stored; the tree itself is built and trimmed by the
            // filter.
            this.root = root;
        }

        @Override
        public void endElement(String qName, Element node, boolean hasSubElements) { }

        @Override
        public void characters(org.jdom2.Document root, Text node) throws JaxenException { }

        @Override
        public boolean isCapturing() { return false; }

        @Override
        public void fillRow(Row r, ColumnFactory cf, Element node) {
            // Still null if no element start has reached this helper, in which case no column is
            // written.
            if (this.root != null) {
                Column c = cf.column(ancestorsCaptureColumn);
                JSONObject extracted = new JSONObject();
                // If the extracted element is itself the document root, it was detached just
                // before this call, so the context is an empty object.
                if (this.root.hasRootElement()) {
                    String topParentQName = this.root.getRootElement().getQualifiedName();
                    // Passing true for expectOnlyOneSubElementPerTag drops any tag that occurs
                    // more than once at the top level of the rendering.
                    extracted.put(topParentQName, extractAll(this.root.getRootElement(), true, true));
                }
                r.put(c, extracted.toString());
            }
        }

        @Override
        public boolean wantsToKeep(String qName, Element node) {
            // Called with the closing element: earlier siblings with the same qualified name are
            // removed so that only the latest one stays. Returning true keeps the closing element
            // and all text in the tree. Example: after <item>1</item><item>2</item> close, only
            // the second item remains under their parent.
            if (node != null) {
                Parent parent = node.getParent();
                // Iterates backwards, so removing an entry does not shift the indices still to be
                // visited.
                for (int i = parent.getContentSize() - 1; i >= 0; i--) {
                    Content brother = parent.getContent(i);
                    if (brother != node
                            && brother instanceof Element
                            && ((Element)brother).getQualifiedName().equals(qName)) {
                        parent.removeContent(i);
                    }
                }
            }
            return true;
        }
    }

    /**
     * SAX handler that drives the extraction: it glues text, builds elements, detects the rootPath
     * element, accumulates it and hands it to the RootElementHandler on its end event.
     */
    private class RootElementFilter extends DefaultHandler {

		private final CaptureParentsHelper captureParentsHelper;
		private final RootElementHandler rootElementHandler;

        // We start by descending in the document according to the rootPath, pushing the construction of the document into a stacked sub-document.
        // After the xpath is hit, we switch to an accumulation mode which accumulates the whole contents while propagating the stack until we reach the endElement of the rootNode.
        private final org.jdom2.Document stackedElementDocument;
		/**
		 * One buffer per open element. SAX may split text across several characters calls, and the
		 * buffer merges them into one Text node, flushed when a child starts or the element ends.
		 */
		private final Stack<StringBuilder> textContentGluer;
		private final DomStackHelper domStack;
		private final XPathTarget rootElementTarget;
		private final NodeAccumulator rootElementAccumulator;

        private Row accumulationRow;
        /**
         * False only in stream mode until the synthetic wrapper element is seen, so that wrapper
         * is never put into the partial document.
         */
        private boolean hasSeenTheRootElement;
		/**
		 * Reset at each element start and set at each element end, so at an end event it is false
		 * exactly when the closing element had no child elements.
		 */
		private boolean hasSubElements;

		public RootElementFilter(RootElementHandler rootElementHandler, CaptureParentsHelper captureParentsHelper) throws JaxenException {
            this.rootElementHandler = rootElementHandler;
			this.captureParentsHelper = captureParentsHelper;
			this.textContentGluer = new java.util.Stack<>();
			this.accumulationRow = null;
			this.stackedElementDocument = new org.jdom2.Document();
			this.rootElementTarget = new XPathTarget(rootPath != null && rootPath.trim().length() > 0 ? rootPath : "/*", true);
			this.rootElementAccumulator = new FullNodeAccumulator();
			this.domStack = new DomStackHelper(stackedElementDocument);
			this.hasSeenTheRootElement = !hasNoTopLevelElement;
		}

		/**
		 * Maps each name to its first String instance, so repeated tag, prefix and attribute names
		 * share one object.
		 */
		private final Map<String,String> internalizedNames = Maps.newHashMap();

		private String internalize(String name) {
		    String existing = this.internalizedNames.get(name);
		    if (existing != null) {
		        return existing;
            }
            this.internalizedNames.put(name, name);
		    return name;
        }

        /**
         * The qName is split at its first colon. The prefix becomes a namespace whose URI is the
         * prefix itself, and the same pair is registered for XPath. Example: ns:item yields
         * element item in namespace ns, which //ns:item matches. The uri argument that SAX passes
         * to startElement is not used.
         */
        private Element createElement(String qName) {
            int colonPosition = qName.indexOf(':');
            if (colonPosition >= 0) {
                String prefix = internalize(qName.substring(0, colonPosition));
                String localName = internalize(qName.substring(colonPosition + 1));
                prefixMap.addNamespace(prefix, prefix);
                // The reserved xml prefix maps to JDOM's built-in XML namespace.
                Namespace xn = "xml".equals(prefix) ? org.jdom2.Namespace.XML_NAMESPACE : org.jdom2.Namespace.getNamespace(prefix, prefix);
                return new Element(localName, xn);
            } else {
                return new Element(internalize(qName));
            }
        }

        /**
         * Namespace declarations, xmlns and xmlns:p, are not stored as attributes. Other prefixed
         * attributes get the prefix-as-URI namespace, as elements do.
         */
        private void addAttribute(Element node, String qName, String value) {
            int colonPosition = qName.indexOf(':');
            if (colonPosition >= 0) {
                String prefix = internalize(qName.substring(0, colonPosition));
                String localName = internalize(qName.substring(colonPosition + 1));
                if ("xmlns".equals(prefix)) {
                    org.jdom2.Namespace.getNamespace(localName, localName);
                } else {
                    prefixMap.addNamespace(prefix, prefix);
                    Namespace xn = "xml".equals(prefix) ? org.jdom2.Namespace.XML_NAMESPACE : org.jdom2.Namespace.getNamespace(prefix, prefix);
                    node.setAttribute(localName, value, xn);
                }
            } else {
                if (!"xmlns".equals(qName)) {
                    node.setAttribute(internalize(qName), value);
                }
            }
        }

        @Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		    // Text gathered so far for the parent is flushed before the child starts, so it lands
		    // in the parent ahead of the child and document order is kept.
		    if (this.textContentGluer.size() > 0) {
                StringBuilder parentText = this.textContentGluer.peek();
		        String text = parentText.toString();
		        parentText.delete(0, parentText.length());
                if (text.length() > 0) {
                    emitCharacters(text);
                }
            }
            this.textContentGluer.push(new StringBuilder());
			Element node = createElement(qName);
			for (int i = 0; i < atts.getLength(); i++) {
                addAttribute(node, atts.getQName(i), atts.getValue(i));
            }
            this.hasSubElements = false;
			try {

				// The first element is not stacked when the stream has no top-level element of its own
				boolean nodePushedOnStack = true;
				if (!this.hasSeenTheRootElement) {
					this.hasSeenTheRootElement = true;
					nodePushedOnStack = false;
				}
				else {
					this.domStack.pushAndAddAsChild(node);
				}
				
				// If not yet accumulating, check whether the current element is the one targeted by the rootPath
				if (!this.rootElementAccumulator.isAccumulating()) {
					// The XPath runs against the partial document, which holds the current path
					// plus anything the helpers kept.
					Object match = this.rootElementTarget.matches(stackedElementDocument, node);
					// A result holding other nodes, for example elements the capture helper kept
					// in the tree, does not start a row.
					if (match instanceof List && ((List<?>)match).size() == 1 && ((List<?>)match).get(0) == node) {
						this.rootElementAccumulator.startNode(node);
                        // Node is re-pushed once the ancestors have been captured
                        this.domStack.pop(true);
                        // On first element, dump columns parent
                        accumulationRow = this.rootElementHandler.handleAncestors(node, this.captureParentsHelper);
                        this.domStack.pushAndAddAsChild(node);
					}
				}

				// The helper sees only elements outside the extracted subtree, never the extracted
				// element itself or the stream-mode wrapper. This matches endElement, which skips
				// the same elements.
				if (nodePushedOnStack && !this.rootElementAccumulator.isAccumulating()) {
                    this.captureParentsHelper.startElement(this.stackedElementDocument, qName, node);
                }
                
			}
			catch (JaxenException | JSONException e) {
                throw new WrappedExceptionAsSAXException(e);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

		    // Flushing before peek attaches the closing element's trailing text to that element.
		    String pendingText = this.textContentGluer.pop().toString();
		    if (pendingText.length() > 0) {
		        emitCharacters(pendingText);
		    }

			// Null only for the stream-mode wrapper, which was never pushed.
			Element node = this.domStack.peek();
			// At the extracted element's own end the accumulator still reports accumulating, so
			// helpers get no end event for it, just as they got no start event.
			if (node != null && !this.rootElementAccumulator.isAccumulating()) {
			    try {
                    this.captureParentsHelper.endElement(qName, node, this.hasSubElements);
                } catch (JSONException e) {
			        throw new WrappedExceptionAsSAXException(e);
                }
            }

            boolean rowFinished = false;

			// handleContent runs while the element is still attached, so absolute XPaths evaluated
			// from it can also reach the ancestors kept in the tree.
			if (this.rootElementAccumulator.endElement(node)) {
			    this.rootElementHandler.handleContent(accumulationRow, this.rootElementAccumulator.getAccumulatedNode());
                accumulationRow = null;
                rowFinished = true;
			}
			// The element is detached after a finished row, or when it is outside any accumulation
			// and the helper does not want it. Otherwise it stays attached, so the subtree being
			// built is complete. Example with no capture: each item's children stay until item
			// ends, and item is detached after its row is emitted.
			this.domStack.pop(rowFinished || (
                    (
                            (!this.rootElementAccumulator.isAccumulating() && !this.captureParentsHelper.isCapturing())
                    ) && !this.captureParentsHelper.wantsToKeep(qName, node)
            ));
			this.hasSubElements = true;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
            // Only buffers the text; it becomes a node in emitCharacters.
            this.textContentGluer.peek().append(ch, start, length);
		}

		private void emitCharacters(String text) throws SAXException {
            // Text is attached only where something may read it: inside the accumulated element,
            // inside an ancestor the XPath helper is accumulating, or when the helper keeps text.
            // Otherwise it is dropped.
            if (this.rootElementAccumulator.isAccumulating() || this.captureParentsHelper.isCapturing() || this.captureParentsHelper.wantsToKeep(null, null)) {
                if (this.domStack.peek() != null) {
                    Text node = new Text(text);
                    this.domStack.peek().addContent(node);
                    // The helper is told only about text outside the extracted element.
                    if (!this.rootElementAccumulator.isAccumulating()) {
                        try {
                            this.captureParentsHelper.characters(this.stackedElementDocument, node);
                        } catch (JaxenException | JSONException e) {
                            throw new WrappedExceptionAsSAXException(e);
                        }
                    }
                }
            }
		}

        @Override
		public void endDocument() throws SAXException {
            // Reports the final row count once parsing reaches the end of the document.
            this.rootElementHandler.finish();
        }
    }

    /**
     * Examples: <price>12</price> gives 12, while <price cur="EUR">12</price>, an empty <price/>
     * and an element with any child element all give null.
     */
    private String extractValueFromTextOnlyNode(Element element) {
        if (element.getAttributes().size() > 0 || element.getContentSize() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        List<Content> childNodes = element.getContent();
        for (Content childNode : childNodes) {
            if (!(childNode instanceof Text)) return null;
            sb.append(((Text)childNode).getText());
        }
        return sb.toString();

    }

    /**
     * Keys are qualified names, such as xml:lang. Lifted children are applied after the
     * attributes, so on a clash the child's value wins and a warning is recorded.
     */
    protected Map<String, String> extractAttributes(Element element, Map<String, String> liftedSubElements) {
        Map<String, String> extracted = Maps.newHashMap();

        //We read the element attributes
        List<Attribute> attributeNodes = element.getAttributes();
        for (Attribute attributeNode : attributeNodes) {
            extracted.put(attributeNode.getQualifiedName(), attributeNode.getValue());
        }

        //We read the sub-elements that have to be lifted
        //Conflict resolution: the lifted sub-element overwrites the attribute
        for (Map.Entry<String, String> lifted : liftedSubElements.entrySet()) {
            if (extracted.containsKey(lifted.getKey())) {
                warnContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_DATA,
                        "The value from a text-only node has overwritten the value from an attribute '"
                                + lifted.getKey() + "' on a '" + element.getQualifiedName() + "'",
                        null
                        );
            }
            extracted.put(lifted.getKey(), lifted.getValue());
        }

        return extracted;
    }

    /**
     * Example in short text mode: the children <a>1</a><b>2</b><b>3</b><c x="y">4</c> lift only a
     * as 1, since b repeats and c has an attribute. The result is empty when short text mode is
     * off.
     */
    protected Map<String, String> extractSubElementsToLiftToAttribute(Element element) {
        Map<String, String> extracted = Maps.newHashMap();
        if (shortTextMode) {
            Set<String> tags = Sets.newHashSet();
            List<Content> childNodes = element.getContent();
            for (Content childNode : childNodes) {
                if (!(childNode instanceof Element)) continue;
                Element child = (Element)childNode;
                String text = extractValueFromTextOnlyNode(child);
                if (text != null) {
                    //Tags appearing more than once are not lifted
                    String tag = child.getQualifiedName();
                    if (tags.contains(tag)) {
                        // A tag seen a second time is removed, and because it stays in tags, later
                        // occurrences never add it back.
                        extracted.remove(tag);
                    } else {
                        tags.add(tag);
                        extracted.put(tag, text);
                    }
                }
            }
        }
        return extracted;
    }

    /**
     * Groups the remaining child elements by qualified name in document order. Every child whose
     * tag was lifted is skipped, so lifted values are not repeated.
     */
    protected Map<String, List<Element>> extractSubElements(Element element, Map<String, String> liftedSubElements) {
        Map<String, List<Element>> extracted = Maps.newHashMap();

        List<Content> childNodes = element.getContent();
        for (Content childNode : childNodes) {
            if (!(childNode instanceof Element)) continue;
            Element child = (Element)childNode;
            String nodeName = child.getQualifiedName();
            //skip if the node was lifted
            if (liftedSubElements.containsKey(nodeName)) continue;
            //otherwise, add to the list
            if (!extracted.containsKey(nodeName)) {
                extracted.put(nodeName, new ArrayList<Element>());
            }
            extracted.get(nodeName).add(child);
        }
        return extracted;
    }

    /**
     * Joins the direct text children in order. A whitespace-only text node is skipped whole, while
     * text with content keeps its surrounding whitespace.
     */
    protected String extractTextContent(Element element) {
        StringBuilder sb = new StringBuilder();
        List<Content> childNodes = element.getContent();
        for (Content childNode : childNodes) {
            if (!(childNode instanceof Text)) continue;
            Text child = (Text)childNode;
            String text = child.getText();
            if (!whitespace.matcher(text).matches()) {
                sb.append(text);
            }
        }
        return sb.toString();
    }

    /**
     * Example: <a id="1"><b>x</b><c/><c/></a> in short text mode gives {id:1, b:x, c:[{},{}]}.
     * With expectOnlyOneSubElementPerTag the c key is left out because two c elements exist; the
     * flag applies only at this level, since the recursive calls pass false.
     */
    protected JSONObject extractAll(Element element, boolean recurse, boolean expectOnlyOneSubElementPerTag) {
        JSONObject extracted = new JSONObject();

        Map<String, String> liftedSubElements = extractSubElementsToLiftToAttribute(element);

        Map<String, String> attributes = extractAttributes(element, liftedSubElements);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            extracted.put(attribute.getKey(), attribute.getValue());
        }

        String text = extractTextContent(element);
        if (text != null && text.length() > 0) {
            extracted.put(TEXT_CONTENT_COLUMN_NAME, text);
        }

        if (recurse) {
            Map<String, List<Element>> subElements = extractSubElements(element, liftedSubElements);
            for (Map.Entry<String, List<Element>> subElement : subElements.entrySet()) {
                List<JSONObject> subElementList = Lists.newArrayList();
                for (Element node : subElement.getValue()) {
                    subElementList.add(extractAll(node, recurse, false));
                }
                if (expectOnlyOneSubElementPerTag) {
                    if (subElementList.size() == 1) {
                        extracted.put(subElement.getKey(), subElementList.get(0));
                    }
                } else {
                    extracted.put(subElement.getKey(), subElementList);
                }
            }
        }

        return extracted;
    }

    /**
     * Turns one XPath result item into a JSON-ready value: elements and documents become objects,
     * an attribute becomes a one-key object, text stays a string, and any other item yields null.
     */
    private Object extractContent(Object node) {
        if (node instanceof Element) {
            return extractAll((Element)node, true, false);
        } else if (node instanceof org.jdom2.Attribute) {
            JSONObject attributeObject = new JSONObject();
            attributeObject.put(((Attribute) node).getQualifiedName(), ((Attribute) node).getValue());
            return attributeObject;
        } else if (node instanceof org.jdom2.Text) {
            return ((Text) node).getText();
        } else if (node instanceof org.jdom2.Document) {
            if (((org.jdom2.Document) node).hasRootElement()) {
                return extractAll(((org.jdom2.Document) node).getRootElement(), true, false);
            }
            return new JSONObject();
        } else {
            return null;
        }
    }

    /**
     * Turns each completed extracted element into a row: handleAncestors creates the row and fills
     * context columns when the element starts, handleContent adds its content through convert and
     * emits it, and finish reports the end.
     */
    private abstract class RootElementHandler {
        private final RowFactory rf;
        protected final ColumnFactory cf;
        private final ProcessorOutput out;
        private final ArchiveCapableObserver observer;
        private long emittedCount = 0;
        private final JDOM2XPath[] ancestorColumnExpressions;
        private final String[] ancestorColumnNames;

        /**
         * Ancestor XPaths are compiled here with the same blank-side checks as the XPath helper,
         * so a bad mapping fails when the handler is built, before parsing starts.
         */
        public RootElementHandler(ProcessorOutput out, ColumnFactory cf, RowFactory rf, ArchiveCapableObserver observer) throws Exception {
            this.out = out;
            this.cf = cf;
            this.rf = rf;
            this.observer = observer;
            if (ancestorsXPaths != null) {
                this.ancestorColumnExpressions = new JDOM2XPath[ancestorsXPaths.size()];
                this.ancestorColumnNames = new String[ancestorsXPaths.size()];
                for (int i = 0; i < ancestorsXPaths.size();) {
                    String xpath = ancestorsXPaths.get(i).from == null ? null : ancestorsXPaths.get(i).from.trim();
                    String name = ancestorsXPaths.get(i).to == null ? null : ancestorsXPaths.get(i).to.trim();
                    xpath = xpath == null || xpath.length() != 0 ? xpath : null;
                    name = name == null || name.length() != 0 ? name : null;
                    if (xpath == null || name == null) {
                        if (name != null) {
                            throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_FORMAT_CONFIG, "Incomplete parent XPath mapping" +
                                    ", xpath expression not set for column '" + name + "'");
                        }
                        if (xpath != null) {
                            throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_FORMAT_CONFIG, "Incomplete parent XPath mapping" +
                                    ", column name not set for '" + xpath + "'");
                        }
                        throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_FORMAT_CONFIG, "Incomplete parent XPath mapping ");

                    }
                    this.ancestorColumnNames[i] = name;
                    this.ancestorColumnExpressions[i] = new JDOM2XPath(xpath);
                    this.ancestorColumnExpressions[i].setNamespaceContext(prefixMap);
                    i++;
                }
            } else {
                this.ancestorColumnExpressions = null;
                this.ancestorColumnNames = null;
            }
        }

        public abstract void convert(Object xmlNode, Row r) throws JaxenException;

        /**
         * Called at the extracted element's start, after that element was detached, so the helpers
         * record the context as it stands just above the element.
         */
        public Row handleAncestors(Element accumulationNode, CaptureParentsHelper captureParentsHelper) throws SAXException {
            Row r = rf.row();
            try {
                captureParentsHelper.fillRow(r, cf, accumulationNode);
                return r;
            } catch (Exception e) {
                throw new WrappedExceptionAsSAXException(e);
            }
        }

        /**
         * The limit is checked after convert but before emitting, using the number of rows already
         * emitted. When the check fails no row is emitted, and parsing stops through
         * EmissionLimitAsSAXException.
         */
        public void handleContent(Row r, Object accumulationNode) throws SAXException {
            try {
                convert(accumulationNode, r);
                if (!observer.checkLimit(emittedCount)) {
                    throw new EmissionLimitAsSAXException();
                }
                emittedCount++;
                out.emitRow(r);
                observer.onInterval(emittedCount);
            } catch (ParserConfigurationException | IOException e) {
                // I/O and parser configuration failures become a plain SAXException with the cause
                // chain in its message; doExtractStream does not catch it, so it reaches the
                // caller as a SAXException.
                throw new SAXException("Failed to read element from xml stream : " + ExceptionUtils.getMessageWithCauses(e), e);
            } catch (EmissionLimitAsSAXException e) {
                // Rethrown as it is, so that the general catch below does not wrap it and
                // doExtractStream can still recognize the limit.
                throw e;
            } catch (Exception e) {
                throw new WrappedExceptionAsSAXException(e);
            }
        }

        public void finish() throws SAXException {
            try {
                observer.onEnd(emittedCount);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the wrapped exception ends parsing.
                Thread.currentThread().interrupt();
                throw new WrappedExceptionAsSAXException(e);
            }
        }
    }

    /**
     * Gives one column per attribute and lifted child, xml_text for the element's own text, and
     * one JSON array column per remaining child tag. Example: <book
     * id="7"><title>T</title><author>A</author><author>B</author></book> gives id=7, title=T and
     * author=[{xml_text:A},{xml_text:B}].
     */
    private class SimpleRootElementHandler extends RootElementHandler {

        public SimpleRootElementHandler(ProcessorOutput out, ColumnFactory cf, RowFactory rf, ArchiveCapableFormatExtractor.ArchiveCapableObserver observer)
                throws Exception {
            super(out, cf, rf, observer);
        }

        @Override
        public void convert(Object xmlNode, Row r) {
            Map<String, String> liftedSubElements = extractSubElementsToLiftToAttribute((Element)xmlNode);

            Map<String, String> attributes = extractAttributes((Element) xmlNode, liftedSubElements);
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                Column c = this.cf.column(attribute.getKey());
                r.put(c, attribute.getValue());
            }

            String text = extractTextContent((Element) xmlNode);
            if (text != null && text.length() > 0) {
                Column c = this.cf.column(TEXT_CONTENT_COLUMN_NAME);
                r.put(c, text);
            }

            Map<String, List<Element>> childrenByTag = extractSubElements((Element) xmlNode, liftedSubElements);
            for (Map.Entry<String, List<Element>> children : childrenByTag.entrySet()) {
                List<JSONObject> subElementList = Lists.newArrayList();
                for (Element node : children.getValue()) {
                    subElementList.add(extractAll(node, true, false));
                }
                Column c = this.cf.column(children.getKey());
                // An array is written even when only one child has that tag.
                r.put(c, new JSONArray(subElementList).toString());
            }
        }
    }

    /**
     * Fills each configured column from its own XPath, evaluated with the extracted element as
     * context.
     */
    private class ExplicitColumnsRootElementHandler extends RootElementHandler {
        private final JDOM2XPath[] columnExpressions;
        private final String[] columnNames;
        private final boolean[] columnUnicities;

        @SuppressWarnings({ "unchecked" })
        public ExplicitColumnsRootElementHandler(ProcessorOutput out, ColumnFactory cf, RowFactory rf, ArchiveCapableObserver observer) throws Exception {
            super(out, cf, rf, observer);
            this.columnExpressions = new JDOM2XPath[explicitXPaths.size()];
            this.columnNames = new String[explicitXPaths.size()];
            this.columnUnicities = new boolean[explicitXPaths.size()];
            for (int i = 0; i < explicitXPaths.size();) {
                String xpath = explicitXPaths.get(i).from == null ? null : explicitXPaths.get(i).from.trim();
                String name = explicitXPaths.get(i).to == null ? null : explicitXPaths.get(i).to.trim();
                xpath = xpath == null || xpath.length() != 0 ? xpath : null;
                name = name == null || name.length() != 0 ? name : null;
                if (xpath == null || name == null) {
                    if (name != null) {
                        throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_FORMAT_CONFIG, "Incomplete column XPath mapping" +
                                ", xpath expression not set for column '" + name + "'");
                    }
                    if (xpath != null) {
                        throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_FORMAT_CONFIG, "Incomplete column XPath mapping" +
                                ", column name not set for '" + xpath + "'");
                    }
                    throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_FORMAT_CONFIG, "Incomplete column XPath mapping ");

                }
                this.columnNames[i] = name;
                this.columnUnicities[i] = explicitXPaths.get(i).unique;
                this.columnExpressions[i] = new JDOM2XPath(xpath);
                this.columnExpressions[i].setNamespaceContext(prefixMap);
                i++;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void convert(Object xmlNode, Row r) throws JaxenException {
            for (int i = 0; i < this.columnNames.length; i++) {
                Object foundSet = null;
                try {
                    // Relative paths start from the extracted element. An unresolvable name leaves
                    // foundSet null, and the column is skipped.
                    foundSet = this.columnExpressions[i].evaluate(xmlNode);
                } catch (UnresolvableException e) { }
                // Results that are not lists, such as the number returned by count(), are ignored.
                if (foundSet != null && foundSet instanceof List<?>) {
                    List<Object> founds = (List<Object>)foundSet;
                    Object contents = null;
                    Object contentOverflow = null;
                    // Example with unique on and matches T1, T2 and T3: the column gets T1's
                    // content, and the _OVERFLOW column gets a JSON array of T2 and T3. With
                    // unique off, the column gets all three as one array. No match writes nothing.
                    if (this.columnUnicities[i]) {
                        if (founds.size() >= 1) {
                            contents = extractContent(founds.get(0));
                        }
                        if (founds.size() > 1) {
                            JSONArray contentList = new JSONArray();
                            for (int j = 1; j < founds.size(); j++) {
                                contentList.put(extractContent(founds.get(j)));
                            }
                            contentOverflow = contentList;
                        }
                    } else {
                        if (founds.size() > 0) {
                            JSONArray contentList = new JSONArray();
                            for (Object found : founds) {
                                contentList.put(extractContent(found));
                            }
                            contents = contentList;
                        }
                    }
                    if (contents != null) {
                        r.put(cf.column(this.columnNames[i]), contents.toString());
                    }
                    if (contentOverflow != null) {
                        r.put(cf.column(this.columnNames[i] + "_OVERFLOW"), contentOverflow.toString());
                    }
                }
            }
        }
    }

    /**
     * Runs one SAX pass over the stream. It returns true once the whole input has been read and
     * false when the emission limit stopped it; otherwise it rethrows the original exception that
     * a callback wrapped.
     */
    @Override
    protected boolean doExtractStream(InputStreamWithContextInfo isn, ProcessorOutput out, ColumnFactory cf, RowFactory rf,
                                      final ArchiveCapableObserver observer) throws Exception {    	
        InputStream is = isn.getInputStream();
        


		// Disable XXE in parser
		SAXParserFactory parserFactory = getSAXParserFactory();
        SAXParser parser = parserFactory.newSAXParser();

        // The three JSON capture modes need a target column; this check runs before any input is
        // read.
        if ((ancestorCapture == Config.AncestorContextCapture.ARRAY || ancestorCapture == Config.AncestorContextCapture.OBJECT || ancestorCapture == Config.AncestorContextCapture.FULL_OBJECT)
                && (ancestorsCaptureColumn == null || ancestorsCaptureColumn.length() == 0)) {
            throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_FORMAT_CONFIG, "The column for parents must be defined");
        }

        InputStream xmlStream = is;
        if (hasNoTopLevelElement) {
            Vector<InputStream> streams = new Vector<>();
            // The declaration names the configured charset and the wrapper bytes are encoded with
            // it, so the whole sequence is decoded with that charset. Example: utf-8 is written as
            // UTF-8, Java's canonical name for it.
            streams.add(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"" + Charset.forName(charset).name() + "\"?><root>").getBytes(charset)));
            streams.add(is);
            streams.add(new ByteArrayInputStream("</root>".getBytes(charset)));
            xmlStream = new SequenceInputStream(streams.elements());
        }

        try {
            RootElementHandler handler;
            CaptureParentsHelper captureParent;
            InputSource xmlSource;
            // A Reader hands the parser characters already decoded with the configured charset, so
            // the encoding declared in the file does not apply. In stream mode the synthetic
            // declaration already fixes the charset.
            if (!hasNoTopLevelElement && overrideFileCharset) {
                xmlSource = new InputSource(new InputStreamReader(xmlStream, charset));
                xmlSource.setEncoding(charset);
            } else {
                xmlSource = new InputSource(xmlStream);
            }
            if (explicitXPaths == null) {
                handler = new SimpleRootElementHandler(out, cf, rf, observer);
            } else {
                handler = new ExplicitColumnsRootElementHandler(out, cf, rf, observer);
            }
            // EXPLICIT capture with no mapping list falls through to no capture.
            if (ancestorCapture == Config.AncestorContextCapture.EXPLICIT && ancestorsXPaths != null) {
                captureParent = new CaptureParentsAsXPathHelper();
            } else if (ancestorCapture == Config.AncestorContextCapture.COLUMNS) {
                captureParent = new CaptureParentsAsColumnsHelper();
            } else if (ancestorCapture == Config.AncestorContextCapture.ARRAY && ancestorsCaptureColumn != null) {
                captureParent = new CaptureParentsAsArrayHelper();
            } else if (ancestorCapture == Config.AncestorContextCapture.OBJECT && ancestorsCaptureColumn != null) {
                captureParent = new CaptureParentsAsObjectHelper();
            } else if (ancestorCapture == Config.AncestorContextCapture.FULL_OBJECT && ancestorsCaptureColumn != null) {
                captureParent = new CaptureParentsAsFullContextObjectHelper();
            } else {
                captureParent = new NoOpCaptureParentsHelper();
            }

            // The filter and the helper hold state for a single parse, which is why a fresh pair
            // is built on each call.
            parser.parse(xmlSource, new RootElementFilter(handler, captureParent));
            return true;
        } catch (WrappedExceptionAsSAXException e) {
            // Unwrapping lets the caller see the original exception type rather than a
            // SAXException.
            throw e.wrappedException;
        } catch (EmissionLimitAsSAXException e) {
            return false;
        }
    }

    /**
     * Builds a factory whose parsers do not fetch external DTDs. External general and parameter
     * entities and XInclude are also turned off unless an application parameter explicitly allows
     * them; that parameter defaults to false.
     */
    public static SAXParserFactory getSAXParserFactory() throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // This Xerces feature stops external DTDs from being loaded even though the parser does
        // not validate.
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        if (! ApplicationConfigurator.getParams().getBoolParam("dku.security.xml.dangerous.allowUnsafeExternalEntities", false)) {
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setXIncludeAware(false);
        }
        
        return parserFactory;
    }
}
