/*
 * Puts two devices under one account and has the second one answer requests made by the first.
 * twoDevices signs the same user in twice, the second time on its own token, and creates the
 * folder that the second device serves. nextRequest polls that device's push listener until the
 * wanted notification brings a key. The second device then answers with a receive or upload task
 * whose SHARED_PATHS map the SendAnywhere name onto that folder, and the first device's task,
 * started in the background, is awaited.
 */
package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/** Two devices of one user: pushing files to the other one, fetching files and a folder listing from it. */
public class MyDeviceTest extends TransferTestBase {
    private AuthTokenValue b;
    private File shared;

    private void twoDevices() throws Exception {
        server.waitMillis = 3000;
        login(null, "my@example.org");
        b = new AuthTokenValue();
        login(b, "my@example.org");
        shared = tmp.newFolder("shared");
    }

    /** Device b answers the next request (upload or download) that its push listener fetches. */
    private String nextRequest(int action) throws Exception {
        // Up to 100 polls 100 ms apart, about ten seconds plus the time of the polls themselves,
        // before giving up.
        for (int i = 0; i < 100; i++) {
            PushListenerTask poll = as(b, new PushListenerTask(context, false));
            poll.setOption(PushListenerTask.Option.PUSH_SERVER, server.pushUrl());
            Run run = ok(poll);
            // The run's values hold the key under the notification state that was asked for.
            if (run.values.containsKey(action)) return (String) run.values.get(action);
            Thread.sleep(100);
        }
        throw new AssertionError("no push " + action);
    }

    @Test
    public void uploadRequestReachesTheOtherDevice() throws Exception {
        twoDevices();
        // The destination "/SendAnywhere/sub" is resolved on the other device through
        // SHARED_PATHS, so the file lands in shared/sub.
        Run sending = start(new UploadReqTask(context, b.getDeviceId(), new File[]{file("m.txt", "to my tablet")}, "/SendAnywhere/sub"));
        String key = nextRequest(PushListenerTask.DetailedState.NOTIFICATION_REQUEST_UPLOAD);
        // The target subfolder is created before the other device receives.
        new File(shared, "sub").mkdirs();
        DownloadResTask receive = as(b, new DownloadResTask(context, key));
        receive.setOption(DownloadResTask.Option.SHARED_PATHS, Collections.singletonMap("SendAnywhere", shared.getPath()));
        ok(receive);
        // The background upload is awaited after the other device's receive has run.
        assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, await(sending).finish);
        assertEquals("to my tablet", read(new File(shared, "sub/m.txt")));
    }

    @Test
    public void downloadRequestIsAnsweredByTheOtherDevice() throws Exception {
        twoDevices();
        java.nio.file.Files.write(new File(shared, "x.txt").toPath(), "from the tablet".getBytes());
        File in = tmp.newFolder("in");
        // Asks the other device for "/SendAnywhere/x.txt", written into shared above, and has it
        // saved under in.
        Run fetching = start(new DownloadReqTask(context, b.getDeviceId(), new String[]{"/SendAnywhere/x.txt"}, Uri.fromFile(in)));
        // A download request arrives as NOTIFICATION_REQUESTD_DOWNLOAD, and the other device
        // answers it by uploading.
        String key = nextRequest(PushListenerTask.DetailedState.NOTIFICATION_REQUESTD_DOWNLOAD);
        UploadResTask answer = as(b, new UploadResTask(context, key));
        answer.setOption(UploadResTask.Option.SHARED_PATHS, Collections.singletonMap("SendAnywhere", shared.getPath()));
        ok(answer);
        assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, await(fetching).finish);
        assertEquals("from the tablet", read(new File(in, "x.txt")));
    }

    @Test
    public void fileListOfASharedFolder() throws Exception {
        twoDevices();
        java.nio.file.Files.write(new File(shared, "film.mp4").toPath(), new byte[1234]);
        GetFileListTask list = new GetFileListTask(context, b.getDeviceId(), "/SendAnywhere");
        Run listing = start(list);
        // A listing request also arrives as a download request and is answered by UploadResTask.
        UploadResTask answer = as(b, new UploadResTask(context, nextRequest(PushListenerTask.DetailedState.NOTIFICATION_REQUESTD_DOWNLOAD)));
        answer.setOption(UploadResTask.Option.SHARED_PATHS, Collections.singletonMap("SendAnywhere", shared.getPath()));
        answer.cacheDir = tmp.newFolder("cache-b"); // the other device's own cache, not this process's shared one
        ok(answer);
        assertEquals(BaseTask.DetailedState.FINISHED_SUCCESS, await(listing).finish);
        GetFileListTask.FileListEntry[] entries = (GetFileListTask.FileListEntry[]) list.getValue(GetFileListTask.Value.FILE_INFO);
        assertEquals("/SendAnywhere/film.mp4", entries[0].path);
        // The listed path keeps the SendAnywhere name, and the size is the 1234 bytes written
        // above.
        assertEquals(1234, entries[0].size);
        // The answer flags the request as one for an internal file.
        assertTrue(answer.getValue(UploadResTask.Value.IS_REQUEST_INTERNAL_FILE) == Boolean.TRUE);
    }
}
