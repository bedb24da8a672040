/*
 * Holds one process-wide Context in a static volatile field; never instantiated.
 */
package com.ixbefen.pythonprobe;

import android.content.Context;

/** 進程層級共用嘅 Context。 */
final class App {
    static volatile Context ctx;
    private App() {}
}
