package com.lanlazo.paprika.transfer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import transferserver.TransferServer;

/** Shared setup: the replacement transfer service on a free loopback port, the API key and a way to run a task. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public abstract class TransferTestBase {
    static final String API_KEY = "test-api-key";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected TransferServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = new TransferServer(API_KEY).start(0);
        server.waitMillis = 300;
        context = RuntimeEnvironment.getApplication();
        BaseTask.setApiKey(API_KEY);
        AuthBaseTask.sharedTokenValue = null;
        // Robolectric's StatFs reports no space unless told; downloads check it
        for (File dir : new File[]{tmp.getRoot(), context.getCacheDir()}) ShadowStatFs.registerStats(dir, 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What a task reported: each {state, detail} pair and the last value per detail. */
    public static class Run implements BaseTask.OnTaskListener {
        public final List<int[]> events = new ArrayList<>();
        public final Map<Integer, Object> values = new HashMap<>();
        public volatile int finish;

        @Override
        public void onNotify(int state, int detail, Object value) {
            events.add(new int[]{state, detail});
            values.put(detail, value);
            if (state == BaseTask.State.FINISHED) finish = detail;
        }

        public boolean has(int state, int detail) {
            for (int[] e : events) if (e[0] == state && e[1] == detail) return true;
            return false;
        }

        public int error() {
            for (int[] e : events) if (e[0] == BaseTask.State.ERROR) return e[1];
            return 0;
        }
    }

    /** Points the task at the replacement service and starts it; the caller then waits with await. */
    protected <T extends BaseTask> Run start(T task) {
        Run run = new Run();
        task.setOption(BaseTask.BaseOption.API_SERVER, server.apiUrl());
        task.setOnTaskListener(run);
        task.start();
        return run;
    }

    /** Idles the main looper (where tasks post their events) until the run finished. */
    protected Run await(Run run) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (run.finish == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return run;
    }

    /** Idles the main looper until the run reported the given detail (or finished), and returns its value. */
    protected Object awaitValue(Run run, int detail) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!run.values.containsKey(detail) && run.finish == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return run.values.get(detail);
    }

    protected Run run(BaseTask task) throws InterruptedException {
        return await(start(task));
    }

    protected Run ok(BaseTask task) throws InterruptedException {
        Run run = run(task);
        assertEquals("error " + run.error(), BaseTask.DetailedState.FINISHED_SUCCESS, run.finish);
        return run;
    }

    /** Runs the task as another device (its own token holder). */
    protected static <T extends BaseTask> T as(AuthTokenValue device, T task) {
        task.setAuthTokenValue(device);
        return task;
    }

    protected File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    protected static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Registers a user and logs the given token holder (null: the shared one) in. */
    protected void login(AuthTokenValue holder, String user) throws InterruptedException {
        RegisterUserTask register = new RegisterUserTask(context, user, "secret1");
        if (holder != null) register.setAuthTokenValue(holder);
        run(register);
        LoginUserTask login = new LoginUserTask(context, user, "secret1");
        if (holder != null) login.setAuthTokenValue(holder);
        ok(login);
    }

    /** Uploads files in the given mode and returns the key. */
    protected String upload(UploadTask.Mode mode, File... files) throws InterruptedException {
        Run run = ok(new UploadTask(context, files, mode));
        return (String) run.values.get(TransferTask.DetailedState.PREPARING_UPDATED_KEY);
    }
}
