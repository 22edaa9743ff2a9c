/*
 * Starts the launcher through its main method with no server reachable and checks the failures
 * users see: the news error and OFFLINE status, the first-run shortcut prompt, the play errors and
 * a failed update. The shortcut and client file are deleted once before start, and all tests share
 * that one launcher. Each dialog is awaited and answered through Ui.answer, so the tests do not
 * depend on which test runs first.
 */
package org.valroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;
import org.valroto.net.FileDownloader;

/** The launcher started as its users start it, with no server reachable (no stand-in running). */
public class LauncherOfflineTest {
	/**
	 * Deleted before start so that the first run asks for it.
	 */
	static final File SHORTCUT = new File(System.getenv("HOME"), "Desktop/Nexus Launcher.lnk");

	@BeforeClass
	public static void start() throws Exception {
		Files.deleteIfExists(SHORTCUT.toPath());
		Files.deleteIfExists(new File("target", Settings.EXE_NAME).toPath());
		Launcher.main(new String[0]);
	}

	@Test
	public void newsFailsWithE01AndStatusTurnsOffline() throws Exception {
		Ui.answer("Unable to load news (E01).", JOptionPane.OK_OPTION);
		JLabel status = Ui.field(Launcher.getFrame(), "serverStatus");
		Ui.waitFor("OFFLINE", 3000, () -> status.getText().equals("OFFLINE"));
	}

	@Test
	public void firstStartAsksForTheShortcutAndSecondDoesNot() throws Exception {
		Ui.answer("Create desktop shortcut for Nexus Launcher?", JOptionPane.YES_OPTION);
		Ui.waitFor("the shortcut", 5000, SHORTCUT::exists);
		assertTrue(new String(Files.readAllBytes(SHORTCUT.toPath())).contains("TargetPath="));
		// A second start with the shortcut present must not ask again. The empty onEdt call lets
		// queued event-thread work finish before the dialog check.
		Launcher.main(new String[0]);
		Ui.onEdt(() -> null);
		assertNull(Ui.onEdt(() -> Ui.dialog("Create desktop shortcut")));
	}

	@Test
	public void playWithoutServerReportsE03AndTheMissingClientE05() throws Exception {
		Ui.onEdt(() -> { Launcher.startApplication(); return null; });
		Ui.answer("Critical launcher error (E03).", JOptionPane.OK_OPTION);
		Ui.answer("Client executable missing (E05)", JOptionPane.OK_OPTION);
		// Neither E03 nor E05 leaves a client file in target.
		assertEquals(false, new File("target", Settings.EXE_NAME).exists());
	}

	@Test
	public void failedUpdateIsShownAndLeavesNoDownload() throws Exception {
		Ui.onEdt(() -> new FileDownloader(new URL(Settings.DOWNLOAD_URL)).startDownload());
		Ui.waitFor("the failed update", 5000, () -> Launcher.getFrame().status.getText().startsWith("Update failed"));
		assertFalse(Launcher.getFrame().getPbar().isVisible());
		// After the failure the progress bar is hidden and the partial zip at Settings.zipPath is
		// gone.
		assertFalse(new File(Settings.zipPath).exists());
	}
}
