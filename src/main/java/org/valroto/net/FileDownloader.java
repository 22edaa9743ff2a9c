/*
 * Decides whether the archive at Settings.zipPath is older than the file at a remote URL and, if
 * so, downloads it on a background thread while driving the frame's progress bar and status text.
 * startDownload runs the check first and only then starts the thread, so it returns before the
 * download ends. On success the application is launched; on failure the partial archive is
 * removed.
 */
package org.valroto.net;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.valroto.Launcher;
import org.valroto.Settings;

@SuppressWarnings("unused")
public class FileDownloader {
	
	public URL url;

	public FileDownloader(URL url) {
		this.url = url;
	}
	
    /**
     * A missing local file always counts as an update; otherwise the server's Last-Modified must
     * be newer than the file's modification time. URLConnection reports 0 when that header is
     * absent, which never beats an existing file's time, and an I/O error also yields false.
     */
    public boolean isUpdateAvailable() {
    	File file = new File(Settings.zipPath);
    	if(!file.exists()) {
    		return true;
    	}
    	try {
	        URLConnection connection = url.openConnection();
	        connection.connect();
	        long onlineTime = connection.getLastModified();
	        long offlineTime = file.lastModified();
	        return onlineTime > offlineTime;
    	} catch (IOException e) {
			e.printStackTrace();
		}
    	return false;
    }
	
	public boolean startDownload() {
		boolean isAvailable = isUpdateAvailable();
		
		if (!isAvailable) {
			return false;
		}
		
		Launcher.getFrame().getPbar().setVisible(true);
        Launcher.getFrame().status.setText("Update in Progress.");
        Thread download = new Thread() {
            @Override
            public void run() {
                try {
                    URLConnection connection = FileDownloader.this.url.openConnection();
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream( Settings.zipPath ));
                         InputStream in = connection.getInputStream()) {
                        byte[] bytesIn = new byte[1024];
                        long total = 0;
                        int read;
                        // getContentLength gives -1 when the size is unknown, so the bar is then
                        // left untouched; with 2048 bytes expected and 512 read, the percentage is
                        // 25.
                        int length = connection.getContentLength();
                        while ((read = in.read(bytesIn)) != -1) {
                            out.write(bytesIn, 0, read);
                            total += read;
                            if (length > 0) {
                                int percentage = (int) (((double)total/length)*100D);
                                Launcher.getFrame().getPbar().setValue(percentage);
                                Launcher.getFrame().getPbar().setString("Updating..."+percentage+"%");
                            }
                        }
                        Launcher.getFrame().getPbar().setString("Client Updated! Now Launching...");
                        Launcher.startApplication();
                        Launcher.getFrame().status.setText("Your client is currently up to date.");
                        Launcher.getFrame().getPbar().setVisible(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Deleting the partial archive makes the next isUpdateAvailable call report an
                    // update again.
                    new File(Settings.zipPath).delete();
                    Launcher.getFrame().getPbar().setVisible(false);
                    Launcher.getFrame().status.setText("Update failed: " + e.getMessage());
                }
            }
        };
        download.start();
        // True means the download has started, not that it has finished.
        return true;
	}
}
