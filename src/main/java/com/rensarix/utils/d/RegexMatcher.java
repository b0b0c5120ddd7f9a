package com.rensarix.utils.d;

import java.util.regex.Matcher;

public final class RegexMatcher implements RegexMatchResult {
    private MappingError pattern;
    private Matcher matcher;

    /**
     * Package-private, so instances are created only inside this package.
     */
    RegexMatcher(final MappingError pattern, final CharSequence str) {
        this.pattern = pattern;
        this.matcher = pattern.pattern().matcher(str);
    }

    // java.util.regex.Matcher methods wrapper
    public RegexMatcher reset() {
        matcher.reset();
        return this;
    }

    public boolean matches() {
        return matcher.matches();
    }

    public boolean find() {
        return matcher.find();
    }

    @Override
    public String group() {
        return matcher.group();
    }

    @Override
    public String group(final int i) {
        return matcher.group(i);
    }

    @Override
    public int groupCount() {
        return matcher.groupCount();
    }

    // Looks up a group by its name; named group indices are zero-based,
    // so they are shifted by one to skip group 0 (the whole match).
    public String groupByName(final String groupName) {
        // A negative index means the name is unknown; that case throws instead of returning null.
        int groupNumber = pattern.indexOf(groupName);
        if (groupNumber >= 0) {
            groupNumber++;
        } else {
            groupNumber = -1;
        }
        if (groupNumber < 0) {
            throw new IndexOutOfBoundsException("No group \"" + groupName + "\"");
        }
        // Like Matcher.group, this throws IllegalStateException if there is no current match.
        return group(groupNumber);
    }

    @Override
    public int start() {
        return matcher.start();
    }

    @Override
    public int start(final int i) {
        return matcher.start(i);
    }

    @Override
    public int end() {
        return matcher.end();
    }

    @Override
    public int end(final int i) {
        return matcher.end(i);
    }

    /**
     * Replaces every match, after converting the given replacement string
     * through the pattern.
     *
     * @param s a replacement string that may refer to named groups
     */
    public String replaceAll(final String s) {
        // Group names in the replacement are converted first. Matcher.replaceAll then resets the
        // matcher, so any earlier find position is lost.
        final String s_replacement = pattern.replaceGroupNames(s);
        return matcher.replaceAll(s_replacement);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (!(obj instanceof RegexMatcher)) return false;
        final RegexMatcher other = (RegexMatcher) obj;
        if (!pattern.equals(other.pattern)) return false;
        // Matcher does not override equals, so two wrappers are equal only when they share the
        // same Matcher instance.
        return matcher.equals(other.matcher);
    }

    @Override
    public int hashCode() {
        return pattern.hashCode() ^ matcher.hashCode();
    }

    @Override
    public String toString() {
        return matcher.toString();
    }
}
