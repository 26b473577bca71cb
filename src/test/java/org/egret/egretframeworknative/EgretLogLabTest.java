/*
 * Tests EgretLogLab, a singleton whose state carries over between tests. postRuntime before the
 * runtime exists only logs a warning. An unreadable log file is replaced by an empty JSON object,
 * and later entries are saved into it. postContent returns the server's answer, or an empty string
 * when nothing answers.
 */
package org.egret.egretframeworknative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EgretLogLabTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The log file holds one string in DataOutput's UTF form: a two-byte length, then the text.
	 */
	private static String readLog(File root) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(root, "egret.log")))) {
			return in.readUTF();
		}
	}

	@Test
	public void postRuntimeDoesNothingBeforeTheRuntimeSetsItUp() throws Exception {
		// Clears the singleton by reflection so that postRuntime sees no instance.
		Field instance = EgretLogLab.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		EgretLogLab.postRuntime("2.0");
		assertEquals("not instance!", ShadowLog.getLogsForTag("EgretLogLab").get(0).msg);

		// Launching the runtime activity creates the instance again, and postRuntime then logs its
		// JSON.
		EgretRuntimeActivityTest.launch();
		EgretLogLab.postRuntime("2.0");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EgretLogLab");
		assertTrue(logs.get(logs.size() - 1).msg.contains("\"runtime\":[\"2.0\"]"));
	}

	@Test
	public void unreadableLogIsResetAndLaterEntriesAreKept() throws Exception {
		File root = tmp.getRoot();
		// readUTF takes the first two bytes, n and o, as a length of 28271, far past the 9 bytes
		// written, so the file cannot be read.
		try (FileOutputStream out = new FileOutputStream(new File(root, "egret.log"))) {
			out.write("not a log".getBytes(StandardCharsets.UTF_8));
		}
		EgretLogLab lab = EgretLogLab.get();
		lab.init(RuntimeEnvironment.getApplication());
		lab.setEgretLogLab(root.getAbsolutePath(), "1.0.0");
		assertEquals("{}", readLog(root));

		lab.postLog("game started");
		// postRuntime is static but writes to the same file as the instance, next to the device's
		// runtime version.
		EgretLogLab.postRuntime("2.0");
		JSONObject saved = new JSONObject(readLog(root));
		assertEquals("game started", saved.getJSONArray("log").getString(0));
		assertEquals("2.0", saved.getJSONArray("runtime").getString(0));
		assertEquals("1.0.0", saved.getJSONObject("device").getString("runtime"));
	}

	@Test
	public void postContentPostsTheBodyAndReturnsTheAnswer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final StringBuilder received = new StringBuilder();
		server.createContext("/", exchange -> {
			received.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "ok\nsaved".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/post.php";
		try {
			// The answer's two lines come back joined, with the line break dropped.
			assertEquals("oksaved", EgretLogLab.get().postContent(url, "runtime={}"));
			assertEquals("runtime={}", received.toString());
		} finally {
			server.stop(0);
		}
		// With the server stopped, postContent returns an empty string rather than throwing.
		assertEquals("", EgretLogLab.get().postContent(url, "runtime={}"));
	}
}
