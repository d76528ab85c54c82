package com.parse;

/** Lets the tests undo Parse.initialize, whose counterpart Parse keeps to its package. */
public class ParseReset {
    public static void destroy() {
        Parse.destroy();
    }
}
