package com.daltetra.dip.scoring.exports.pmml;

import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLConstants;

import java.beans.Transient;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XML {

    /**
     * Each class's fields are pushed to the front in reverse, so the result lists the topmost
     * superclass's fields first and each class's fields in the order getDeclaredFields returns
     * them.
     */
    private static List<Field> getAllFields(Class<?> c) {
        Deque<Field> fieldList = new ArrayDeque<>();
        do {
            Field[] fields = c.getDeclaredFields();
            ArrayDeque<Field> currentList = new ArrayDeque<>(fields.length);
            for (Field field : fields) {
                currentList.add(field);
            }
            Iterator<Field> revIt = currentList.descendingIterator();
            while (revIt.hasNext()) {
                fieldList.addFirst(revIt.next());
            }
            c = c.getSuperclass();
        } while (c != null);

        return new ArrayList<>(fieldList);
    }

    /**
     * Runtime retention is required because objectToNode looks these annotations up reflectively.
     */
    @Target({ ElementType.FIELD })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Attribute {
    }

    @Target({ ElementType.FIELD })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Element {
    }

    /**
     * Gives the tag name for a type; a nested object with this annotation uses it instead of the
     * field name.
     */
    @Target({ ElementType.TYPE })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Named {
        String name();
    }

    /**
     * Lets a value build its own node; the tag comes from getName, not from the field name.
     */
    public interface XMLPrimitive {
        String getName();

        Node toNode(Document dom, String name);
    }

    /**
     * A field holding one of these becomes an attribute with the object's own name and value,
     * whatever the field is called or annotated.
     */
    public interface CustomAttribute {
        String getName();

        String getValue();
    }

    static Node textToNode(Document dom, String text, String name) {
        org.w3c.dom.Element e = dom.createElement(name);
        e.appendChild(dom.createTextNode(text));
        return e;
    }

    /**
     * A list writes one sibling node per item, all under the same tag. Strings and numbers become
     * text-only elements. Other objects recurse through objectToNode.
     */
    static void appendContents(Document dom, Node parent, Object o, String name) {
        if (o instanceof List) {
            for (Object sub : (List<?>) o) {
                appendContents(dom, parent, sub, name);
            }
        } else if (o instanceof String || o instanceof Number) {
            parent.appendChild(textToNode(dom, o.toString(), name));
        } else if (o instanceof XMLPrimitive xp) {
            parent.appendChild(xp.toNode(dom, xp.getName()));
        } else {
            if (o.getClass().getAnnotation(Named.class) != null) {
                parent.appendChild(objectToNode(dom, o, o.getClass().getAnnotation(Named.class).name()));
            } else {
                parent.appendChild(objectToNode(dom, o, name));
            }
        }
    }

    /**
     * A field is considered only when it is neither private nor protected and has no
     * java.beans.Transient annotation.
     */
    static boolean shouldTryParse(Field f) {
        int vis = f.getModifiers();
        return !Modifier.isPrivate(vis) && !Modifier.isProtected(vis) && f.getAnnotation(Transient.class) == null;
    }

    static Node objectToNode(Document dom, Object o, String name) {
        org.w3c.dom.Element result = dom.createElement(name);
        for (Field f : getAllFields(o.getClass())) {
            if (shouldTryParse(f)) {
                // Needed because many serialized fields are package-private in classes this code
                // may not otherwise reach.
                f.setAccessible(true);
                try {

                    Object fieldValue = f.get(o);
                    if (fieldValue == null) {
                        continue;
                    }

                    if (fieldValue instanceof CustomAttribute ca) {
                        result.setAttribute(ca.getName(), ca.getValue());
                    } else if (f.getAnnotation(Attribute.class) != null) {
                        result.setAttribute(f.getName(), f.get(o).toString());
                    } else if (f.getAnnotation(Element.class) != null) {
                        appendContents(dom, result, f.get(o), f.getName());
                    } else if (fieldValue instanceof PMMLConstants.PMMLDoubleTagContent) {
                        // setTextContent replaces all children of the element, so a tag-content
                        // field removes child elements appended from earlier fields.
                        result.setTextContent(String.valueOf(((PMMLConstants.PMMLDoubleTagContent) fieldValue).value));
                    } else if (fieldValue instanceof PMMLConstants.PMMLStringTagContent) {
                        result.setTextContent(((PMMLConstants.PMMLStringTagContent) fieldValue).value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("XML serializaiton failed : failed to parse field " + f.getName(),
                            e);
                }
            }
        }
        return result;
    }

    /**
     * Fails with IllegalArgumentException when the root object's class has no Named annotation;
     * the document is created empty and holds only this root.
     */
    public static Document toDocument(Object o) throws ParserConfigurationException {
        Named named = o.getClass().getAnnotation(Named.class);
        if (named == null) {
            throw new IllegalArgumentException("Top node should be annotated with @Root");
        }
        String docName = named.name();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        doc.appendChild(objectToNode(doc, o, docName));
        return doc;
    }

    public static Document toDocument(Object o, Map<String, String> additionalAttributes)
            throws ParserConfigurationException {
        Named named = o.getClass().getAnnotation(Named.class);
        if (named == null) {
            throw new IllegalArgumentException("Top node should be annotated with @Root");
        }
        String docName = named.name();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        org.w3c.dom.Element root = (org.w3c.dom.Element) objectToNode(doc, o, docName);
        // setAttribute overwrites any attribute of the same name already produced from the
        // object's fields.
        additionalAttributes.forEach(root::setAttribute);
        doc.appendChild(root);
        return doc;
    }

    public static Node toNode(Document doc, Object o) {
        Named named = o.getClass().getAnnotation(Named.class);
        if (named == null) {
            throw new IllegalArgumentException(
                    "Top node should be annotated with @Root, or use the toNode method with the tagName parameter instead.");
        }
        String name = named.name();
        return objectToNode(doc, o, name);
    }

    /**
     * Skips the Named lookup, so the object's class need not be annotated.
     */
    public static Node toNode(Document doc, Object o, String tagName) {
        return objectToNode(doc, o, tagName);
    }

}
