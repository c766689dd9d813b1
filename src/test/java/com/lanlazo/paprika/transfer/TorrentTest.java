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
        assertEquals(text.toString(), read(new File(in, "big.txt")));
    }
}
