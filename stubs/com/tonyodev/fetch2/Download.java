// Stand-in for Fetch2 (com.tonyodev.fetch2): a download as reported to listeners.
package com.tonyodev.fetch2;

public interface Download {
    int getId();

    /** Percent done, or -1 while the size is unknown. */
    int getProgress();
}
