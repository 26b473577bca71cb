/*
 * Runs the game package path end to end against a local HTTP server. EgretGameZipManager
 * downloads, unpacks and records the game, and a repeat download of the same URL is skipped. A
 * missing package is an error, and an encrypted local zip deploys only with the runtime's secret
 * key. The helpers move files, unzip and fetch. Listener calls are recorded in order, and a latch
 * waits for the final local callback; zipOf is shared with other tests to build zips in memory.
 */
package org.egret.egretframeworknative.gamesourcetool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.egret.egretframeworknative.EGTZipUtil;
import org.egret.egretframeworknative.EgretRuntime;
import org.egret.egretframeworknative.EgretRuntimeActivityTest;
import org.egret.egretframeworknative.GL2JNIView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GamePackageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts requests for /game.zip; the server thread updates it.
     */
    private HttpServer server;
    private final AtomicInteger zipRequests = new AtomicInteger();
    private String baseUrl;

    /**
     * Takes names at even positions and their texts at the next odd ones, so zipOf("a", "x", "b",
     * "y") gives two entries; an odd count runs past the array.
     */
    public static byte[] zipOf(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Before
    public void startServer() throws IOException {
        // A two-entry game package, served as /game.zip.
        final byte[] game = zipOf("index.html", "<html/>", "js/main.js", "start();");
        // Port 0 takes any free port, and baseUrl records the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/game.zip");
            byte[] body = found ? game : "hello".getBytes(StandardCharsets.UTF_8);
            if (found) zipRequests.incrementAndGet();
            // /game.zip and /hello answer 200; any other path gets 404 with the hello body.
            exchange.sendResponseHeaders(found || exchange.getRequestURI().getPath().equals("/hello") ? 200 : 404,
                    body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The secret key is static, so it is reset here to keep it out of the next test.
        EgretRuntime.setSecretKey(null);
    }

    /** Records the download listener's and the local listener's calls, and waits for the last one. */
    static class Recorder implements EgretGameZipManager.EgretGameZipDownloadListener {
        final List<String> calls = new ArrayList<>();
        /**
         * Released once, by the local listener's final call, whether success or error.
         */
        final CountDownLatch done = new CountDownLatch(1);

        /** A download may report its progress any number of times: one entry stands for them all. */
        synchronized void add(String call) {
            // Only a repeat of the previous call is merged, so start, progress, progress becomes
            // start, progress, while progress after any other call is still added. Synchronized
            // since calls may come from the download's thread.
            if (!call.equals("onProgress") || !calls.get(calls.size() - 1).equals(call)) calls.add(call);
        }
        @Override public void onIOError() { add("onIOError"); }
        @Override public void onSuccess() { add("onSuccess"); }
        @Override public void onDownloadStart() { add("onDownloadStart"); }
        @Override public void onDownloadFailed() { add("onDownloadFailed"); }
        @Override public void onDownloadSuccess() { add("onDownloadSuccess"); }
        @Override public void onUnZipStep(String filename, String info) { add("onUnZipStep"); }
        @Override public void onUnzipProgress(long current_size, long total_size) { add("onUnzipProgress"); }
        @Override public void onProgress(String filename, int current, int total) { add("onProgress"); }
    }

    /** The local listener's last call ends the job. */
    private static List<String> download(String root, String url) throws InterruptedException {
        final Recorder recorder = new Recorder();
        // Both listeners are static in the manager, so each download replaces the listeners of the
        // one before.
        EgretGameZipManager.setGameZipFileUpdataListener(recorder);
        EgretGameZipManager.setLocalListener(new EgretGameZipManager.EgretGameZipDownloadLocalListener() {
            @Override public void onIOError() { recorder.add("local onIOError"); recorder.done.countDown(); }
            @Override public void onLoading() { recorder.add("local onLoading"); }
            @Override public void onSuccess() { recorder.add("local onSuccess"); recorder.done.countDown(); }
        });
        EgretGameZipManager.doDownloadGameZip(root, url);
        // Fails the test if neither local onSuccess nor local onIOError arrives within 20 seconds.
        assertTrue(recorder.done.await(20, TimeUnit.SECONDS));
        return recorder.calls;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadUnpacksTheGameAndSavesItsVersion() throws Exception {
        // Launching sets GL2JNIView.currentGl2jniview, whose runtime gives the version file read
        // below.
        EgretRuntimeActivityTest.launch();
        String root = tmp.getRoot().getAbsolutePath();
        String url = baseUrl + "/game.zip";
        List<String> calls = download(root, url);
        // There is one onUnZipStep and onUnzipProgress pair for each of the two entries, then
        // success.
        assertEquals(Arrays.asList("local onLoading", "onDownloadStart", "onProgress", "onDownloadSuccess",
                "onUnZipStep", "onUnzipProgress", "onUnZipStep", "onUnzipProgress", "onSuccess", "local onSuccess"),
                calls);
        assertEquals("start();", read(new File(root, "js/main.js")));
        try (DataInputStream in = new DataInputStream(new FileInputStream(
                GL2JNIView.currentGl2jniview.getEgretRuntime().getGameVersionFile()))) {
            // The version file holds the package URL as one UTF string.
            assertEquals(url, in.readUTF());
        }

        // With that URL already recorded, the second run reports success without downloading or
        // unpacking, and only one request reaches the server.
        assertEquals(Arrays.asList("local onLoading", "onDownloadStart", "onSuccess", "local onSuccess"),
                download(root, url));
        assertEquals(1, zipRequests.get());
    }

    @Test
    public void missingPackageWithNoInstalledVersionIsAnError() throws Exception {
        EgretRuntimeActivityTest.launch();
        List<String> calls = download(tmp.getRoot().getAbsolutePath(), baseUrl + "/missing.zip");
        // The fresh folder has no installed version, so the 404 ends in onIOError.
        assertEquals(Arrays.asList("local onLoading", "onDownloadStart", "onDownloadFailed", "onIOError",
                "local onIOError"), calls);
    }

    /** Waits until the GL thread has run everything queued before now. */
    private static void drainGlThread() throws InterruptedException {
        final CountDownLatch drained = new CountDownLatch(1);
        // queueEvent runs events in order on the GL thread, so once this one runs, all earlier
        // ones have run.
        GL2JNIView.currentGl2jniview.queueEvent(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
    }

    private static boolean engineToldGameIsReady() {
        // EgretRuntime.downloadGameZipSuccess logs this on the GL thread just before telling the
        // engine.
        return ShadowLog.getLogsForTag("EgretRuntime").stream().anyMatch(log -> log.msg.equals("game zip ready"));
    }

    @Test
    public void localPackageIsDeployedWithTheSecretKeyOnly() throws Exception {
        EgretRuntimeActivityTest.launch();
        File text = tmp.newFile("main.js");
        Files.write(text.toPath(), "start();".getBytes(StandardCharsets.UTF_8));
        File zip = new File(tmp.getRoot(), "game.zip");
        // Encrypts with zip4j's standard method under the password secret.
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword("secret");
        new ZipFile(zip).addFile(text, parameters);

        EgretRuntime.setSecretKey("wrong");
        // With the wrong key the unzip fails and the engine is never told.
        EgretGameUnZip.deployLocalZipS(zip.getAbsolutePath(), tmp.getRoot() + "/wrong");
        drainGlThread();
        assertFalse(engineToldGameIsReady());

        EgretRuntime.setSecretKey("secret");
        EgretGameUnZip.deployLocalZipS(zip.getAbsolutePath(), tmp.getRoot() + "/game");
        // Read before draining: the files are in place when deployLocalZipS returns, while the
        // engine's notice still waits in the GL queue.
        assertEquals("start();", read(new File(tmp.getRoot(), "game/main.js")));
        drainGlThread();
        assertTrue(engineToldGameIsReady());
    }

    @Test
    public void helperMovesFilesAndReportsUnreadableZips() throws Exception {
        File src = tmp.newFile("a.bin");
        Files.write(src.toPath(), new byte[] {1, 2, 3});
        File dst = new File(tmp.getRoot(), "b.bin");
        // move returns true, the source is gone, and the bytes arrive unchanged.
        assertTrue(Helper.move(src, dst));
        assertFalse(src.exists());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dst.toPath()));

        final List<Boolean> results = new ArrayList<>();
        EGTZipUtil.ZipUtilListener listener = new EGTZipUtil.ZipUtilListener() {
            @Override public void unzipStep(String zip_filename, String unzip_info) { }
            @Override public void unzipResult(String zip_filename, boolean isFinish, boolean issuccess) {
                results.add(issuccess);
            }
            @Override public void unzipProgress(long percent, long totalsize) { }
        };
        // b.bin is not a zip, so unzip returns false and the listener gets one failed result.
        assertFalse(Helper.unzip(dst, tmp.newFolder("out"), null, listener));
        assertEquals(Arrays.asList(false), results);
    }

    @Test
    public void zipUtilRefusesEntriesOutsideTheTarget() throws Exception {
        File zip = tmp.newFile("slip.zip");
        Files.write(zip.toPath(), zipOf("ok.txt", "ok", "../x", "escaped"));
        File out = tmp.newFolder("out");
        try {
            new EGTZipUtil().unzip(zip.getAbsolutePath(), out.getAbsolutePath());
            // An AssertionError is not an IOException, so the catch below does not swallow it.
            throw new AssertionError("unzip went on past ../x");
        } catch (IOException expected) {
        }
        // The entry ../x would land in the temporary root, so nothing may exist there.
        assertFalse(new File(tmp.getRoot(), "x").exists());
    }

    @Test
    public void downloaderReturnsTheBody() throws Exception {
        // getUrl returns the body of a 200 answer as text.
        assertEquals("hello", new Downloader().getUrl(baseUrl + "/hello"));
    }
}
