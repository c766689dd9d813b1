/*
 * Checks torrent downloads of a key made by an UPLOAD-mode upload of a 3000-line text file. One
 * download goes into an empty folder. The other goes into a folder that already holds a file of
 * the same name, where the new copy must get a (1) suffix and the old file must keep its contents.
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TorrentTest extends TransferTestBase {

    private String text() {
        StringBuilder text = new StringBuilder();
        // 3000 numbered lines, from "riga 0" to "riga 2999", so the upload is large rather than a
        // few bytes.
        for (int i = 0; i < 3000; i++) text.append("riga ").append(i).append('\n');
        return text.toString();
    }

    /** FINISHED comes when the pieces pass their hash; libtorrent's disk thread may still be writing them. */
    private static String awaitText(File file, String text) throws Exception {
        // Polls every 100 ms for up to 10 s until the file exists with the expected text. The
        // final read throws if the file never appeared.
        for (int i = 0; i < 100 && !(file.exists() && text.equals(read(file))); i++) Thread.sleep(100);
        return read(file);
    }

    @Test
    public void torrentFromTheWebSeed() throws Exception {
        String text = text();
        String key = upload(UploadTask.Mode.UPLOAD, file("big.txt", text));
        File in = tmp.newFolder("in");
        ok(new TorrentDownloadTask(context, key, Uri.fromFile(in), tmp.newFolder("meta").getPath()));
        assertEquals(text, awaitText(new File(in, "big.txt"), text));
    }

    @Test
    public void torrentBesideAFileOfTheSameNameWritesTheRenamedFileAndKeepsTheOther() throws Exception {
        String text = text();
        String key = upload(UploadTask.Mode.UPLOAD, file("big.txt", text));
        File in = tmp.newFolder("in");
        Files.write(new File(in, "big.txt").toPath(), "mine".getBytes());
        ok(new TorrentDownloadTask(context, key, Uri.fromFile(in), tmp.newFolder("meta").getPath()));
        assertEquals(text, awaitText(new File(in, "big(1).txt"), text));
        assertEquals("mine", read(new File(in, "big.txt")));
    }
}
