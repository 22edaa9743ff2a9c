/*
 * Holds fixed server, download and link constants, plus three path fields that stay null until
 * Launcher.preparePaths fills them at startup.
 */
package org.valroto;

public class Settings {
	public static final String SERVER_NAME = "Nexus";
	public static final String SERVER_IP = "server.example";
	public static final int SERVER_PORT = 2083;
	public static final String NEWS_URL = "launcher.example/files/news.html";
		public static final String DOWNLOAD_URL = "https://launcher.example/files/Nexus.zip";
	public static final String DOWNLOAD_HASH_URL = "https://launcher.example/files/Nexus.exe.sha256";

	/**
	 * Null until preparePaths runs; the download, unzip and launch code all read these fields.
	 */
	public static String saveDir;
	public static String zipPath;
	public static String extractDir;
	public static final String EXE_NAME = "Nexus.exe";


	public static final String HOME_LINK = "https://discord.gg/example";
	public static final String FORUM_LINK = "https://www.rulocus.com/top-rsps-list/example/vote";
	public static final String HS_LINK = "https://launcher.example/rsps/highscores.php";
	public static final String DONATE_LINK = "https://launcher.example/rsps";


    /**
     * Equals the number of link constants above.
     */
    public static final int NAV_LINK_COUNT = 4;
}
