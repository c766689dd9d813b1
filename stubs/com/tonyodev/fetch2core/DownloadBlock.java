// Stand-in for Fetch2 (com.tonyodev.fetch2core): a block of a download (the replacement downloads in one block).
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
