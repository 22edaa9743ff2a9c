/*
 * Stand-in for the launcher's web and game servers, which can't be reached here. Start it from the
 * project's root with `java stubs/LauncherServer.java` (port 443 needs root). It serves, on
 * 127.0.0.1:
 * - HTTPS on port 443 for launcher.example: /files/news.html (stubs/news.html), /files/Nexus.zip
 *   (a zip of stubs/Nexus.exe) and /files/Nexus.exe.sha256 (that file's SHA-256), both made at
 *   start; any other path gets 404. Its certificate is made at start with keytool into
 *   stubs/launcher.p12 (not in git, password changeit), the launcher's trust store.
 * - TCP on port 2083, the game server and status probe: each line GET NEWS is answered with the
 *   lines of stubs/server-news.txt.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LauncherServer {
	static final Path STUBS = Paths.get("stubs");
	static final char[] PASSWORD = "changeit".toCharArray();

	public static void main(String[] args) throws Exception {
		byte[] exe = Files.readAllBytes(STUBS.resolve("Nexus.exe"));
		Map<String, byte[]> files = new HashMap<>();
		files.put("/files/news.html", Files.readAllBytes(STUBS.resolve("news.html")));
		files.put("/files/Nexus.zip", zip("Nexus.exe", exe));
		files.put("/files/Nexus.exe.sha256", (sha256(exe) + "\n").getBytes(StandardCharsets.US_ASCII));

		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();

		List<String> news = Files.readAllLines(STUBS.resolve("server-news.txt"), StandardCharsets.UTF_8);
		ServerSocket game = new ServerSocket(2083, 50, InetAddress.getLoopbackAddress());
		System.out.println("LauncherServer ready: https://launcher.example:443, launcher.example:2083");
		while (true) {
			Socket socket = game.accept();
			new Thread(() -> answer(socket, news)).start();
		}
	}

	/** Answers each GET NEWS line with the news lines, until the client closes the connection. */
	static void answer(Socket socket, List<String> news) {
		try (Socket s = socket;
			 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().equals("GET NEWS")) {
					news.forEach(n -> out.print(n + "\n"));
					out.flush();
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	static byte[] zip(String name, byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(data);
		}
		return bytes.toByteArray();
	}

	static String sha256(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/** Makes a new certificate for launcher.example with keytool and loads it. */
	static SSLContext sslContext() throws Exception {
		Path store = STUBS.resolve("launcher.p12");
		Files.deleteIfExists(store);
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "launcher", "-keyalg", "RSA",
				"-dname", "CN=launcher.example", "-ext", "san=dns:launcher.example", "-validity", "30",
				"-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD))
				.inheritIO().start();
		if (p.waitFor() != 0) throw new IOException("keytool failed");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store.toFile())) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}
}
