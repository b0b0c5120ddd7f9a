/*
 * Wraps a compiled java.util.regex Pattern and records the names of its named groups by scanning
 * the regex text once, at construction. indexOf maps a name to its zero-based position among the
 * capturing groups, and replaceGroupNames uses it to rewrite ${name} references in a replacement
 * string into numbered $n ones. Equality and hashing go by regex text and flags only.
 */
package com.rensarix.utils.d;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled regular expression whose capturing groups may carry names, written (?<name>...).
 * Names are looked up by the position of their group, counted from zero over all capturing
 * groups, so RegexMatcher adds one to skip group 0 (the whole match).
 */
public final class MappingError {
    /**
     * Matches ${name}, where the name starts with a letter and goes on with letters or digits;
     * group 1 is the name.
     */
    private static final Pattern GROUP_REFERENCE = Pattern.compile("\\$\\{([a-zA-Z][a-zA-Z0-9]*)\\}");

    private final String regex;
    private final int flags;
    private final Pattern pattern;
    // entry i names capturing group i + 1; null for a group without a name
    private final List<String> groupNames;

    private MappingError(String regex, int flags) {
        this.regex = regex;
        this.flags = flags;
        // Pattern.compile runs first, so an invalid regex throws PatternSyntaxException before the
        // name scan sees it.
        this.pattern = Pattern.compile(regex, flags);
        this.groupNames = extractGroupNames(regex);
    }

    public static MappingError compile(String regex) {
        return new MappingError(regex, 0);
    }

    public static MappingError compile(String regex, int flags) {
        return new MappingError(regex, flags);
    }

    public Pattern pattern() {
        return pattern;
    }

    public RegexMatcher matcher(CharSequence input) {
        return new RegexMatcher(this, input);
    }

    /**
     * Zero-based position of the named group among all capturing groups, or -1 when no group has
     * that name.
     */
    public int indexOf(String groupName) {
        return groupNames.indexOf(groupName);
    }

    /**
     * Turns each ${name} in a replacement string into the $n reference of that group; unknown names
     * are left as written.
     */
    public String replaceGroupNames(String replacement) {
        Matcher m = GROUP_REFERENCE.matcher(replacement);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int index = indexOf(m.group(1));
            // For example, with regex (\d+)-(?<year>\d{4}) the name list is [null, "year"], so
            // ${year} becomes $2 while ${month} stays as written.
            String ref = index >= 0 ? "$" + (index + 1) : m.group();
            // quoteReplacement keeps the new $n literal in the output; otherwise appendReplacement
            // would resolve it against GROUP_REFERENCE's own groups.
            m.appendReplacement(sb, Matcher.quoteReplacement(ref));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static List<String> extractGroupNames(String regex) {
        List<String> names = new ArrayList<String>();
        // Tracks nesting of character classes, where a parenthesis is a literal and opens no
        // group.
        int classDepth = 0;
        int len = regex.length();
        for (int i = 0; i < len; i++) {
            char c = regex.charAt(i);
            if (c == '\\') {
                if (i + 1 < len && regex.charAt(i + 1) == 'Q') {
                    // quoted text runs to \E (or the end) and holds no groups
                    int end = regex.indexOf("\\E", i + 2);
                    // i lands on the E of \E, and the loop's i++ then steps past it.
                    i = end < 0 ? len : end + 1;
                } else {
                    // Any other backslash skips the next character, so an escaped parenthesis
                    // opens no group.
                    i++;
                }
            } else if (c == '[') {
                classDepth++;
                // a ']' right after '[' or '[^' is a literal member of the class
                if (i + 1 < len && regex.charAt(i + 1) == '^') {
                    i++;
                }
                if (i + 1 < len && regex.charAt(i + 1) == ']') {
                    i++;
                }
            } else if (c == ']' && classDepth > 0) {
                classDepth--;
            } else if (c == '(' && classDepth == 0) {
                if (i + 1 < len && regex.charAt(i + 1) == '?') {
                    // (?<name> is a named group; (?<= and (?<! are lookbehinds, and other (? forms
                    // such as (?: capture nothing, so none of those is recorded.
                    if (i + 2 < len && regex.charAt(i + 2) == '<' && i + 3 < len
                            && regex.charAt(i + 3) != '=' && regex.charAt(i + 3) != '!') {
                        // The name is the text between '<' and the first '>' after it; indexOf
                        // gives -1 when there is none.
                        int close = regex.indexOf('>', i + 3);
                        if (close > 0) {
                            names.add(regex.substring(i + 3, close));
                        }
                    }
                } else {
                    // A plain '(' is an unnamed capturing group; its null entry keeps later names
                    // at their right positions.
                    names.add(null);
                }
            }
        }
        return names;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MappingError)) {
            return false;
        }
        MappingError other = (MappingError) obj;
        // Two instances built from the same text and flags are equal even though each holds its
        // own Pattern.
        return regex.equals(other.regex) && flags == other.flags;
    }

    @Override
    public int hashCode() {
        return regex.hashCode() ^ flags;
    }

    @Override
    public String toString() {
        return regex;
    }
}
