/*
 * Runs UploadTask and the download tasks end to end against the test server that the base class
 * starts before each test. A key from each upload mode is downloaded into an in folder and
 * compared with the source text. Other cases change waitMillis, storageLimit or the static API key
 * to provoke a specific error detail. One case checks StreamTransferTask's speed limit across two
 * copies in a row. The base class sets the API key again before every test, so the tests that
 * clear or replace it do not leak into others.
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.lanlazo.paprika.transfer.http.StreamTransferTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class UploadDownloadTest extends TransferTestBase {

    /**
     * Runs the task to success and returns the path under in where the file is expected. Whether
     * the file exists is left to the caller's read.
     */
    private File download(BaseTask task, String name) throws Exception {
        ok(task);
        return new File(tmp.getRoot(), "in/" + name);
    }

    /**
     * mkdirs on a folder that already exists does nothing, so a test may call this more than once.
     */
    private Uri inbox() {
        File in = new File(tmp.getRoot(), "in");
        in.mkdirs();
        return Uri.fromFile(in);
    }

    @Test
    public void uploadModeKeyDownloadsTheSameFile() throws Exception {
        UploadTask up = new UploadTask(context, new File[]{file("a.txt", "hello upload")}, UploadTask.Mode.UPLOAD);
        ok(up);
        String key = (String) up.getValue(TransferTask.Value.KEY);
        // The expiry is compared with the current time divided by 1000, that is, in seconds.
        assertTrue((Long) up.getValue(TransferTask.Value.EXPIRES_TIME) > System.currentTimeMillis() / 1000);
        assertEquals("hello upload", read(download(new DownloadTask(context, key, inbox()), "a.txt")));
    }

    @Test
    public void directModeHandsTheFileToAWaitingReceiver() throws Exception {
        // Gives the direct send 3 s to find a receiver instead of the 300 ms set in startServer.
        server.waitMillis = 3000;
        // start rather than ok: the sender must still be waiting while the download below runs.
        // Its key is taken from its first PREPARING_UPDATED_KEY report, and the sender is awaited
        // only after the download.
        Run sent = start(new UploadTask(context, new File[]{file("d.txt", "direct bytes")}, UploadTask.Mode.DIRECT));
        String key = (String) awaitValue(sent, TransferTask.DetailedState.PREPARING_UPDATED_KEY);
        File got = download(new DownloadTask(context, key, inbox()), "d.txt");
        assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, await(sent).finish);
        assertEquals("direct bytes", read(got));
    }

    @Test
    public void hybridKeyThroughTheWrapper() throws Exception {
        String key = upload(UploadTask.Mode.HYBRID, file("h.txt", "hybrid"));
        assertEquals("hybrid", read(download(new DownloadWrapperTask(context, key, inbox()), "h.txt")));
    }

    @Test
    public void wrapperWithAPlainUrlDownloadsOverHttp() throws Exception {
        server.staticFiles.put("plain.bin", "plain http".getBytes(StandardCharsets.UTF_8));
        assertEquals("plain http", read(download(new DownloadWrapperTask(context, server.base() + "static/plain.bin", inbox()), "plain.bin")));
    }

    @Test
    public void linkSharedKeyComesFromThePartnerShareService() throws Exception {
        String key = upload(UploadTask.Mode.UPLOAD, file("l.txt", "shared by link"));
        server.shareByLink(key);
        // Set before the wrapper runs, so the property points the link-share registration at the
        // test server's register path.
        System.setProperty("linksharing.register.url", server.base() + "register");
        // the delegate's success comes first; the wrapper then reports its own 536 (DownloadWrapperTask.progress)
        assertTrue(run(new DownloadWrapperTask(context, key, inbox())).has(BaseTask.State.FINISHED, BaseTask.DetailedState.FINISHED_SUCCESS));
        assertEquals("shared by link", read(new File(tmp.getRoot(), "in/l.txt")));
    }

    @Test
    public void resumedDownloadKeepsTheBytesItHas() throws Exception {
        String key = upload(UploadTask.Mode.UPLOAD, file("r.txt", "0123456789"));
        File in = new File(inbox().getPath());
        // a partial temp file whose bytes differ from the source: only the rest may be fetched
        Files.write(new File(in, "r.txt.sendanywhere").toPath(), "ABCD".getBytes(StandardCharsets.UTF_8));
        // The 4 existing bytes are kept and the fetch resumes at offset 4. Source bytes 4 to 9
        // ("456789") follow "ABCD".
        assertEquals("ABCD456789", read(download(new DownloadTask(context, key, inbox()), "r.txt")));
    }

    @Test
    public void wrongKeyIsNoExistKey() throws Exception {
        // A key the server never issued.
        Run run = run(new DownloadTask(context, "000000x", inbox()));
        assertEquals(DownloadTask.DetailedState.ERROR_NO_EXIST_KEY, run.error());
        assertEquals(BaseTask.DetailedState.FINISHED_ERROR, run.finish);
    }

    @Test
    public void expiredKeyIsNoExistKey() throws Exception {
        UploadTask up = new UploadTask(context, new File[]{file("e.txt", "soon gone")}, UploadTask.Mode.UPLOAD);
        // A 3 s server timeout. The 3100 ms sleep below lets it lapse, and the download must then
        // report the key as not existing.
        up.setOption(UploadTask.Option.SERVER_TIMEOUT, 3);
        ok(up);
        Thread.sleep(3100);
        assertEquals(DownloadTask.DetailedState.ERROR_NO_EXIST_KEY, run(new DownloadTask(context, (String) up.getValue(TransferTask.Value.KEY), inbox())).error());
    }

    @Test
    public void directSendWithoutReceiverTimesOut() throws Exception {
        // Only 20 ms of waiting, so the direct send gives up before any receiver could ask.
        server.waitMillis = 20;
        Run run = run(new UploadTask(context, new File[]{file("n.txt", "nobody")}, UploadTask.Mode.DIRECT));
        assertEquals(UploadTask.DetailedState.ERROR_NO_REQUEST, run.error());
    }

    @Test
    public void uploadBeyondTheStorageLimitIsRefused() throws Exception {
        // A 3-byte limit against a 5-byte file. The refused upload still reports the limit as
        // MAX_SIZE.
        server.storageLimit = 3;
        UploadTask up = new UploadTask(context, new File[]{file("big.txt", "12345")}, UploadTask.Mode.UPLOAD);
        assertEquals(UploadTask.DetailedState.ERROR_OUT_OF_STORAGE, run(up).error());
        assertEquals(3L, up.getValue(UploadTask.Value.MAX_SIZE));
    }

    @Test
    public void missingApiKeyIs513() throws Exception {
        BaseTask.setApiKey(null);
        Run run = run(new UploadTask(context, new File[]{file("k.txt", "x")}, UploadTask.Mode.UPLOAD));
        assertEquals(BaseTask.DetailedState.ERROR_WRONG_API_KEY, run.error());
    }

    @Test
    public void unknownApiKeyIs513() throws Exception {
        BaseTask.setApiKey("not-a-key");
        Run run = run(new UploadTask(context, new File[]{file("k.txt", "x")}, UploadTask.Mode.UPLOAD));
        assertEquals(BaseTask.DetailedState.ERROR_WRONG_API_KEY, run.error());
    }

    @Test
    public void aSecondTransferOfAThrottledSessionIsThrottledFromItsOwnStart() throws Exception {
        StreamTransferTask session = new StreamTransferTask(context) {
            @Override
            public void doTransfer(Uri u, long position, long total, long current, URL url) { }
        };
        // At 400 KiB/s, each 200 KiB copy needs about 500 ms. The second copy must take at least
        // 300 ms by itself, which fails if the limiter measures from the first copy's start and
        // lets the second run unthrottled.
        session.setSpeedLimit(400 * 1024);
        session.copyToUri(null, network(), null, 0, 200 * 1024);
        long start = System.currentTimeMillis();
        session.copyToUri(null, network(), null, 0, 200 * 1024);
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    /** 200 KiB that arrive a little at a time, as from a network. */
    private static ByteArrayInputStream network() {
        // Sleeps 2 ms before each read call, so the 204800 bytes arrive over many slow reads.
        return new ByteArrayInputStream(new byte[200 * 1024]) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); }
                return super.read(b, off, len);
            }
        };
    }
}
