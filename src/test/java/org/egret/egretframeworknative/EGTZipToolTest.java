/*
 * Checks EGTZipTool's extraction and zipping through a listener that only records what it hears. A
 * plain zip unpacks with progress, info and success. A zip with an escaping entry, or no zip at
 * all, ends in an error, and nothing is written. A zip made by zipFile opens only with its
 * password.
 */
package org.egret.egretframeworknative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.egret.egretframeworknative.gamesourcetool.GamePackageTest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EGTZipToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static class Recorder implements EGTZipTool.EGTZipToolListener {
		final List<String> errors = new ArrayList<>();
		final List<String> infos = new ArrayList<>();
		int progressCalls;
		boolean success;

		@Override public void unzipProgress(int progress) { progressCalls++; }
		@Override public void unzipInfo(String info) { infos.add(info); }
		@Override public void unzipError(String error) { errors.add(error); }
		@Override public void unzipSuccess() { success = true; }
	}

	/**
	 * Writes a zip built by GamePackageTest.zipOf from name and text pairs to a new temporary
	 * file.
	 */
	private File zip(String... namesAndTexts) throws Exception {
		File zip = tmp.newFile();
		Files.write(zip.toPath(), GamePackageTest.zipOf(namesAndTexts));
		return zip;
	}

	@Test
	public void extractsWithProgressInfoAndSuccess() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		Recorder recorder = new Recorder();
		// Progress is polled only while zip4j's thread is busy: a large entry keeps it busy past the first poll.
		String bees = "bee".repeat(1 << 21);
		new EGTZipTool().ExtractAllFiles(zip("a/b.txt", bees).getPath(), out.getPath(), null, recorder);
		assertTrue(recorder.success);
		assertTrue(recorder.progressCalls > 0);
		// Info messages name the extracted file's path under the target folder.
		assertTrue(recorder.infos.get(0).startsWith(out.getPath() + "/"));
		assertEquals(bees, new String(Files.readAllBytes(new File(out, "a/b.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void stopsWithAnErrorOnEscapingEntryOrMissingZip() throws Exception {
		File out = tmp.newFolder("out");
		Recorder slip = new Recorder();
		// ok.txt comes before ../x, yet the folder stays empty, so the whole zip is refused before
		// any entry is written.
		new EGTZipTool().ExtractAllFiles(zip("ok.txt", "ok", "../x", "escaped").getPath(), out.getPath(), null, slip);
		assertEquals(1, slip.errors.size());
		assertFalse(slip.success);
		assertEquals(0, out.list().length);
		assertFalse(new File(tmp.getRoot(), "x").exists());

		Recorder missing = new Recorder();
		// A missing zip may give more than one error; the test only requires that there is some
		// error.
		new EGTZipTool().ExtractAllFiles(new File(tmp.getRoot(), "none.zip").getPath(), out.getPath(), null, missing);
		assertFalse(missing.errors.isEmpty());
		assertFalse(missing.success);
	}

	@Test
	public void zipFileMakesAZipThatOpensWithItsPasswordOnly() throws Exception {
		// zipFile gets only the zip path, and the zip it makes holds this test.txt from the
		// working directory; the file is removed in finally even if zipping fails.
		File text = new File("test.txt");
		Files.write(text.toPath(), "secret text".getBytes(StandardCharsets.UTF_8));
		File zip = new File(tmp.getRoot(), "test.zip");
		try {
			new EGTZipTool().zipFile(zip.getPath());
		} finally {
			text.delete();
		}
		File out = new File(tmp.getRoot(), "out");
		Recorder noPassword = new Recorder();
		new EGTZipTool().ExtractAllFiles(zip.getPath(), out.getPath(), null, noPassword);
		// Without a password, the encrypted zip fails with exactly one error.
		assertEquals(1, noPassword.errors.size());
		assertFalse(noPassword.success);

		Recorder recorder = new Recorder();
		new EGTZipTool().ExtractAllFiles(zip.getPath(), out.getPath(), "123456", recorder);
		// The recorded errors become the failure message.
		assertTrue(recorder.errors.toString(), recorder.success);
		assertEquals("secret text", new String(Files.readAllBytes(new File(out, "test.txt").toPath()), StandardCharsets.UTF_8));
	}
}
