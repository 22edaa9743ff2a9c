/*
 * Starts the launcher: it initialises cores, builds the window on the Swing event thread, points
 * all install paths at the launcher's own directory, streams news into the window and offers a
 * desktop shortcut. startApplication compares the SHA-256 of the local client executable with a
 * hash published online. If the file is missing or the hashes differ, it downloads the client
 * archive, extracts it beside the launcher, deletes the archive and then starts the executable.
 * Network and file work runs on background threads, which pass progress bar and dialog updates to
 * the event thread through invokeLater. The Settings path fields must be set by preparePaths
 * before startApplication runs.
 */
package org.valroto;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.valroto.cores.CoresManager;
import org.valroto.net.ServerBootstrap;

public class Launcher {
	/**
	 * Set once on the event thread in main; the UI helpers here read it, so they need the window
	 * created first.
	 */
	private static Frame frame;

	public static Frame getFrame() { return frame; }

	/**
	 * Writes each byte as two lowercase hex digits, so a 32-byte SHA-256 digest becomes 64
	 * characters; byte -1 gives "ff" and byte 10 gives "0a".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/**
	 * Resolves the directory holding the running jar or class folder from its code source URI; any
	 * exception, including a location with no parent, falls back to the working directory.
	 */
	private static String getLauncherDir() {
		try {
			String path = Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			return new File(path).getParentFile().getAbsolutePath();
		} catch (Exception e) {
			return System.getProperty("user.dir");
		}
	}
 //Entry point 
	public static void main(String[] args) {
		System.out.println("Launcher.main() called.");
		// Called on the main thread before the window is scheduled.
		CoresManager.init();
		SwingUtilities.invokeLater(() -> {
			System.out.println("Swing UI setup running.");
			// The frame is created first because loadNews and checkAndPromptShortcut both use it.
			frame = Frame.getInstance();
			frame.setVisible(true);
			// Fills Settings before anything reads zipPath or extractDir.
			preparePaths();
			loadNews();
			checkAndPromptShortcut();
		});
	}

	private static void preparePaths() {
		System.out.println("preparePaths() called.");
		// Save, extract and archive paths all point at the launcher's own directory; for example,
		// a launcher in /opt/nexus gives zipPath /opt/nexus/Nexus.zip, and the client is unpacked
		// there too.
		String dir = getLauncherDir();
		Settings.saveDir = dir;
		Settings.extractDir = dir;
		Settings.zipPath = dir + File.separator + "Nexus.zip";
		System.out.println("Paths set: saveDir=" + Settings.saveDir + ", zipPath=" + Settings.zipPath + ", extractDir=" + Settings.extractDir);
	}

	private static void loadNews() {
		System.out.println("loadNews() called.");
		// The network read runs off the event thread and appends each line to the frame as it
		// arrives; a failure shows error E01 but still falls through to the server connection
		// below.
		new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL("https://launcher.example/files/news.html").openStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					frame.append(line);
				}
				System.out.println("News loaded successfully.");
			} catch (IOException e) {
				String msg = "Unable to load news (E01).\n" + e.getMessage();
				System.out.println(msg);
				SwingUtilities.invokeLater(() ->
					JOptionPane.showMessageDialog(frame, msg, "Nexus Launcher", JOptionPane.ERROR_MESSAGE)
				);
			}
			// The game server's news follows the web news, on this thread since connect waits
			ServerBootstrap.connect();
		}).start();
	}

	public static void startApplication() {
		System.out.println("startApplication() called.");
		// Runs the hash check and any update in the background; done() then launches the client
		// unless a failure happened after the download began.
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			// didDownload marks that the update path was entered; updateFailed copies it only when
			// an exception occurs, so launch is skipped only if the failure came during or after
			// the download.
			private boolean didDownload = false;
			private boolean updateFailed = false;

			@Override
			protected Void doInBackground() {
				System.out.println("Worker.doInBackground() called.");
				try {
					File exeFile = Paths.get(getLauncherDir(), Settings.EXE_NAME).toFile();
					System.out.println("Checking if exe exists at: " + exeFile.getAbsolutePath());
					// A missing executable gives a null hash, which forces a download below.
					String localHash = exeFile.exists() ? checksumSHA256(exeFile) : null;
					System.out.println("Local hash: " + localHash);
					String remoteHash = getRemoteSHA256(Settings.DOWNLOAD_HASH_URL);
					System.out.println("Remote hash: " + remoteHash);

					// This is an exact string match, and the local hash is lowercase hex, so the
					// remote file must hold the same form; any difference, or no local file,
					// triggers a full reinstall.
					if (localHash == null || !localHash.equals(remoteHash)) {
						didDownload = true;
						System.out.println("Update or install required. Downloading ZIP...");
						SwingUtilities.invokeLater(() -> {
							frame.getPbar().setValue(0);
							frame.getPbar().setString("Downloading...");
						});
						downloadZipWithProgress();

						SwingUtilities.invokeLater(() -> frame.getPbar().setString("Extracting..."));
						// Extraction overwrites the old executable in place, since extractDir is
						// the launcher directory.
						unzip(Settings.zipPath, Settings.extractDir);

						// A failed delete only warns (E02); the update still counts as done and
						// the launch goes ahead.
						try {
							Files.deleteIfExists(Paths.get(Settings.zipPath));
							System.out.println("Deleted ZIP file.");
						} catch (IOException e) {
							String msg = "Unable to delete update file (E02).\n" + e.getMessage();
							System.out.println(msg);
							SwingUtilities.invokeLater(() ->
								JOptionPane.showMessageDialog(frame, msg, "Nexus Launcher", JOptionPane.ERROR_MESSAGE)
							);
						}
					} else {
						System.out.println("No update required, hashes match.");
						SwingUtilities.invokeLater(() -> frame.getPbar().setString("Launching..."));
					}
				} catch (Exception e) {
					String msg = "Critical launcher error (E03).\n" + e.getMessage();
					System.out.println(msg);
					e.printStackTrace();
					// If fetching the remote hash fails, didDownload is false, updateFailed stays
					// false and the existing executable is still launched; if the download or
					// unzip throws, updateFailed becomes true and no launch is tried.
					updateFailed = didDownload;
					SwingUtilities.invokeLater(() ->
						JOptionPane.showMessageDialog(frame, msg, "Nexus Launcher", JOptionPane.ERROR_MESSAGE)
					);
				}
				return null;
			}

			// Runs on the event thread after doInBackground returns, including when it caught an
			// error.
			@Override
			protected void done() {
				System.out.println("Worker.done() called.");
				SwingUtilities.invokeLater(() -> {
					frame.getPbar().setString("Launching...");
				});
				// The launch and the 1800 ms pause run on a separate thread so the event thread is
				// not held; the bar is hidden afterwards whether or not a launch was attempted.
				new Thread(() -> {
					if (!updateFailed) launchExe();
					try { Thread.sleep(1800); } catch (InterruptedException ignored) {}
					SwingUtilities.invokeLater(() -> {
						frame.getPbar().setVisible(false);
						frame.getPbar().setIndeterminate(false);
						frame.getPbar().setString("");
					});
				}).start();
			}

		};
		// The listener only turns on string painting; progress reaches the bar through the
		// invokeLater calls in the download and unzip helpers instead.
		worker.addPropertyChangeListener(new ProgressListener(frame.getPbar()));
		worker.execute();
	}

	/**
	 * Worker that downloads and extracts through its own helpers, then launches from done(), which
	 * runs on the event thread.
	 */
	private static class DownloadWorker extends SwingWorker<Void, Void> {
		@Override
		protected Void doInBackground() throws Exception {
			downloadZipWithProgress();
			setProgress(101);
			unzip(Settings.zipPath, Settings.extractDir);
			setProgress(102);
			return null;
		}

		@Override
		protected void done() {
			try {
				frame.getPbar().setVisible(false);
				get();
				launchExe();
				Launcher.downloadZipWithProgress();
			} catch (Throwable t) {
				// get() rethrows a background failure wrapped in ExecutionException, and
				// sneakyThrow passes it out of done() without a checked declaration.
				throw sneakyThrow(t);
			}
		}

		private void downloadZipWithProgress() throws IOException {
			Files.createDirectories(Paths.get(Settings.saveDir));
			HttpURLConnection conn = (HttpURLConnection) new URL(Settings.DOWNLOAD_URL).openConnection();
			conn.connect();
			// Content length is -1 when the server sends none, and then no progress is reported.
			int total = conn.getContentLength();

			try (InputStream in = conn.getInputStream();
				 FileOutputStream out = new FileOutputStream(Settings.zipPath)) {
				byte[] buf = new byte[4096];
				int n, writtenTotal = 0;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					if (total > 0) {
						writtenTotal += n;
						setProgress(Math.min(100 * writtenTotal / total, 100));
					}
				}
			}
		}

		private void unzip(String zipPath, String destDir) throws IOException {
			frame.getPbar().setIndeterminate(true);
			Path destRoot = Paths.get(destDir).toAbsolutePath().normalize();
			try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null) {
					Path outPath = Paths.get(destDir, ze.getName());
					// Reject entries that would be written outside the target directory
					if (!outPath.toAbsolutePath().normalize().startsWith(destRoot)) {
						throw new IOException("Zip entry outside target directory: " + ze.getName());
					}
					if (ze.isDirectory()) {
						Files.createDirectories(outPath);
					} else {
						Files.createDirectories(outPath.getParent());
						try (OutputStream out = Files.newOutputStream(outPath)) {
							byte[] buf = new byte[4096];
							int len;
							while ((len = zis.read(buf)) > 0) {
								out.write(buf, 0, len);
							}
						}
					}
					zis.closeEntry();
				}
			}
		}

		// Rethrows any throwable without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Reads the file one byte at a time through the digest stream, which feeds each byte into the
	 * SHA-256 state; digest() then yields the 32-byte hash as 64 hex characters.
	 */
	private static String checksumSHA256(File file) throws IOException, NoSuchAlgorithmException {
		System.out.println("checksumSHA256() called on " + file.getAbsolutePath());
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (DigestInputStream dis = new DigestInputStream(new FileInputStream(file), digest)) {
			while (dis.read() != -1) ;
		}
		String result = bytesToHex(digest.digest());
		System.out.println("checksumSHA256() result: " + result);
		return result;
	}

	/**
	 * Copies the remote body to a temp file and takes only its first line, trimmed, as the hash;
	 * any text after that line is ignored.
	 */
	private static String getRemoteSHA256(String urlStr) throws IOException {
		System.out.println("getRemoteSHA256() called. URL: " + urlStr);
		URL url = new URL(urlStr);
		Path temp = Files.createTempFile("nexus_hash_", ".tmp");
		try (InputStream in = url.openStream()) {
			Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
		}
		String hash;
		try (BufferedReader reader = Files.newBufferedReader(temp, StandardCharsets.UTF_8)) {
			hash = reader.readLine().trim();
		}
		Files.deleteIfExists(temp);
		System.out.println("Remote hash read: " + hash);
		return hash;
	}

	/**
	 * Streams the archive to zipPath in 4096-byte chunks and posts a percentage to the bar only
	 * when the whole-number value changes, so the event queue does not flood.
	 */
	private static void downloadZipWithProgress() throws IOException {
		System.out.println("downloadZipWithProgress() called. Downloading from " + Settings.DOWNLOAD_URL + " to " + Settings.zipPath);
		Files.createDirectories(Paths.get(Settings.saveDir));
		URL url = new URL(Settings.DOWNLOAD_URL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.connect();
		int total = conn.getContentLength();
		System.out.println("Total file size: " + total + " bytes");

		try (InputStream in = conn.getInputStream();
			 OutputStream out = new FileOutputStream(Settings.zipPath)) {
			byte[] buf = new byte[4096];
			int n, writtenTotal = 0, lastPercent = 0;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				if (total > 0) {
					writtenTotal += n;
					// Multiplying as long avoids int overflow: with total 50,000,000 and
					// 25,000,000 written, 25,000,000 * 100 exceeds Integer.MAX_VALUE as an int but
					// gives 50 here.
					int percent = (int) ((writtenTotal * 100L) / total);
					// Clamped to 0..100 in case more bytes arrive than the declared length.
					if (percent > 100) percent = 100;
					if (percent < 0) percent = 0;
					final int percentValue = percent;
					if (percentValue != lastPercent) {
						SwingUtilities.invokeLater(() -> {
							frame.getPbar().setValue(percentValue);
							frame.getPbar().setString("Downloading: " + percentValue + "%");
						});
						lastPercent = percentValue;
					}
				}
			}
			// Forces 100% at the end, which also covers servers that sent no length.
			SwingUtilities.invokeLater(() -> {
				frame.getPbar().setValue(100);
				frame.getPbar().setString("Downloading: 100%");
			});
		}
		System.out.println("Download complete.");
	}

	private static void unzip(String zipPath, String destDir) throws IOException {
		System.out.println("unzip() called. ZIP: " + zipPath + " -> " + destDir);
		SwingUtilities.invokeLater(() -> frame.getPbar().setString("Extracting..."));
		// Normalised once so that each entry path, after its own normalisation, can be checked
		// against it by prefix.
		Path destRoot = Paths.get(destDir).toAbsolutePath().normalize();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				Path outPath = Paths.get(destDir, ze.getName());
				System.out.println("Unzipping entry: " + ze.getName() + " to " + outPath);
				// Reject entries that would be written outside the target directory
				if (!outPath.toAbsolutePath().normalize().startsWith(destRoot)) {
					throw new IOException("Zip entry outside target directory: " + ze.getName());
				}
				if (ze.isDirectory()) {
					Files.createDirectories(outPath);
				} else {
					// Parent folders are created for each file, since an archive may list a file
					// before its directory entry or without one.
					Files.createDirectories(outPath.getParent());
					try (OutputStream out = Files.newOutputStream(outPath)) {
						byte[] buf = new byte[4096];
						int len;
						// zis.read returns -1 at the end of the current entry, so this loop copies
						// exactly one entry.
						while ((len = zis.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					}
				}
				zis.closeEntry();
			}
		}
		SwingUtilities.invokeLater(() -> {
			frame.getPbar().setValue(100);
			frame.getPbar().setString("Extraction complete.");
		});
		System.out.println("Extraction complete.");
	}

	/**
	 * The constructor turns on text painting for the bar; property events such as progress are
	 * ignored.
	 */
	private static class ProgressListener implements PropertyChangeListener {
		private final JProgressBar bar;
		ProgressListener(JProgressBar bar) { this.bar = bar; bar.setStringPainted(true); }
		@Override public void propertyChange(PropertyChangeEvent evt) { /* No-op */ }
	}

	/**
	 * Runs on the event thread from main, so the confirm dialog is modal over the frame, and the
	 * Desktop lookup below finishes before it appears.
	 */
	private static void checkAndPromptShortcut() {
		if (!launcherShortcutExists()) {
			int result = JOptionPane.showConfirmDialog(
				frame,
				"Create desktop shortcut for Nexus Launcher?",
				"Create Shortcut",
				JOptionPane.YES_NO_OPTION
			);
			if (result == JOptionPane.YES_OPTION) {
				createLauncherDesktopShortcut();
			}
		}
	}

	private static String getDesktopPath() {
		String desktop;
		try {
			// Asks Windows for the shell's Desktop folder, which can differ from user.home/Desktop
			// when the folder has been moved; only an exception uses the fallback, so empty output
			// returns null.
			ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-Command", "[Environment]::GetFolderPath('Desktop')");
			pb.redirectErrorStream(true);
			Process p = pb.start();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				desktop = r.readLine();
				if (desktop != null) {
					desktop = desktop.trim();
				}
			}
			p.waitFor();
		} catch (Exception e) {
			System.out.println("Could not get Desktop folder: " + e.getMessage());
			desktop = System.getProperty("user.home") + File.separator + "Desktop";
		}
		return desktop;
	}

	private static boolean launcherShortcutExists() {
		String desktopPath = getDesktopPath();
		String shortcutPath = desktopPath + File.separator + "Nexus Launcher.lnk";
		return new File(shortcutPath).exists();
	}

	public static void createLauncherDesktopShortcut() {
		System.out.println("createLauncherDesktopShortcut() called.");
		try {
			// The path of the running jar or class folder becomes the shortcut target; File(URI)
			// decodes escapes such as %20.
			String launcherPath = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			String desktopPath = getDesktopPath();
			String shortcutPath = desktopPath + File.separator + "Nexus Launcher.lnk";

			// Single quotes are doubled to stay inside PowerShell single-quoted strings
			String psCommand = "$ws = New-Object -ComObject WScript.Shell; "
				+ "$s = $ws.CreateShortcut('" + shortcutPath.replace("'", "''") + "'); "
				+ "$s.TargetPath = '" + launcherPath.replace("'", "''") + "'; "
				+ "$s.Save();";

			// inheritIO sends PowerShell output and errors to the launcher's console, and waitFor
			// blocks until PowerShell exits.
			ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-Command", psCommand);
			pb.inheritIO();
			Process p = pb.start();
			p.waitFor();

			System.out.println("Desktop shortcut for launcher created.");
		} catch (Exception e) {
			String msg = "Could not create launcher shortcut (E04).\n" + e.getMessage();
			System.out.println(msg);
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, msg, "Nexus Launcher", JOptionPane.ERROR_MESSAGE));
		}
	}

	private static void launchExe() {
		System.out.println("launchExe() called.");
		// Uses extractDir, which preparePaths sets to the same directory the hash check reads.
		Path exePath = Paths.get(Settings.extractDir, Settings.EXE_NAME);
		if (!Files.exists(exePath)) {
			String errorMsg = "Client executable missing (E05):\n" + exePath;
			System.out.println(errorMsg);
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, errorMsg, "Nexus Launcher", JOptionPane.ERROR_MESSAGE));
			return;
		}
		try {
			ProcessBuilder pb = new ProcessBuilder(exePath.toString());
			// The working directory is the extract folder, so the client finds the files unpacked
			// beside it.
			pb.directory(new File(Settings.extractDir));
			pb.redirectErrorStream(true);
			Process process = pb.start();
			System.out.println("Launched: " + exePath);

			// Output is drained on its own thread so the child does not stall on a full pipe.
			new Thread(() -> {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						System.out.println("Process output: " + line);
					}
				} catch (IOException ignored) {}
			}).start();

			SwingUtilities.invokeLater(() -> frame.status.setText("Nexus launched."));
		} catch (IOException e) {
			String errorMsg = "Failed to launch client (E06).\n" + e.getMessage();
			System.out.println(errorMsg);
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, errorMsg, "Nexus Launcher", JOptionPane.ERROR_MESSAGE));
		}
	}
}
