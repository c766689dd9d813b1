// Stand-in for Fetch2 (com.tonyodev.fetch2): why a download or an enqueue failed.
package com.tonyodev.fetch2;

public enum Error { REQUEST_NOT_SUCCESSFUL, CONNECTION_FAILED, FETCH_CLOSED }
