package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

public class TorrentTest extends TransferTestBase {

    /** jlibtorrent finds its native library through jlibtorrent.jni.path: take it out of the jlibtorrent-linux jar. */
    @BeforeClass
    public static void nativeLibrary() throws Exception {
        String abi = System.getProperty("os.arch").contains("aarch64") ? "arm64" : "x86_64";
        File lib = File.createTempFile("libjlibtorrent", ".so");
        lib.deleteOnExit();
        try (InputStream in = TorrentTest.class.getClassLoader().getResourceAsStream("lib/" + abi + "/libjlibtorrent.so")) {
            Files.copy(in, lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("jlibtorrent.jni.path", lib.getPath());
    }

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
