package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.File;

import org.junit.Test;

public class TorrentTest extends TransferTestBase {

    @Test
    public void torrentFromTheWebSeed() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3000; i++) text.append("riga ").append(i).append('\n');
        String key = upload(UploadTask.Mode.UPLOAD, file("big.txt", text.toString()));
        File in = tmp.newFolder("in");
        ok(new TorrentDownloadTask(context, key, Uri.fromFile(in), tmp.newFolder("meta").getPath()));
        // FINISHED comes when the pieces pass their hash; libtorrent's disk thread may still be writing them
        File big = new File(in, "big.txt");
        for (int i = 0; i < 100 && !text.toString().equals(read(big)); i++) Thread.sleep(100);
        assertEquals(text.toString(), read(big));
    }
}
