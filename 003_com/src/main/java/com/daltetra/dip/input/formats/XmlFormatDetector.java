/*
 * Builds an XML format candidate for a file and suggests which element path holds repeated
 * records. sniff parses the decompressed head of the file with SAX into a PathSniffer. The sniffer
 * keeps the open-element stack, the attribute names seen at each path and, per nesting depth, how
 * often each path closed while having children or attributes. getPossibleXPaths flattens those
 * counts into a JSON array ordered by depth and then by count, and detect takes the first entry
 * seen more than once as rootPath.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.FSDatasetUtils;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.CountingInputStream;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlFormatDetector implements FileBasedFormatDetector {

    /**
     * Byte cap for both the decompressed head stream and the count checked at each element start.
     */
    private static long detectionLimit = 10*1000*1000;

    private class PathSniffer extends DefaultHandler {
        private final List<Map<String, Integer>> pathCounts = Lists.newArrayList();
        private final Map<String, Set<String>> attributes = Maps.newHashMap();
        private final Stack<String> elements = new Stack<String>();
        /**
         * sniff wraps the parser's input in this same stream, so startElement can see how many
         * bytes the parser has consumed.
         */
        private final CountingInputStream countingXmlStream;
        /**
         * True from an element's start until any element ends, and only if that element had no
         * attributes; endElement relies on it.
         */
        private boolean couldBeLeafNode;
        private final String charset;

        public PathSniffer(CountingInputStream countingXmlStream, String charset) {
            this.countingXmlStream = countingXmlStream;
            this.charset = charset;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // Going past the cap throws and aborts the parse; sniff catches that and keeps the
            // counts gathered so far.
            if (countingXmlStream.getByteCount() > detectionLimit) {
                throw new SAXException("Limit for detection reached");
            }

            elements.push(qName);
            // The path joins the whole stack, for example /catalog/book for a book inside catalog,
            // so the same name under different parents is tracked separately.
            String xpath = "/" + Joiner.on("/").join(elements);

            // Every started path gets an entry here, which guarantees getPossibleXPaths finds a
            // set for each counted path.
            if (!attributes.containsKey(xpath)) {
                attributes.put(xpath, new HashSet<String>());
            }
            Set<String> attributeNames = attributes.get(xpath);

            for (int i = 0; i < atts.getLength(); i++) {
                String attName = atts.getQName(i);
                attributeNames.add(attName);
            }

            couldBeLeafNode = atts.getLength() == 0;
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (elements.size() > 0) {
                // The flag is still true only for an element with no attributes and no child,
                // since a child's end resets it. Such leaves are not counted:
                // <book><title/></book> counts /book but not /book/title.
                if (!couldBeLeafNode) {
                    String xpath = "/" + Joiner.on("/").join(elements);
                    // Depth is measured before the pop, so the root element has depth 1 and index
                    // 0 of pathCounts always stays an empty map.
                    int depth = elements.size();
                    for (int i = pathCounts.size(); i <= depth; i++) {
                        pathCounts.add(new HashMap<String, Integer>());
                    }

                    Map<String, Integer> pathCountsByDepth = pathCounts.get(depth);
                    pathCountsByDepth.put(xpath, (pathCountsByDepth.containsKey(xpath) ? pathCountsByDepth.get(xpath) : 0) + 1);
                }
                elements.pop();
            }
            couldBeLeafNode = false;
        }
    }

    private PathSniffer sniff(final FSDatasetUtils.PathsBasedSplit split, final FSPath path, final String charsetOverride) throws Exception {
        EnrichedInputStream eis = split.getStreamForPath(path);
        InputStream xmlStream = eis.decompressedHeadStream(detectionLimit);
        SAXParserFactory parserFactory = XmlFormatExtractor.getSAXParserFactory();
        SAXParser parser = parserFactory.newSAXParser();

        CountingInputStream countingXmlStream = new CountingInputStream(xmlStream);
        InputSource xmlSource = new InputSource(countingXmlStream);
        if (charsetOverride != null) {
            xmlSource.setEncoding(charsetOverride);
        }

        PathSniffer sniffer = new PathSniffer(countingXmlStream, charsetOverride);
        try {
            // SAXParseException is a subclass of SAXException, so the first handler below takes
            // malformed-input errors and the second takes the limit abort.
            parser.parse(xmlSource, sniffer);
        } catch (SAXParseException e) {
            // Reparsing with utf8
            if (charsetOverride == null) {
                // Only the first attempt retries, once, with UTF-8 and a fresh sniffer. That
                // charset then stays on the sniffer, and detect copies it into the config. A
                // second parse error falls through and returns the partial sniffer.
                return sniff(split, path, "utf-8");
            }
        } catch (SAXException e) {
        }

        return sniffer;
    }

    private JSONArray getPossibleXPaths(final PathSniffer sniffer)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException, SAXException, IOException, JSONException {
        JSONArray possibleXPaths = new JSONArray();
        for (int i = 0; i < sniffer.pathCounts.size(); i++) {

            Map<String, Integer> pathCountsByDepth = sniffer.pathCounts.get(i);
            List<JSONObject> candidates = Lists.newArrayList();
            for (Map.Entry<String, Integer> pathWithCount: pathCountsByDepth.entrySet()) {
                JSONObject pathCountPair = new JSONObject();
                pathCountPair.put("xpath", pathWithCount.getKey());
                pathCountPair.put("count", pathWithCount.getValue());
                pathCountPair.put("depth", i);

                JSONArray attributesFound = new JSONArray();
                for (String att: sniffer.attributes.get(pathWithCount.getKey())) {
                    attributesFound.put(att);
                }

                pathCountPair.put("attributes", attributesFound);
                candidates.add(pathCountPair);
            }

            // Within one depth, higher counts come first and ties are ordered by xpath text. For
            // example, counts of 5, 3 and 3 give /a/b (5), then /a/c and /a/d.
            Collections.sort(candidates, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    int countDiff = 0;
                    try {
                        countDiff = b.getInt("count") - a.getInt("count");
                        return countDiff != 0 ? countDiff : a.getString("xpath").compareTo(b.getString("xpath"));
                    } catch (JSONException e) {
                        return 0;
                    }
                }
            });

            // Depth groups are appended from shallow to deep, so shallower paths always come
            // before deeper ones in the result.
            for (JSONObject candidate: candidates) {
                possibleXPaths.put(candidate);
            }
        }

        return possibleXPaths;
    }

    @Override
    public Map<String, String> recomputeMetadata(AuthCtx authCtx, String autodetectedFormatId, Dataset dataset, FSDatasetUtils.PathsBasedSplit split, FSPath path, String filename) throws Exception {
        // Only the xml format gets metadata, and any other id yields null. Sniffing errors
        // propagate here instead of being swallowed as in detect.
        if (autodetectedFormatId.equals("xml")) {
            JSONArray possibleXPaths = getPossibleXPaths(sniff(split, path, null));

            Map<String, String> meta = Maps.newHashMap();
            meta.put("possibleXPaths", possibleXPaths.toString());
            return meta;
        }
        return null;
    }

    @Override
    public List<InputFormatsDetector.FormatWithMetadata> detect(Dataset dataset, FSDatasetUtils.PathsBasedSplit split, FSPath path, String filename) throws Exception {
        InputFormatsDetector.FormatWithMetadata fwm = new InputFormatsDetector.FormatWithMetadata();
        XmlFormatExtractor.Config config = new XmlFormatExtractor.Config();

        fwm.type = "xml";

        try {
            PathSniffer sniffer = sniff(split, path, null);
            JSONArray possibleXPaths = getPossibleXPaths(sniffer);

            fwm.metadata.put("possibleXPaths", possibleXPaths.toString());
            config.rootPath = null;

            // Non-null only when sniff had to retry with utf-8.
            if (sniffer.charset != null) {
                config.overrideFileCharset = true;
                config.charset = sniffer.charset;
            }

            // Takes the shallowest, most frequent path seen more than once. For example, a root
            // /catalog counted once and /catalog/book counted 40 times give rootPath
            // /catalog/book.
            for (int i = 0; i < possibleXPaths.length(); i++) {
                if (((JSONObject) possibleXPaths.get(i)).getInt("count") > 1) {
                    config.rootPath = ((JSONObject) possibleXPaths.get(i)).getString("xpath");
                    break;
                }
            }

        } catch (Exception e) {

        }

        // Any failure above still yields a single xml candidate, carrying the config as built up
        // to that point.
        fwm.params = config;

        return Lists.newArrayList(fwm);
    }
}
