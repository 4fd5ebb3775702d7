/*
 * A small mutable XML tree that can print itself. Children are built with addChild, attributes
 * with setAttribute, and toString serialises the whole subtree recursively with escaped text and
 * attribute values.
 */
package com.albeto.messenger.xml;

import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A plain XML element: name, attributes, text content and child elements.
 */
public class Stanza {
    public String name;
    public String content;
    /**
     * A Hashtable cannot hold null values, which is why setAttribute removes the key instead of
     * storing null. Its iteration order, not insertion order, decides the attribute order in
     * toString.
     */
    public Hashtable<String, String> attributes = new Hashtable<>();
    /**
     * getChildren hands out this list itself, so changes to it change the tree.
     */
    protected List<Stanza> children = new ArrayList<>();

    public Stanza(String name) {
        this.name = name;
    }

    /**
     * Returns the new child so callers can fill it in place; repeated names are allowed.
     */
    public Stanza addChild(String name) {
        Stanza child = new Stanza(name);
        children.add(child);
        return child;
    }

    /**
     * Only direct children are searched, and the first match in insertion order wins.
     */
    public Stanza findChild(String name) {
        for (Stanza child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Gives null both when the attribute is absent and when Jid.parse rejects it.
     */
    public Jid getAttributeAsJid(String name) {
        String value = getAttribute(name);
        if (value == null) {
            return null;
        }
        try {
            return Jid.parse(value);
        } catch (AccountAddressException e) {
            return null;
        }
    }

    public List<Stanza> getChildren() {
        return children;
    }

    public void setChildren(List<Stanza> children) {
        this.children = children;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
        }
        // Self-closing form only when there is neither text nor children; an empty-string content
        // still gives an open and close tag.
        if (content == null && children.isEmpty()) {
            return sb.append("/>").toString();
        }
        sb.append('>');
        // Text is written before all children, so mixed content between children cannot be
        // represented.
        if (content != null) {
            sb.append(escape(content));
        }
        for (Stanza child : children) {
            sb.append(child);
        }
        return sb.append("</").append(name).append('>').toString();
    }

    private static String escape(String s) {
        // The ampersand is replaced first; otherwise the ampersands of the entities added
        // afterwards would be escaped again, e.g. "<" would end up as "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
