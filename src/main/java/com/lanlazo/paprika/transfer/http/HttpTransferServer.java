/*
 * Runs one shared HTTP listener that serves and receives files for any number of transfer
 * sessions. execute registers each item's path plus query in serversByPath, opens the static
 * server socket on first use, and polls until every item is in completedUrls. acceptConnections
 * starts one thread per client, and serveConnection answers one GET or PUT on a socket through
 * ServerRequestHandler. The handler finds the session by request path, streams the matching entry
 * for GET or writes the body for PUT, and updates that session's activeSockets, completedUrls and
 * lastActivityTime. refCount counts sessions using the socket, and release closes it when the last
 * one finishes.
 */
package com.lanlazo.paprika.transfer.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lanlazo.paprika.transfer.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class HttpTransferServer extends LinkSession {
    /**
     * Cached by findFreePort; 0 means no candidate port has been found yet.
     */
    public static int port;

    public static Thread serverThread;
    /**
     * Shared by all sessions and created under the class lock in execute; release sets it to null,
     * which also ends the acceptConnections loop.
     */
    public static ServerSocket serverSocket;
    /**
     * Touched only by acceptConnections, which prunes finished threads before adding each new one.
     */
    public static List<Thread> connectionThreads = new ArrayList<>();
    /**
     * Sockets currently serving this session; a synchronized list because handler threads add and
     * remove entries while cancel iterates.
     */
    public List<Socket> activeSockets = Collections.synchronizedList(new ArrayList<Socket>());
    /**
     * URLs whose transfer has finished; execute stops waiting once its size equals items.size().
     */
    public List<URL> completedUrls = Collections.synchronizedList(new ArrayList<URL>());
    /**
     * Maps a request path such as "/a/b?x=1" to the session serving it; the entry is removed on
     * the first request for that path, so a repeat request for it gets 404.
     */
    public static ConcurrentHashMap<String, HttpTransferServer> serversByPath = new ConcurrentHashMap<>();
    /**
     * Number of sessions holding the shared server socket; changed only under the class lock,
     * which static synchronized release also takes.
     */
    public static int refCount = 0;

    /**
     * Set when a request matches an entry; waitForClient treats recent activity as a live client.
     */
    public long lastActivityTime;

    public HttpTransferServer(Context context) {
        super(context);
    }

    /**
     * Handles a single request on the socket rather than a keep-alive loop, then always closes it;
     * protocol errors are rethrown as IOException.
     */
    public static void serveConnection(Socket socket) throws IOException {
        // Set up the HTTP protocol processor
        BasicHttpProcessor httpproc = new BasicHttpProcessor();
        httpproc.addInterceptor(new ResponseDate());
        httpproc.addInterceptor(new ResponseServer());
        httpproc.addInterceptor(new ResponseContent());
        httpproc.addInterceptor(new ResponseConnControl());

        // Set up request handlers
        HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
        ServerRequestHandler handler = new ServerRequestHandler(socket);
        reqistry.register("*", handler);

        // Set up the HTTP service
        HttpService httpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
        httpService.setHandlerResolver(reqistry);

        // Set up the HTTP params
        HttpParams params = new BasicHttpParams();
        // 10 s read timeout and an 8 KB socket buffer for this connection.
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10 * 1000)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, false);

        try {
            // Bind to the accepted client socket
            DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
            conn.bind(socket, params);
            HttpContext context = new BasicHttpContext(null);
            try {
                httpService.handleRequest(conn, context);
            } catch (HttpException e) {
                throw new IOException(e.getMessage());
            }
        } finally {
            // handler.server is set only when handle found a session for the path, so only then
            // can the socket be in a session's activeSockets.
            if (handler.server != null) {
                handler.server.activeSockets.remove(socket);
            }
            socket.close();
        }
    }

    /**
     * Resolves the request path to a session and one of its entries, then serves the file for GET
     * or stores the body for PUT; server keeps the matched session for serveConnection's cleanup.
     */
    public static class ServerRequestHandler implements HttpRequestHandler {
        public HttpTransferServer server;
        public Socket socket;

        public ServerRequestHandler(Socket socket) {
            super();
            this.socket = socket;
        }

        @Override
        public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            // Any other method throws instead of producing a response.
            if (!method.equals("GET") && !method.equals("PUT")) {
                throw new IOException(method + " method not supported");
            }
            String requestedUrlPath = request.getRequestLine().getUri();

            // Find the session that serves this path
            server = serversByPath.get(requestedUrlPath);
            if (server == null) {
                Log.e(HttpTransferServer.ServerRequestHandler.class.getName(), "Not Found (No http): " + requestedUrlPath);
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            } else {
                // Removed before the entry lookup, so the path is served at most once even if no
                // entry matches.
                serversByPath.remove(requestedUrlPath);

                FileEntry targetEntry = null;
                // items is iterated under its own lock; an entry matches when its path plus
                // "?query" equals the request URI and its URL is not yet completed, so the first
                // unfinished match wins.
                synchronized (server.items) {
                    for (FileEntry entry : server.items) {
                        String path = entry.url.getPath();
                        if (entry.url.getQuery() != null) {
                            path += "?" + entry.url.getQuery();
                        }

                        if (path.equals(requestedUrlPath) && server.completedUrls.indexOf(entry.url) == -1) {
                            targetEntry = entry;
                            break;
                        }
                    }
                }
                if (targetEntry != null) {
                    server.activeSockets.add(socket);

                    server.lastActivityTime = System.currentTimeMillis();

                    if (method.equals("GET")) {
                        final Uri uri = targetEntry.uri;
                        // The entry's rangeStart is used as the total body length and rangeEnd as
                        // the Last-Modified time.
                        final long length = targetEntry.rangeStart;
                        final long lastModified = targetEntry.rangeEnd;
                        final URL url = targetEntry.url;

                        long skip = 0;
                        NameValuePair range = request.getLastHeader("Range");
                        if (range != null) {
                            // Only the start offset is taken: "bytes=500-" and "bytes=500-999"
                            // both give skip 500, and a missing or unmatched header leaves 0.
                            Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.getValue());
                            if (matcher.find()) {
                                skip = Long.parseLong(matcher.group(1));
                            }
                        }

                        final long actualSkip = skip;

                        // Stream the file starting at the requested offset
                        UriContentSource cs = new UriContentSource(this, uri, actualSkip, length, url);
                        RangedHttpEntity httpEntity = new RangedHttpEntity(this, cs, length, skip);

                        response.setEntity(httpEntity);

                        // A resumed request gets 206; for length 1000 and skip 500 the header
                        // reads "bytes 500-999/1000".
                        if (actualSkip > 0) {
                            response.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
                            response.setHeader("Content-Range", String.format(Locale.ENGLISH, "bytes %d-%d/%d", actualSkip, length - 1, length));
                        } else {
                            response.setStatusCode(HttpStatus.SC_OK);
                        }

                        response.setHeader("Last-Modified", server.formatHttpDate(lastModified));
                    } else if (method.equals("PUT")) {
                        final URL url = targetEntry.url;
                        final Uri uri = targetEntry.uri;
                        if (request instanceof HttpEntityEnclosingRequest) {
                            // Receive the upload, resuming at the Content-Range offset
                            long offset = 0;
                            NameValuePair contentRange = request.getLastHeader("Content-Range");
                            if (contentRange != null) {
                                // Resume offset from a header such as "bytes 2048-4095/8192",
                                // giving 2048; without the header the write starts at 0.
                                Matcher matcher = Pattern.compile("bytes (\\d+)-(\\d*).*").matcher(contentRange.getValue());
                                if (matcher.find()) {
                                    offset = Long.parseLong(matcher.group(1));
                                }
                            }

                            InputStream content = ((HttpEntityEnclosingRequest) request).getEntity().getContent();
                            try {
                                // total -1 gives listeners no known size; a failed copy cancels
                                // the whole session, closing its other sockets.
                                server.copyToUri(url, content, uri, offset, -1);
                            } catch (IOException e) {
                                server.cancel();
                            } finally {
                                // Marked done whether or not the copy succeeded, so execute's
                                // count still reaches the item total.
                                server.completedUrls.add(url);
                            }

                            // The sender's Last-Modified is applied to the stored file; an absent
                            // or unparsable header leaves 0 and no time is set.
                            long modified = 0;
                            NameValuePair lastModifiedHeader = request.getFirstHeader("Last-Modified");
                            if (lastModifiedHeader != null) {
                                DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                                try {
                                    modified = format.parse(lastModifiedHeader.getValue()).getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    modified = 0;
                                }
                            }

                            if (uri != null && modified > 0) {
                                FileUtils.setLastModified(server.context, uri, modified);
                            }
                        }
                    }
                } else {
                    Log.e(HttpTransferServer.ServerRequestHandler.class.getName(), "Not Found: " + requestedUrlPath);
                    response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                }
            }
        }
    }

    /**
     * Accepts clients, one thread per connection, until serverSocket is null; the static field is
     * re-read on each pass so release can stop the loop.
     */
    public static void acceptConnections() throws IOException {
        ServerSocket listening;
        while ((listening = serverSocket) != null) {
            try {
                Socket socket = listening.accept();
                // Each client socket gets its own 10 s read timeout.
                socket.setSoTimeout(10 * 1000);

                Thread th = new Thread(new ConnectionTask(socket));
                for (Iterator<Thread> it = connectionThreads.iterator(); it.hasNext(); ) {
                    if (!it.next().isAlive()) {
                        it.remove();
                    }
                }
                connectionThreads.add(th);
                th.start();
            } catch (InterruptedIOException e) {
                continue;
            } catch (SocketException e) {
                e.getMessage();
                break;
            }
        }
    }

    /**
     * Probes the candidates in order by binding and closing, and caches the first free one; with
     * 8080 busy and 8000 free it returns 8000 on this and every later call. If all are busy it
     * returns 0, and binding port 0 lets the system pick any free port.
     */
    public static int findFreePort() {
        if (port == 0) {
            int[] candidates = {8080, 8000, 8888, 8668, 3882};
            for (int candidate : candidates) {
                try {
                    ServerSocket socket = new ServerSocket(candidate);
                    socket.close();
                    port = candidate;
                    break;
                } catch (IOException e) {
                    // port is busy, try the next candidate
                }
            }
        }
        return port;
    }

    /**
     * Drops one session's reference; the last one closes the listener, which ends the accept loop,
     * and then waits for the accept thread to exit.
     */
    public static synchronized void release() {
        refCount--;
        if (refCount == 0) {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    serverSocket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                serverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();

        // A synchronized list must be locked by hand while iterating. Closing a socket makes any
        // read or write blocked on it fail, which stops that session's transfers.
        synchronized (activeSockets) {
            for (Socket socket : activeSockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Publishes this session's paths, joins the shared listener and waits for clients to fetch or
     * send every item. It throws if clients stop coming or the session was cancelled, and always
     * cancels and releases on exit.
     */
    @Override
    public void execute(final int timeout) throws IOException {
        // Cleared first so the completion count in the loop covers only this run.
        completedUrls.clear();
        for (FileEntry entry : items) {
            String key = entry.url.getPath();
            if (entry.url.getQuery() != null) {
                key += "?" + entry.url.getQuery();
            }
            serversByPath.put(key, this);
        }

        // The reference is only taken when the shared server socket is available
        boolean listening = true;
        // Creating the socket and taking a reference happen together under the class lock,
        // matching release.
        synchronized (HttpTransferServer.class) {
        if (serverSocket == null) {
            int port = findFreePort();
            try {
                serverSocket = new ServerSocket(port);
                serverSocket.setReuseAddress(true);
                serverSocket.setSoTimeout(10 * 1000);
            } catch (IOException e) {
                e.printStackTrace();
                // No reference is taken on failure, so release is skipped in the finally block.
                listening = false;
            }

            if (listening) {
                serverThread = new Thread(new AcceptLoop());
                serverThread.start();
            }
        }

        if (listening) {
            ++refCount;
        }
        }
        try {
            // Poll every 500 ms until every entry has been transferred
            int i = 0;
            // 36000 polls of 500 ms cap the wait at 18000 s, which is five hours.
            for (; i < 36000; ++i) {

                // With no client connected, waitForClient decides whether to keep waiting or give
                // up.
                if (activeSockets.size() == 0) {
                    if (!waitForClient()) {
                        throw new IOException("Passive wait timeout");
                    }
                }

                if (completedUrls.size() == items.size()) {
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cancellation, including one caused by a failed PUT, turns the loop's exit into an
            // error.
            if (cancelled.get()) {
                throw new IOException("Closed session");
            }
        } finally {
            cancel();
            if (listening) {
                release();
            }
        }
    }

    /**
     * Waits up to 15 s plus 1 s per 200 items (400 items gives 17) for a client. Returns true once
     * all items are done, a socket is active, or activity happened within that many seconds;
     * returns false on timeout or cancellation.
     */
    public final boolean waitForClient() {
        final int seconds = 15 + items.size() / 200;
        for (int i = 0; i < seconds; ++i) {
            if (cancelled.get()) {
                break;
            }
            if (completedUrls.size() == items.size()) {
                return true;
            } else if (activeSockets.size() > 0 || System.currentTimeMillis() - lastActivityTime < seconds * 1000) {
                return true;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
