/*
 * Builds one HTML element as text through chained calls that return this. Attributes, styles and
 * content collect in fields, and toString renders them into an opening tag with content and a
 * closing tag, or into a self-closing tag. Children are turned into text at the moment they are
 * appended, so later changes to a child do not reach the parent.
 */
package com.rensarix.utils.b;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class HtmlTag {

    private String tagName = "";
    private HashMap<String, String> attributes = new HashMap<>();
    private HashMap<String, String> styles = new HashMap<>();
    private ArrayList<String> classNames = new ArrayList<>();
    private String content = "";

    public HtmlTag(String tag) {
        this.tagName = tag;
    }

    public HtmlTag setContent(String content) {
        this.content = content;
        return this;
    }

    /**
     * Appends a children html tag to this html tag.
     */
    public HtmlTag appendChildren(HtmlTag... children) {
        // Each child is rendered now and added after any existing content; a later setContent call
        // replaces all of it.
        for (HtmlTag child : children) {
            this.content += child.toString();
        }
        return this;
    }

    /**
     * Adds an attribute to html tag.
     */
    public HtmlTag addAttributes(String... args) {
        // Arguments alternate name and value. An odd count is rejected before any pair is stored,
        // so a failed call leaves the attributes unchanged, and a repeated name keeps its last
        // value.
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid Number of args.");
        }
        for (int i = 0; i < args.length; i += 2) {
            this.attributes.put(args[i], args[i + 1]);
        }
        return this;
    }

    /**
     * Adds style properties given as name/value pairs.
     */
    public HtmlTag addStyles(String... args) {
        // An unpaired trailing name is skipped without an error, so ("color","red","margin")
        // stores only color.
        for (int i = 0; i + 1 < args.length; i += 2) {
            this.styles.put(args[i], args[i + 1]);
        }
        return this;
    }

    private String buildAttributes() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
            // Each pair becomes name="value" followed by a space, and the last space is removed
            // below. The order follows HashMap iteration, not the order of the calls.
            sb.append(String.format("%s=\"%s\" ", entry.getKey(), entry.getValue()));
        }
        if (this.attributes.size() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    private String buildStyles() {
        StringBuilder sb = new StringBuilder();
        if (!styles.isEmpty()) {
            sb.append("style=\"");
        }
        for (Map.Entry<String, String> entry : this.styles.entrySet()) {
            sb.append(String.format("%s:%s; ", entry.getKey(), entry.getValue()));
        }
        if (this.styles.size() > 0) {
            // Removes the space after the final semicolon, so one style renders as
            // style="color:red;".
            sb.deleteCharAt(sb.length() - 1);
            sb.append("\"");
        }
        return sb.toString();
    }

    private String buildClasses() {
        StringBuilder sb = new StringBuilder();
        if (!classNames.isEmpty()) {
            sb.append("class=\"");
        }
        for (String className : this.classNames) {
            sb.append(String.format("%s ", className));
        }
        if (this.classNames.size() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            sb.append("\"");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder htmlTag = new StringBuilder();
        // Non-empty content, or a tag named script, gives an opening and closing pair such as
        // <p>hi</p> or <script></script>. Anything else becomes a self-closing tag such as <br />.
        htmlTag
                .append("<").append(tagName) // html tag.
                .append(!attributes.isEmpty() ? " " + buildAttributes() : "") // html attributes.
                .append(!classNames.isEmpty() ? " " + buildClasses() : "") // html classes.
                .append(!styles.isEmpty() ? " " + buildStyles() : "") // html styles.
                .append(((this.content).length() > 0 || this.tagName.equalsIgnoreCase("script"))
                        ? ">" + this.content : "") // adds content and children.
                .append(((this.content).length() > 0 || this.tagName.equalsIgnoreCase("script"))
                        ? "</" + tagName + ">" : " />"); // close html tag.
        return htmlTag.toString();
    }
}
