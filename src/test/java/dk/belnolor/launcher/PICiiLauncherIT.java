/*
 * Integration tests that run the packaged launcher as a separate JVM against a Python
 * update-server stub, then check the files and logs it leaves behind. A test starts the stub
 * through startServer, which also records the port. It may then add JVM options, environment
 * variables or a different working folder before calling launch. launch builds the java command
 * line from these and waits for the exit code. Every helper process started by start is destroyed
 * after each test.
 */
package dk.belnolor.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged launcher as the README starts it, against stubs/update-server.py. */
class PICiiLauncherIT {

	/**
	 * The JVM's working directory when tests run. The stub script, truststore and module path are
	 * resolved against it, and helper processes run in it.
	 */
	private static final Path ROOT = Paths.get("").toAbsolutePath();

	/**
	 * A fresh folder for each test. It holds the served www tree, every log, and the launcher's
	 * working folders.
	 */
	@TempDir
	Path dir;

	/**
	 * Processes registered by start, so that stopServices can destroy them. Launcher processes are
	 * waited on in launch instead.
	 */
	private final List<Process> services = new ArrayList<>();
	/**
	 * Extra JVM options, placed before the module path in launch.
	 */
	private final List<String> jvm = new ArrayList<>();
	/**
	 * Variables merged into the launcher's environment only, not into the helper processes'
	 * environments.
	 */
	private final Map<String, String> env = new HashMap<>();
	private Path app;
	/**
	 * Subfolder of dir that the launcher runs in. The default "run" contains the app folder made
	 * by makeApp.
	 */
	private String cwd = "run";
	/**
	 * Port of the most recent startServer call. After a restart, launch uses the new one.
	 */
	private int port;

	/**
	 * The local copy of a file the stub offers under /picii/. Tests only touch it after
	 * startServer.
	 */
	private Path served(String name) {
		return dir.resolve("www/picii").resolve(name);
	}

	@BeforeEach
	void makeApp() throws Exception {
		// Runs before each test so that the default working folder has an app subfolder, which the
		// launcher uses as its cache.
		app = Files.createDirectories(dir.resolve("run/app"));
	}

	private static long mtime(Path p) throws Exception {
		return Files.getLastModifiedTime(p).toMillis();
	}

	private static int freePort() throws Exception {
		// Binding port 0 makes the OS choose a port. The socket closes on return, so the caller
		// can hand the port on.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Registers the process first, then polls up to 600 times, 100 ms apart, until a connection to
	 * listen succeeds.
	 */
	private Process start(int listen, String log, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(ROOT.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve(log).toFile()).start();
		services.add(p);
		for (int i = 0; i < 600; i++) {
			try (Socket s = new Socket("127.0.0.1", listen)) {
				return p;
			} catch (Exception e) {
				// If the process has already died, the test fails with the log file name as the
				// message.
				assertTrue(p.isAlive(), log);
				Thread.sleep(100);
			}
		}
		throw new AssertionError(cmd[0] + " does not listen");
	}

	private Process startServer(String... mode) throws Exception {
		port = freePort();
		// Arguments are the port and the www root, followed by mode words such as "nolength".
		List<String> cmd = new ArrayList<>(List.of("python3", "stubs/update-server.py", "" + port, dir.resolve("www").toString()));
		cmd.addAll(List.of(mode));
		return start(port, "server.log", cmd.toArray(new String[0]));
	}

	@AfterEach
	void stopServices() {
		services.forEach(Process::destroy);
	}

	/** Starts the launcher in dir/cwd and returns its exit code. */
	private int launch(String... args) throws Exception {
		// Uses the same java binary as the tests. The truststore under target lets the launcher
		// accept the stub's HTTPS certificate.
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djavax.net.ssl.trustStore=" + ROOT.resolve("target/stubs/truststore.p12"), "-Djavax.net.ssl.trustStorePassword=changeit"));
		cmd.addAll(jvm);
		// Fixed settings come first and the test's own arguments follow them.
		cmd.addAll(List.of("-p", ROOT.resolve("target/modules").toString(), "-m", "Launcher/dk.belnolor.launcher.PICiiLauncher",
				"host=localhost:" + port, "path=picii", "file=picii.jar", "splashFile=splash.png"));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(Files.createDirectories(dir.resolve(cwd)).toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("console.log").toFile());
		pb.environment().putAll(env);
		Process p = pb.start();
		// A hung launcher fails the test after 60 seconds instead of blocking the run.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "launcher did not end");
		return p.exitValue();
	}

	private static String read(Path p) throws Exception {
		return Files.readString(p);
	}

	private long gets(String name) throws Exception {
		// Counts the stub's log lines for requests to /picii/name. Each startServer truncates
		// server.log, so the count covers only the current server.
		return read(dir.resolve("server.log")).lines().filter(l -> l.contains("\"GET /picii/" + name)).count();
	}

	@Test
	void firstRunDownloadsViewerAndSplashAndHandsOnTheRest() throws Exception {
		startServer();
		// Only "extra=1" reaches the viewer, as checked below. The argument without '=' is
		// dropped.
		assertEquals(0, launch("extra=1", "noEqualsSign"));
		// Dividing by 1000 and multiplying back cuts the time to whole seconds, for example
		// 1234567 ms becomes 1234000.
		assertEquals(mtime(served("picii.jar")) / 1000 * 1000, mtime(app.resolve("picii.jar")));
		assertArrayEquals(Files.readAllBytes(served("splash.png")), Files.readAllBytes(app.resolve("splash.png")));
		assertEquals("PICii started with [extra=1]", read(app.resolve("pic_out.log")).trim());
	}

	@Test
	void olderViewerIsReplacedAndCurrentOneKept() throws Exception {
		startServer();
		Path jar = app.resolve("picii.jar");
		Files.writeString(jar, "old viewer");
		// Makes the local jar one minute older than the served one, so it counts as outdated.
		Files.setLastModifiedTime(jar, FileTime.fromMillis(mtime(served("picii.jar")) - 60_000));
		assertEquals(0, launch());
		assertArrayEquals(Files.readAllBytes(served("picii.jar")), Files.readAllBytes(jar));
		assertEquals(0, launch());
		// One GET in total: the second launch kept the jar the first launch had fetched.
		assertEquals(1, gets("picii.jar"));
		assertTrue(read(app.resolve("pic_out.log")).contains("PICii started with null"));

		// A newer viewer in a reply without a length is not taken; the one there starts
		long kept = mtime(jar);
		Files.setLastModifiedTime(served("picii.jar"), FileTime.fromMillis(kept + 60_000));
		// Starts a second server on a new port. The first keeps running until stopServices.
		startServer("nolength");
		assertEquals(0, launch());
		assertEquals(kept, mtime(jar));
		assertTrue(read(app.resolve("pic_out.log")).contains("PICii started with null"));
	}

	@Test
	void newerInstallerIsOpenedAndTheLauncherExits() throws Exception {
		startServer();
		Path marker = dir.resolve("installed");
		Files.writeString(served("setup.sh"), "touch '" + marker + "'\n");
		long installer = mtime(served("setup.sh")) / 1000 * 1000;
		// The desktop opens shell scripts with sh
		Path apps = Files.createDirectories(dir.resolve("data/applications"));
		// The desktop entry and mimeapps.list are found through the XDG variables below. Opening
		// setup.sh therefore runs sh on it, and the script creates the marker file.
		Files.writeString(apps.resolve("picii-sh.desktop"), "[Desktop Entry]\nType=Application\nName=sh\nExec=sh %f\nMimeType=application/x-shellscript;\n");
		Files.writeString(Files.createDirectories(dir.resolve("config")).resolve("mimeapps.list"), "[Default Applications]\napplication/x-shellscript=picii-sh.desktop\n");
		env.put("XDG_DATA_HOME", dir.resolve("data").toString());
		env.put("XDG_CONFIG_HOME", dir.resolve("config").toString());

		// picii.ver holds a time in milliseconds. Four minutes older than the installer gives no
		// download and a normal start, while six minutes older gives a download and exit code 1.
		Files.writeString(app.resolve("picii.ver"), "" + (installer - 4 * 60_000));
		assertEquals(0, launch("installer=setup.sh"));
		assertEquals(0, gets("setup.sh"));
		assertTrue(read(app.resolve("pic_out.log")).contains("PICii started with null"));

		Files.writeString(app.resolve("picii.ver"), "" + (installer - 6 * 60_000));
		assertEquals(1, launch("installer=setup.sh"));
		assertEquals(installer, mtime(app.resolve("setup.sh")));
		// Opening runs apart from the launcher, so poll for the marker for up to about 10 seconds.
		for (int i = 0; i < 100 && Files.notExists(marker); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(marker), "installer did not run");
	}

	@Test
	void offlineStartsTheViewerAlreadyThere() throws Exception {
		Process server = startServer();
		Files.copy(served("picii.jar"), app.resolve("picii.jar"));
		// Waiting ensures the port is closed before launching. The launcher must then fall back to
		// the copied jar.
		server.destroy();
		server.waitFor();
		assertEquals(0, launch());
		assertTrue(read(app.resolve("pic_out.log")).contains("PICii started with null"));
		assertTrue(read(app.resolve("pic_error.log")).contains("Unable to open connection"));
	}

	@Test
	void withoutAppFolderTheCacheIsInTmpdir() throws Exception {
		startServer();
		Path tmp = Files.createDirectories(dir.resolve("tmp"));
		jvm.add("-Djava.io.tmpdir=" + tmp);
		// "noapp" has no app subfolder, so the cache is expected under tmpdir/picii.
		cwd = "noapp";
		assertEquals(0, launch());
		assertTrue(Files.exists(tmp.resolve("picii/picii.jar")));
		assertTrue(Files.exists(tmp.resolve("picii/splash.png")));
		assertTrue(read(tmp.resolve("picii/pic_out.log")).contains("PICii started with null"));
		assertTrue(Files.exists(tmp.resolve("picii/pic_error.log")));
	}

	@Test
	void debugLogsTheSettings() throws Exception {
		startServer();
		// debug=true is not forwarded. applicationName is logged decoded ("My App") but handed on
		// still encoded.
		assertEquals(0, launch("debug=true", "applicationName=My%20App"));
		String out = read(app.resolve("pic_out.log"));
		assertTrue(out.contains("Host -> localhost:" + port), out);
		assertTrue(out.contains("appName -> My App"), out);
		assertTrue(out.contains("Using as config directory: "), out);
		assertTrue(out.contains("PICii started with [applicationName=My%20App]"), out);
	}

	@Test
	void proxyIsUsed() throws Exception {
		startServer();
		int proxyPort = freePort();
		Path log = dir.resolve("tinyproxy.log");
		Files.writeString(dir.resolve("tinyproxy.conf"), "Port " + proxyPort + "\nListen 127.0.0.1\nTimeout 60\nLogLevel Info\nLogFile \"" + log + "\"\n");
		start(proxyPort, "tinyproxy.out", "tinyproxy", "-d", "-c", dir.resolve("tinyproxy.conf").toString());
		// An empty nonProxyHosts keeps Java from bypassing the proxy for localhost.
		jvm.addAll(List.of("-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + proxyPort, "-Dhttp.nonProxyHosts="));
		assertEquals(0, launch());
		// A CONNECT line shows the HTTPS request was tunnelled through tinyproxy.
		assertTrue(read(log).contains("CONNECT localhost:" + port), read(log));
		assertTrue(read(app.resolve("pic_out.log")).contains("PICii started with null"));
	}
}
