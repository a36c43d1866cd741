/*
 * Robolectric tests for DownloadWorker, which queues file downloads, runs them as WorkManager jobs
 * tagged with DcListenableWorker's class name, and reports each outcome to Unity. A MockWebServer
 * serves each path's last segment as the body, so the URL decides the content. The tests poll
 * until every tagged job has finished before checking files, Unity messages and the notification.
 * The cases cover two downloads with their progress totals, a 404 failure, and resuming from
 * existing .part files.
 */
package com.jalvidex.dcdownloadworker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        // INSTANCE, the finished text, the running flag and the queue are all static, so each is
        // reset here or the previous test's state would carry over.
        DownloadWorker.INSTANCE = null;
        DownloadWorker.mFinishedContent = null;
        DcListenableWorker.IsDownloading = false;
        DcListenableWorker.DownloadWaitings.clear();
        // Granting the notification permission lets the worker post the notification the first
        // test reads.
        shadowOf(app).grantPermissions(NotificationHelper.POST_NOTIFICATIONS);
        // Creating the androidx startup provider under this authority initialises WorkManager in
        // the usual way before works() queries it.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.lorralor.galnora.androidx-startup");
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Serves the path's last segment after the first progress tick, from the asked offset (206) unless the
        // path has "norange", chunked (no length) under "chunked"; 404 for /missing.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                List<String> path = request.getRequestUrl().pathSegments();
                String name = path.get(path.size() - 1);
                if (name.equals("missing")) return new MockResponse().setResponseCode(404);
                // The offset comes from the Range header's digits: bytes=4- yields 4, so abcdef is
                // served as ef with status 206. A norange path always starts at offset 0 and
                // answers 200.
                int from = path.contains("norange") ? 0 : Integer.parseInt(request.getHeader("Range").replaceAll("\\D", ""));
                MockResponse response = new MockResponse().setResponseCode(from > 0 ? 206 : 200)
                        .setHeadersDelay(400, TimeUnit.MILLISECONDS);
                // Chunked bodies arrive in 2-byte pieces; other bodies are the name cut at the
                // offset.
                return path.contains("chunked") ? response.setChunkedBody(name, 2) : response.setBody(name.substring(from));
            }
        });
    }

    private DownloadWorker init(long resumeSize) {
        DownloadWorker worker = DownloadWorker.instance();
        // Init receives 100 and the given resumeSize. The notification texts are set after Init
        // because, as the first test shows, setting them before Init stores nothing.
        worker.Init(100, resumeSize);
        worker.SetProgressNotifications("%.0f%%", "done", "failed");
        return worker;
    }

    private File add(String key, String name, long size) {
        // The target is tmp/dl/<key>, and the key doubles as the UniqueId that Unity messages
        // report.
        File file = new File(tmp.getRoot(), "dl/" + key);
        DownloadWorker.INSTANCE.AddDownloadTask(key, server.url("/" + name).toString(), file.getPath(), size);
        return file;
    }

    private List<WorkInfo> works() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(DcListenableWorker.class.getName()).get();
    }

    private List<String> sent(String method) {
        // Locks the list while streaming it, because worker threads may add messages at the same
        // time.
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.stream().filter(m -> m[0].equals(DcUtil.MANAGE_TAG) && m[1].equals(method))
                    .map(m -> m[2]).collect(Collectors.toList());
        }
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds, idling the main looper on each pass so anything posted to
        // the main thread can run.
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private void awaitRun(Callable<Boolean> done) throws Exception {
        // Done only when every tagged job is in a final state and the given condition also holds.
        waitFor(() -> works().stream().allMatch(w -> w.getState().isFinished()) && done.call());
    }

    @Test
    public void downloadsQueuedFilesAndReportsToUnity() throws Exception {
        DownloadWorker worker = DownloadWorker.instance();
        assertTrue(worker.IsSupported());
        worker.SetProgressNotifications("p", "c", "f");
        // Notification texts set before Init are not stored, so mFinishedContent stays null.
        assertNull(DownloadWorker.mFinishedContent);
        init(0).Init(1000, 0);
        // Init(1000, 0) is expected to set a progress interval of 250.
        assertEquals(250, DownloadWorker.mProgressingInterval);
        int runs = works().size();
        // Run with an empty queue enqueues no job.
        worker.Run();
        assertEquals(runs, works().size());

        File a = add("a", "hello", 5);
        // b's URL takes the chunked branch, so its length is unknown until the body ends.
        File b = add("b", "chunked/world!", 6);
        worker.Run();
        // A single Run covers both queued tasks; the test waits for both success messages.
        awaitRun(() -> sent("onDownloadSuccess").size() == 2);

        for (WorkInfo info : works()) assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertTrue(sent("onDownloadSuccess").containsAll(List.of("a", "b")));
        assertEquals("hello", new String(Files.readAllBytes(a.toPath())));
        assertEquals("world!", new String(Files.readAllBytes(b.toPath())));
        // No .part file is left behind once a download succeeds.
        assertFalse(new File(a + ".part").exists());
        List<String> progress = sent("onDownloadProgress");
        JSONObject last = new JSONObject(progress.get(progress.size() - 1));
        // The last progress message covers both files: 5 bytes of hello plus 6 of world! gives 11
        // downloaded out of 11 total.
        assertEquals(11, last.getLong("DownloadedBytes"));
        assertEquals(11, last.getLong("TotalBytes"));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // Notification id 1 ends with the finished text passed to SetProgressNotifications.
        assertEquals("done", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void refusedFileReportsFailure() throws Exception {
        init(0);
        add("gone", "missing", 5);
        DownloadWorker.INSTANCE.Run();
        awaitRun(() -> !sent("onDownloadFailed").isEmpty());

        JSONObject failed = new JSONObject(sent("onDownloadFailed").get(0));
        assertEquals("gone", failed.getString("UniqueId"));
        assertEquals(404, failed.getInt("Code"));
        // Code is the HTTP status, and Msg is the reason phrase MockWebServer gives a 404
        // response.
        assertEquals("Client Error", failed.getString("Msg"));
    }

    @Test
    public void partialFileAsksForTheRestAndRunDropsNewTasks() throws Exception {
        // Init receives 4, the size of each .part file written below. r also has a complete older
        // file containing old, which must be replaced.
        init(4);
        File dl = tmp.newFolder("dl");
        Files.write(new File(dl, "r").toPath(), "old".getBytes());
        Files.write(new File(dl, "r.part").toPath(), "abcd".getBytes());
        // s.part holds abXY, bytes the server never sent, and s's path answers 200 with the full
        // body.
        Files.write(new File(dl, "s.part").toPath(), "abXY".getBytes());
        File r = add("r", "abcdef", 6);
        File s = add("s", "norange/abcdef", 6);
        DownloadWorker.INSTANCE.Run();
        waitFor(() -> server.getRequestCount() == 2);
        // Both requests ask for bytes from offset 4, the length of the existing .part files.
        assertEquals("bytes=4-", server.takeRequest().getHeader("Range"));
        assertEquals("bytes=4-", server.takeRequest().getHeader("Range"));
        // A task added while Run is in progress is dropped rather than queued.
        add("late", "late", 4);
        assertTrue(DcListenableWorker.DownloadWaitings.isEmpty());
        awaitRun(() -> sent("onDownloadSuccess").size() + sent("onDownloadFailed").size() == 2);
        assertEquals(List.of(), sent("onDownloadFailed"));
        assertEquals("abcdef", new String(Files.readAllBytes(r.toPath())));
        // r is the 4 kept bytes abcd plus the served ef. s was answered with 200, so it must hold
        // the full body rather than abXY followed by abcdef.
        assertEquals("abcdef", new String(Files.readAllBytes(s.toPath())));
    }
}
