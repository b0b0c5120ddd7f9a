/*
 * A single static Options object is returned to every caller of getOptions, so a detailMode change
 * made by one screen is seen by all others until it is reset.
 */
package com.seldevel.kdg.fragments.epg.detail;

/**
 * Shared action bar options. detailMode is set while a channel's detail page is shown.
 */
final class ActionBarHelper {

    private static final Options OPTIONS = new Options();

    private ActionBarHelper() {
    }

    static Options getOptions() {
        return OPTIONS;
    }

    static final class Options {
        /** True while the channel detail page owns the action bar. */
        boolean detailMode;
    }
}
