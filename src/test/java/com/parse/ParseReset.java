package com.parse;

/**
 * Parse keeps its set-up in statics, which outlive one Robolectric test's application.
 */
public final class ParseReset {

    public static void reset() {
        // Its queue's onDestroy fails when the queue never started listening.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
