package com.seldevel.kdg.util.analytics.event;

/**
 * Class representing a formatted (pre-built) analytics event.
 *
 */
public final class FormattedEvent {

    /** message content */
    public String message;

    /**
     * Class Constructor.
     * @param format message format
     * @param args message arguments
     */
    public FormattedEvent(final String format, final String... args) {
        // The cast passes args as the varargs array, not as one argument. Example: "%s-%s" with
        // "a","b" gives "a-b".
        this.message = String.format(format, (Object[]) args);
    }
}
