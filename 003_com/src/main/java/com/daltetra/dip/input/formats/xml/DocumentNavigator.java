/*
 * Adapts JDOM2 trees to Jaxen's navigator, so that XPath expressions can be evaluated on JDOM2
 * nodes. Each node kind is recognized by its JDOM2 class, and each axis iterator is built from
 * JDOM2's content, attribute and namespace lists. The navigator keeps no state, so a single shared
 * instance serves every caller. Namespace nodes are the one kind the navigator creates itself: the
 * element they belong to is stored with them, and the parent and document lookups use it.
 */
package com.daltetra.dip.input.formats.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenConstants;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;
import org.jdom2.Attribute;
import org.jdom2.Comment;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.Parent;
import org.jdom2.ProcessingInstruction;
import org.jdom2.Text;

/**
 * Lets Jaxen walk a JDOM2 tree, so that XPath expressions are evaluated on JDOM2 nodes.
 * Namespace nodes have no parent in JDOM2, so they are handed out wrapped with the element they
 * were found on.
 */
public class DocumentNavigator extends DefaultNavigator {

    /**
     * Shared by all callers, which works because the navigator keeps no per-call state.
     */
    private static final DocumentNavigator INSTANCE = new DocumentNavigator();

    public static DocumentNavigator getInstance() {
        return INSTANCE;
    }

    /** A namespace in scope on an element, as seen on that element's namespace axis. */
    static final class NamespaceNode {
        /**
         * Stored because a JDOM2 Namespace has no link back to an element, and getParentNode and
         * getDocumentNode need one.
         */
        final Element parent;
        final Namespace namespace;

        NamespaceNode(Element parent, Namespace namespace) {
            this.parent = parent;
            this.namespace = namespace;
        }
    }

    @Override
    public XPath parseXPath(String xpath) throws SAXPathException {
        return new JDOM2XPath(xpath);
    }

    @Override
    public boolean isDocument(Object o) {
        return o instanceof Document;
    }

    @Override
    public boolean isElement(Object o) {
        return o instanceof Element;
    }

    @Override
    public boolean isAttribute(Object o) {
        return o instanceof Attribute;
    }

    @Override
    public boolean isNamespace(Object o) {
        return o instanceof NamespaceNode;
    }

    @Override
    public boolean isComment(Object o) {
        return o instanceof Comment;
    }

    @Override
    public boolean isText(Object o) {
        // In JDOM2, CDATA is a subclass of Text, so CDATA sections count as text nodes too.
        return o instanceof Text;
    }

    @Override
    public boolean isProcessingInstruction(Object o) {
        return o instanceof ProcessingInstruction;
    }

    @Override
    public String getElementNamespaceUri(Object o) {
        String uri = ((Element) o).getNamespaceURI();
        // JDOM2 reports "no namespace" as an empty URI, which is returned here as null.
        return uri.isEmpty() ? null : uri;
    }

    @Override
    public String getElementName(Object o) {
        return ((Element) o).getName();
    }

    @Override
    public String getElementQName(Object o) {
        return ((Element) o).getQualifiedName();
    }

    @Override
    public String getAttributeNamespaceUri(Object o) {
        String uri = ((Attribute) o).getNamespaceURI();
        return uri.isEmpty() ? null : uri;
    }

    @Override
    public String getAttributeName(Object o) {
        return ((Attribute) o).getName();
    }

    @Override
    public String getAttributeQName(Object o) {
        return ((Attribute) o).getQualifiedName();
    }

    @Override
    public String getElementStringValue(Object o) {
        // In JDOM2, getValue concatenates the text of all descendants, which is the XPath string
        // value of an element.
        return ((Element) o).getValue();
    }

    @Override
    public String getAttributeStringValue(Object o) {
        return ((Attribute) o).getValue();
    }

    @Override
    public String getNamespaceStringValue(Object o) {
        // The string value of a namespace node is its URI, for example "urn:a" for
        // xmlns:p="urn:a".
        return ((NamespaceNode) o).namespace.getURI();
    }

    @Override
    public String getNamespacePrefix(Object o) {
        return ((NamespaceNode) o).namespace.getPrefix();
    }

    @Override
    public String getTextStringValue(Object o) {
        return ((Text) o).getText();
    }

    @Override
    public String getCommentStringValue(Object o) {
        return ((Comment) o).getText();
    }

    @Override
    public String getProcessingInstructionTarget(Object o) {
        return ((ProcessingInstruction) o).getTarget();
    }

    @Override
    public String getProcessingInstructionData(Object o) {
        return ((ProcessingInstruction) o).getData();
    }

    @Override
    public String translateNamespacePrefixToUri(String prefix, Object element) {
        // Prefixes are resolved only from elements; any other context node gives null.
        if (!(element instanceof Element)) {
            return null;
        }
        // JDOM2 searches the namespaces in scope, so a prefix declared on an ancestor is found
        // too.
        Namespace ns = ((Element) element).getNamespace(prefix);
        return ns == null ? null : ns.getURI();
    }

    @Override
    public Iterator<?> getChildAxisIterator(Object o) {
        if (o instanceof Parent) {
            // Content covers text, comments, processing instructions and child elements, but not
            // attributes, which have an axis of their own.
            return ((Parent) o).getContent().iterator();
        }
        return JaxenConstants.EMPTY_ITERATOR;
    }

    @Override
    public Object getParentNode(Object o) {
        if (o instanceof Document) {
            return null;
        }
        // This test comes before the Content test because a JDOM2 Attribute is not Content and has
        // its own parent link.
        if (o instanceof Attribute) {
            return ((Attribute) o).getParent();
        }
        if (o instanceof NamespaceNode) {
            return ((NamespaceNode) o).parent;
        }
        if (o instanceof Content) {
            return ((Content) o).getParent();
        }
        // Any object that is not a JDOM2 node has no parent.
        return null;
    }

    @Override
    public Iterator<?> getParentAxisIterator(Object o) {
        Object parent = getParentNode(o);
        // The parent axis yields at most one node.
        return parent == null ? JaxenConstants.EMPTY_ITERATOR : Collections.singletonList(parent).iterator();
    }

    @Override
    public Iterator<?> getAttributeAxisIterator(Object o) {
        // hasAttributes is checked first so that an element without attributes yields an empty
        // iterator.
        if (o instanceof Element && ((Element) o).hasAttributes()) {
            return ((Element) o).getAttributes().iterator();
        }
        return JaxenConstants.EMPTY_ITERATOR;
    }

    /** The namespaces in scope on the element, the innermost declaration of each prefix winning. */
    @Override
    public Iterator<?> getNamespaceAxisIterator(Object o) {
        if (!(o instanceof Element)) {
            return JaxenConstants.EMPTY_ITERATOR;
        }
        Element element = (Element) o;
        Map<String, Namespace> byPrefix = new HashMap<>();
        for (Namespace ns : element.getNamespacesInScope()) {
            // NO_NAMESPACE is skipped, so an element in no namespace yields no namespace node for
            // the empty prefix.
            if (ns != Namespace.NO_NAMESPACE) {
                // putIfAbsent keeps the first namespace listed for each prefix and ignores later
                // ones with the same prefix.
                byPrefix.putIfAbsent(ns.getPrefix(), ns);
            }
        }
        List<NamespaceNode> nodes = new ArrayList<>();
        // The HashMap sets the order, so namespace nodes come in no defined order.
        for (Namespace ns : byPrefix.values()) {
            nodes.add(new NamespaceNode(element, ns));
        }
        return nodes.iterator();
    }

    @Override
    public Object getDocumentNode(Object o) {
        if (o instanceof Document) {
            return o;
        }
        if (o instanceof NamespaceNode) {
            // A namespace node's document is the document of its element.
            return ((NamespaceNode) o).parent.getDocument();
        }
        if (o instanceof Attribute) {
            Element parent = ((Attribute) o).getParent();
            // An attribute not attached to an element has no document.
            return parent == null ? null : parent.getDocument();
        }
        if (o instanceof Content) {
            // Content that is not attached to a document gives null.
            return ((Content) o).getDocument();
        }
        return null;
    }
}
