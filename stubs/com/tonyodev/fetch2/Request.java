// Stand-in for Fetch2 (com.tonyodev.fetch2): a download request (url to file); the id follows from both.
package com.tonyodev.fetch2;

public class Request {
    private final String url;
    private final String file;
    private int autoRetryMaxAttempts = -1;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public int getId() {
        return (url + file).hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    /**
     * Priority and network type are dropped here; Fetch2's Request stores both.
     */
    public void setPriority(Priority priority) {
    }

    public void setNetworkType(NetworkType networkType) {
    }

    public void setAutoRetryMaxAttempts(int attempts) {
        this.autoRetryMaxAttempts = attempts;
    }

    int getAutoRetryMaxAttempts() {
        return autoRetryMaxAttempts;
    }
}
