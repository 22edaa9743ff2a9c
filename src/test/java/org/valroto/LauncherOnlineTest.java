/*
 * Runs stubs/LauncherServer.java in a child JVM, waits for its ready line, then starts the
 * launcher once for the whole class and declines the shortcut prompt. System.out is copied into an
 * in-memory buffer so tests can count the launcher's log lines. Each test takes counts before it
 * acts and asserts only on the difference, which keeps the tests independent of their order. The
 * tests cover news ordering, the ONLINE status, download, unzip and launch with the play guard, a
 * new download when the client's bytes change, and rejection of zip entries that point outside
 * their folder.
 */
package org.valroto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The launcher started as its users start it, with the stand-in server of stubs/ as its server. */
public class LauncherOnlineTest {
	static final File EXE = new File("target", Settings.EXE_NAME);
	/**
	 * Every byte printed after setup, kept alongside the console output.
	 */
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static Process server;

	@BeforeClass
	public static void start() throws Exception {
		server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/LauncherServer.java").redirectErrorStream(true).start();
		BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Reads until the ready line; a null line means the process ended first. Starting from an
		// empty string skips the null check on the first pass.
		for (String line = ""; !line.startsWith("LauncherServer ready"); line = serverOut.readLine()) {
			if (line == null) fail("the stand-in server did not start");
		}
		Files.deleteIfExists(LauncherOfflineTest.SHORTCUT.toPath());
		PrintStream console = System.out;
		// Autoflush is on, so printed lines reach both the console and the buffer at once.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				console.write(b);
				printed.write(b);
			}
		}, true));
		Launcher.main(new String[0]);
		Ui.answer("Create desktop shortcut for Nexus Launcher?", JOptionPane.NO_OPTION);
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	@Test
	public void newsPaneShowsTheWebNewsThenTheGameServersNewsLines() throws Exception {
		Frame frame = Launcher.getFrame();
		Ui.waitFor("the game server's news", 10000, () -> frame.doc.getText(0, frame.doc.getLength()).contains("double XP starts"));
		String news = frame.doc.getText(0, frame.doc.getLength());
		assertTrue(news.indexOf("full patch notes") < news.indexOf("world 1 is online"));
		assertFalse(news.contains("MOTD"));
	}

	@Test
	public void statusProbeShowsOnlineAndNoLeavesNoShortcut() throws Exception {
		JLabel status = Ui.field(Launcher.getFrame(), "serverStatus");
		Ui.waitFor("ONLINE", 3000, () -> status.getText().equals("ONLINE"));
		assertFalse(LauncherOfflineTest.SHORTCUT.exists());
	}

	private static int count(String text) {
		// Splitting with limit -1 keeps trailing empty pieces, so matches equal pieces minus one:
		// "a x b x" split on "x" gives 3 pieces, 2 matches.
		return printed.toString().split(Pattern.quote(text), -1).length - 1;
	}

	/** A press of play, also while the button is disabled. */
	private static void play() throws Exception {
		Frame frame = Launcher.getFrame();
		Ui.onEdt(() -> { frame.actionPerformed(new ActionEvent(frame.getPlay(), ActionEvent.ACTION_PERFORMED, "play")); return null; });
	}

	@Test
	public void playDownloadsUnzipsThenLaunchesAtMostOnceInTenSeconds() throws Exception {
		Frame frame = Launcher.getFrame();
		byte[] client = Files.readAllBytes(Paths.get("stubs", Settings.EXE_NAME));
		List<String> progress = new CopyOnWriteArrayList<>();
		// The listener may fire off the test thread, hence a copy-on-write list.
		frame.getPbar().addPropertyChangeListener("string", e -> progress.add((String) e.getNewValue()));
		Files.deleteIfExists(EXE.toPath());
		// Baselines, since earlier tests may already have printed these lines.
		int started = count("startApplication() called."), launched = count("Process output: Nexus client running in");
		play();
		// The immediate second press must not start the application again; the count check below
		// expects exactly one more call.
		play();
		// zip entries carry no execute bit, so the first launch after a download fails here
		Ui.answer("Failed to launch client (E06).", JOptionPane.OK_OPTION);
		// The unzipped client must equal the file under stubs byte for byte, and its zip must be
		// deleted.
		assertArrayEquals(client, Files.readAllBytes(EXE.toPath()));
		assertFalse(new File(Settings.zipPath).exists());
		assertTrue(progress.toString(), progress.contains("Downloading: 100%"));
		assertEquals(started + 1, count("startApplication() called."));

		// Lets the next launch actually run the client.
		assertTrue(EXE.setExecutable(true));
		// Play becomes enabled again only after its guard period, so this waits up to 12 seconds.
		Ui.waitFor("the play button", 12000, () -> frame.getPlay().isEnabled());
		// Clears the status so the wait below sees a fresh "Nexus launched." rather than an old
		// text.
		Ui.onEdt(() -> { frame.status.setText(""); return null; });
		int matched = count("No update required, hashes match.");
		play();
		Ui.waitFor("the client's output", 5000, () -> count("Process output: Nexus client running in") == launched + 1);
		Ui.waitFor("the launch", 5000, () -> frame.status.getText().equals("Nexus launched."));
		// This launch checked the hash and skipped downloading.
		assertEquals(matched + 1, count("No update required, hashes match."));
	}

	@Test
	public void changedClientIsDownloadedAgain() throws Exception {
		Files.deleteIfExists(EXE.toPath());
		// Bytes that differ from the served client, so the hash check fails.
		Files.write(EXE.toPath(), "changed".getBytes());
		int downloads = count("Update or install required.");
		Ui.onEdt(() -> { Launcher.startApplication(); return null; });
		// The re-downloaded client has no execute bit either, so this launch also ends in E06.
		Ui.answer("Failed to launch client (E06).", JOptionPane.OK_OPTION);
		assertEquals(downloads + 1, count("Update or install required."));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs", Settings.EXE_NAME)), Files.readAllBytes(EXE.toPath()));
	}

	@Test
	public void zipEntriesOutsideTheFolderAreRejected() throws Exception {
		Path dir = Files.createTempDirectory("nexus_unzip");
		File zip = new File(dir.toFile(), "evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Relative to the client folder this resolves one level up, to the temporary folder
			// itself.
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write(1);
		}
		// unzip is private; invoking it with a null receiver works because it is static.
		Method unzip = Launcher.class.getDeclaredMethod("unzip", String.class, String.class);
		unzip.setAccessible(true);
		try {
			unzip.invoke(null, zip.getPath(), dir.resolve("client").toString());
			fail("the entry was unzipped");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().startsWith("Zip entry outside target directory"));
		}
		// Nothing was written outside the target folder.
		assertFalse(dir.resolve("evil.txt").toFile().exists());
	}
}
