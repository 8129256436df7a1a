/*
 * Parses XML from bytes, streams or strings into DOM documents and writes documents back to text,
 * using one set of factories and a builder per thread, held in a ThreadLocal. Each parse takes the
 * thread's instance, resets its builder and installs a resolver that returns empty content for
 * every external entity. Whether external entity features are switched off comes from a
 * configuration flag read when a thread's instance is built.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.ApplicationConfigurator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtils {
    /**
     * Created only through getStupid, so a builder is never shared between threads, since a
     * DocumentBuilder is not guaranteed to be thread-safe.
     */
    private static class StupidityFactory {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        TransformerFactory tFactory = TransformerFactory.newInstance();
        DocumentBuilder builder;

        StupidityFactory(){
            try {
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // The flag is read once per thread, when this constructor runs, and threads that
                // already built an instance keep the value they saw. With the default false,
                // external general and parameter entities and XInclude are turned off; with true
                // they stay at the factory defaults.
                final boolean allowUnsafeExternalEntities = ApplicationConfigurator.getParams().getBoolParam("dku.security.xml.dangerous.allowUnsafeExternalEntities", false);
                if (!allowUnsafeExternalEntities) {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setXIncludeAware(false);
                }
                builder = factory.newDocumentBuilder();
            } catch (Throwable e1) {
                throw new Error("Could not create XML document builder (this may be due to the presence of additional JARs which are incompatible with DSS)", e1);
            }
        }
    }

    private static final ThreadLocal<StupidityFactory> threadLocalStupidity = new ThreadLocal<XMLUtils.StupidityFactory>();

    /**
     * Creates the thread's instance on first use; later calls on the same thread return that same
     * object.
     */
    private static StupidityFactory getStupid() {
        StupidityFactory sf = threadLocalStupidity.get();
        if (sf == null) {
            sf = new StupidityFactory();
            threadLocalStupidity.set(sf);
        }
        return sf;
    }

    public static Document parse(byte[] in) throws SAXException, IOException {
        return parse(new ByteArrayInputStream(in));
    }

    public static Document parse(InputStream is) throws SAXException, IOException {
        StupidityFactory sf = getStupid();
        sf.builder.reset(); // the builder is reused by every parse on this thread
        // The resolver is installed on every call, after reset has cleared any earlier one. Its
        // empty reader makes every external reference resolve to no content instead of being read.
        sf.builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document document = sf.builder.parse(is);
        return document;
    }

    public static Document parse(String input) throws SAXException, IOException {
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(input));
        StupidityFactory sf = getStupid();
        sf.builder.reset(); // the builder is reused by every parse on this thread
        sf.builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return sf.builder.parse(is);
    }

    public static String writeToString(Document document) throws TransformerException {
        StupidityFactory sf = getStupid();
        StringWriter swr = new StringWriter();
        Transformer transformer;
        try {
            // A new Transformer is built on every call. With no stylesheet it copies the DOM
            // unchanged into the writer.
            transformer = sf.tFactory.newTransformer();
        } catch (TransformerConfigurationException e1) {
            throw new Error("Could not create XML transformer (this may be due to the presence of additional JARs which are incompatible with DSS)", e1);
        }
        transformer.transform(new DOMSource(document), new StreamResult(swr));
        return swr.toString();
    }
}
