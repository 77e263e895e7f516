/*
 * Updates and starts a viewer jar from an HTTPS server. main parses key=value arguments into
 * static fields. initialize picks a config directory, or a temp cache when that is not writable,
 * and sends stdout/stderr to log files. The constructor shows an undecorated splash frame with a
 * progress bar. A background thread then compares the server's Last-Modified header with local
 * times to choose between opening a new installer, downloading a new jar, or just filling the bar,
 * and finally runs belnolor.picii.Pic's main from the jar; all state is static, so calls must
 * follow that order.
 */
package dk.belnolor.launcher;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.net.util.SubnetUtils;

public class PICiiLauncher extends JFrame {

	private static final long serialVersionUID = -4888253579337908875L;

	private static String host;

	private static String path;

	/**
	 * Jar name resolved through getRealFile; its text before the first dot also names the temp
	 * cache folder.
	 */
	private static String viewerFile;

	private static String splashFile;

	private static String appName = "PICii";

	/**
	 * Stays null unless an installer= argument is given, and needsNewLauncher then skips the
	 * installer check entirely.
	 */
	private static String installerFile = null;

	/**
	 * Arguments forwarded to the viewer's main in the order first seen; the set drops exact
	 * duplicates.
	 */
	private static LinkedHashSet<String> parms = new LinkedHashSet<>();
	private static PrintStream log = null;
	private static PrintStream logErr = null;

	private static boolean debug = false;

	private static JProgressBar progress;
	private static JLabel proxyLabel;

	private static PICiiLauncher instance;

	/**
	 * Set by initialize when cfgPath is not writable; getRealFile then resolves every name against
	 * tempDir instead of cfgPath.
	 */
	private static boolean useTempDir = false;
	private static Path tempDir;
	private static Path cfgPath;

	/**
	 * Epoch milliseconds from picii.ver, or the first .cfg file's modification time when that
	 * yields nothing positive; compared with the server installer's Last-Modified.
	 */
	private static long cfgModTime = 0;

	private static String User_Agent;

	/**
	 * Kept in a field so the shutdown hook can close the jar loader.
	 */
	private static URLClassLoader classloader = null;

	/**
	 * Failures recorded before stderr is redirected, printed into the error log once it is open.
	 */
	private static ArrayList<String> preSetupError = new ArrayList<>();

	private static final String JavaIoTempDir = "java.io.tmpdir";

	/**
	 * Shared by HEAD checks and downloads; the NORMAL redirect policy follows redirects except
	 * HTTPS to HTTP, and connecting gives up after 2 seconds.
	 */
	static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(2)).build();

	private static void addParm(String parm) {
		parms.add(parm);
	}

	private Proxy findProxy() {
		try {
			URI adressen = new URI("https://" + host);
			List<Proxy> proxies = ProxySelector.getDefault().select(adressen);
			if (proxies.size() > 0) {
				return proxies.get(0);
			}
		} catch (URISyntaxException e) {
		}
		return Proxy.NO_PROXY;
	}

	/**
	 * Parses arguments sent to the PIC launcher
	 *
	 * @param args The arguments for the launcher
	 */
	public static void main(String[] args) {
		// Arguments without '=' are ignored; split keeps only the text between the first and
		// second '=', so "a=b=c" gives value "b", and "key=" leaves no arr[1].
		for (String arg : args) {
			if (arg.contains("=")) {
				String[] arr = arg.split("=");
				switch (arr[0]) {
					case "host":
						host = arr[1];
						break;
					case "path":
						path = arr[1];
						break;
					case "splashFile":
						splashFile = arr[1];
						break;
					case "file":
						viewerFile = arr[1];
						break;
					case "installer":
						installerFile = arr[1];
						break;
					case "applicationName":
						// URL-decoded for the macOS bundle path, e.g. "My%20App" becomes "My App",
						// while the raw argument still goes to the viewer.
						appName = URLDecoder.decode(arr[1], Charset.defaultCharset());
						addParm(arg);
						break;
					case "debug":
						debug = arr[1].equalsIgnoreCase("true");
						break;
					// Every unrecognised key is passed through unchanged to the viewer's main.
					default:
						addParm(arg);
						break;
				}
			}
		}
		// initialize reads viewerFile and appName, so it must run after parsing; it also opens the
		// logs that the constructor writes to.
		initialize();
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
		}
		// The constructor may download the splash image synchronously before the update thread
		// below is started.
		PICiiLauncher launcher = new PICiiLauncher();
		new Thread(() -> {
			logLine("Doing version check");
			// An installer update wins over a jar update; downloadLauncher exits the JVM once it
			// has opened the installer, otherwise the existing jar is still started.
			if (launcher.needsNewLauncher()) {
				logLine("Downloading new launcher...");
				launcher.downloadLauncher();
			} else if (launcher.needsNewJarFile()) {
				logLine("Downloading new version...");
				launcher.downloadLatestVersion();
			} else {
				// Nothing to download: steps the bar from 1 to 100, waiting on invokeAndWait each
				// time so every value is applied in turn.
				for (int i = 1; i <= 100; i++) {
					int k = i;
					try {
						SwingUtilities.invokeAndWait(() -> progress.setValue(k));
					} catch (Exception e) {
					}
				}
			}
			try {
				logLine("Running PICii");
				if (debug) {
					System.getenv().forEach((k,v) -> logLine(k+": "+v));
					System.getProperties().forEach((k,v) -> logLine(k+": "+v));
				}
				// English becomes the default locale before any viewer class runs.
				Locale.setDefault(Locale.ENGLISH);
				try {
					URL url = getRealFile(viewerFile).toPath().toUri().toURL();
					// The system class loader is the parent, so classes it can already see are
					// taken from there and only the rest from the jar.
					classloader = new URLClassLoader(new URL[] { url }, URLClassLoader.getSystemClassLoader());
					// The viewer starts on the event dispatch thread with the jar loader as
					// context loader, so its own resource and class lookups see the jar.
					SwingUtilities.invokeLater(() -> {
						try {
							Thread.currentThread().setContextClassLoader(classloader);
							Class<?> cls = classloader.loadClass("belnolor.picii.Pic");
							Method m = cls.getMethod("main", String[].class);
							// Wrapping in Object[] passes the String[] as main's single argument
							// instead of spreading it as varargs.
							Object[] arr = { launcher.getParms() };
							m.invoke(null, arr);
						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
					});
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			// Runs as soon as the viewer start is queued; it does not wait for the viewer's main
			// to finish.
			instance.dispose();
		}).start();
	}

	private static void initialize() {
		// On macOS the config lives inside the app bundle named by appName; elsewhere it is an
		// "app" folder under the working directory.
		if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
			cfgPath = Paths.get("/Applications/" + appName + ".app/Contents/app");
		} else {
			cfgPath = Paths.get(".").resolve("app");
		}
		Properties props = new Properties();
		// isWritable is also false when cfgPath does not exist, which likewise switches files and
		// logs to a cache under java.io.tmpdir.
		if (!Files.isWritable(cfgPath)) {
			useTempDir = true;
			String tempdir = System.getProperty(JavaIoTempDir);
			if (!tempdir.toLowerCase().endsWith(File.separator)) {
				tempdir = tempdir + File.separator;
			}
			String cache;
			if (viewerFile != null && !viewerFile.isEmpty()) {
				// For example, viewerFile "picii.jar" gives a cache at "<tmpdir>/picii".
				cache = tempdir + viewerFile.split("\\.")[0];
			} else {
				cache = tempdir + "PICii";
			}
			String app = (String) props.get("app.identifier");
			if (app != null) {
				cache = cache + File.separator + app;
			}
			// Falls back to tmpdir itself when the named cache cannot be created; if both fail the
			// process exits with status -1.
			tempDir = createDirectory(Paths.get(cache));
			if (tempDir == null) {
				tempDir = createDirectory(Paths.get(System.getProperty(JavaIoTempDir)));
			}
			if (tempDir == null) {
				System.exit(-1);
			}
		}
		try {
			// picii.ver holds a plain epoch-millisecond number; any other content is reported and
			// leaves cfgModTime at 0.
			Path p = cfgPath.resolve("picii.ver");
			if (Files.exists(p)) {
				String ver = new String(Files.readAllBytes(p)).trim();
				try {
					cfgModTime = Long.parseLong(ver);
				} catch (NumberFormatException e) {
					System.err.println("Incorrect build time in picii.ver: " + ver);
				}
			}
			// listFiles returns null when cfgPath is missing or unreadable; with several .cfg
			// files only the first, in unspecified order, is loaded.
			File[] cfgFiles = cfgPath.toFile().listFiles((dir, name) -> name.endsWith(".cfg"));
			if (cfgFiles != null && cfgFiles.length > 0) {
				File file = cfgFiles[0];
				if (cfgModTime <= 0)
					cfgModTime = file.lastModified();
				logLine("Loading properties from config file: " + file.getName());
				props.load(new FileInputStream(file));
			}
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
		User_Agent = "PICiiLauncher/1.0 Java/" + System.getProperty("java.version");
		try {
			// Log files go through getRealFile, so they follow the cache choice; a PrintStream on
			// a file truncates it at every launch.
			File stdLog = getRealFile("pic_out.log");
			if (Files.notExists(stdLog.toPath())) {
				Files.createFile(stdLog.toPath());
			}
			log = new PrintStream(stdLog);
			File errLog = getRealFile("pic_error.log");
			if (Files.notExists(errLog.toPath())) {
				Files.createFile(errLog.toPath());
			}
			logErr = new PrintStream(errLog);
			// From here System.out and System.err write to the log files; the config file name
			// logged earlier in this method went to the original console.
			System.setOut(log);
			System.setErr(logErr);
			logLine("Using as cache directory: " + tempDir);
			for (String err : preSetupError) {
				System.err.println(err);
			}
			logLine("Using as config directory: " + cfgPath.toAbsolutePath().toString());
		} catch (Exception e) {
			// Do nothing
		}
		// Flushes and closes both logs and the jar loader on any normal JVM exit, including the
		// System.exit calls in this class.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (log != null) {
				log.flush();
				log.close();
			}
			if (logErr != null) {
				logErr.flush();
				logErr.close();
			}
			if (classloader != null) {
				try {
					classloader.close();
				} catch (Exception e) {
				}
			}
		}));
		// Uncaught exceptions from any thread, the viewer's included, end up in the error log.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
			System.err.println("Uncaught exception by " + thread + " caught:");
			throwable.printStackTrace(System.err);
		});

	}

	private PICiiLauncher() {
		// Lets the static update thread dispose this frame when it is done.
		instance = this;

		if (debug) {
			logLine("Using settings:");
			logLine("Host -> " + host);
			logLine("Path -> " + path);
			logLine("SplashFile -> " + splashFile);
			logLine("File -> " + viewerFile);
			logLine("Installer -> " + installerFile);
			logLine("appName -> " + appName);
		}

		// Set just before findProxy so the default selector can take operating system proxy
		// settings into account.
		System.setProperty("java.net.useSystemProxies", "true");

		Proxy proxy = findProxy();
		if (proxy == Proxy.NO_PROXY) {
			HttpsURLConnection.setDefaultHostnameVerifier(HOSTNAME_VERIFIER);
		} else {
			TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
				public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				}
				public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
				}
			}};
			try {
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, null, null);
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception e) {
			}
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String arg0, SSLSession arg1) {
					return HOSTNAME_VERIFIER.verify(arg0, arg1);
				}
			});
		}

		// Splash screen frame
		setPreferredSize(new Dimension(350, 280));
		// pack at the end resizes the frame to its preferred size, which is set to the same
		// 350x280.
		setSize(new Dimension(350, 280));
		setResizable(false);
		setUndecorated(true);
		setAlwaysOnTop(true);
		// Alpha 240 makes the white background slightly translucent, which Swing allows here only
		// because the frame is undecorated.
		setBackground(new Color(255, 255, 255, 240));
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		// JPanel's default FlowLayout places the image, the bar and the optional proxy label in
		// the order they are added.
		this.setContentPane(panel);
		JLabel bgLabel = new JLabel();
		add(bgLabel);
		getSplashImage(bgLabel);
		// Add progress bar
		UIManager.put("ProgressBar.background", hex2Rgb("#717D84"));
		UIManager.put("ProgressBar.foreground", hex2Rgb("#475356"));
		UIManager.put("ProgressBar.selectionBackground", Color.WHITE);
		UIManager.put("ProgressBar.selectionForeground", Color.WHITE);
		progress = new JProgressBar(0, 100); // order important
		progress.setValue(0);
		progress.setStringPainted(true);
		progress.setBorderPainted(false);
		progress.setBorder(null);

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		add(progress);
		if (proxy != Proxy.NO_PROXY) {
			proxyLabel = new JLabel("Using Proxy Server");
			add(proxyLabel);
		}
		setLocationRelativeTo(null);
		setVisible(true);
		requestFocus(true);
		pack();
	}

	/**
	 * Expects "#RRGGBB": "#717D84" gives red 0x71=113, green 0x7D=125, blue 0x84=132; shorter
	 * strings throw StringIndexOutOfBoundsException.
	 */
	private Color hex2Rgb(String colorStr) {
		return new Color(Integer.valueOf(colorStr.substring(1, 3), 16), Integer.valueOf(colorStr.substring(3, 5), 16), Integer.valueOf(colorStr.substring(5, 7), 16));
	}

	private void downloadLatestVersion() {
		downloadFile(viewerFile, true);
	}

	/**
	 * Opens the downloaded installer with the desktop's default handler and exits with status 1;
	 * if opening fails, the caller goes on to start the current jar.
	 */
	private void downloadLauncher() {
		downloadFile(installerFile, true);
		// Start the downloaded installer and exit
		try {
			Desktop.getDesktop().open(getRealFile(installerFile));
			System.exit(1);
		} catch (Exception e) {
			System.err.println("Unable to start installer");
		}
	}

	/**
	 * With no local splash file versionCheck returns true, so a download without progress is
	 * attempted; otherwise it downloads only when the server copy is newer, and an absent image
	 * leaves the label empty.
	 */
	private void getSplashImage(JLabel jlabel) {
		if (versionCheck(splashFile, null, 0)) {
			downloadFile(splashFile, false);
		}

		File splashImage = getRealFile(splashFile);
		if (Files.exists(splashImage.toPath())) {
			try {
				jlabel.setIcon(new ImageIcon(ImageIO.read(splashImage)));
			} catch (IOException e) {
				// Do nothing we will not show image then
			}
		}
	}

	/**
	 * Prints only in debug mode; after initialize, System.out is pic_out.log.
	 */
	private static void logLine(String s) {
		if (debug) {
			System.out.println(s);
		}
	}

	/**
	 * Resolves a bare name against tempDir or cfgPath according to useTempDir, e.g. "pic_out.log"
	 * becomes cfgPath/pic_out.log when that directory is writable.
	 */
	private static File getRealFile(String fileName) {
		File file;
		if (useTempDir) {
			file = tempDir.resolve(fileName).toFile();
		} else {
			file = cfgPath.resolve(fileName).toFile();
		}
		return file;
	}

	/**
	 * Returns dir when it exists or could be created, else null, recording the failure because
	 * stderr is not redirected yet.
	 */
	private static Path createDirectory(Path dir) {
		if (Files.notExists(dir)) {
			try {
				Files.createDirectories(dir);
			} catch (IOException e) {
				preSetupError.add("Unable to create dir:" + dir.toString());
				return null;
			}
		}
		return dir;
	}

	/**
	 * Checks whether the server has an installer newer than the configured build time.
	 *
	 * @return Whether a new version is available or not
	 */
	private boolean needsNewLauncher() {
		if (installerFile == null) {
			return false;
		}
		try {
			// Any installer left from an earlier run is removed first; the check uses cfgModTime
			// rather than a local file, with 5 minutes of tolerance.
			Files.deleteIfExists(getRealFile(installerFile).toPath());
		} catch (Exception e) {
			// no problem could not delete file
		}
		return versionCheck(installerFile, cfgModTime, 5);
	}

	private boolean needsNewJarFile() {
		return versionCheck(viewerFile, null, 0);
	}

	/**
	 * With no local file and no modTime it returns true without contacting the server. Otherwise a
	 * HEAD request's Last-Modified must exceed the reference time plus tolerance minutes;
	 * tolerance 5 adds 300000 ms. Non-200 replies, a missing header or network errors give false,
	 * so an offline launch keeps the local copy.
	 */
	private boolean versionCheck(String file, Long modTime, int tolerance) {
		File localFile = getRealFile(file);
		boolean updateAvailable = true;
		if (Files.exists(localFile.toPath()) || modTime != null) {
			long fileMod;
			if (modTime == null) {
				fileMod = localFile.lastModified();
			} else {
				fileMod = modTime;
			}
			updateAvailable = false;
			try {
				URL url = new URL("https://" + host + "/" + path + "/" + file);
				logLine("URL -> " + url.toString());
				HttpRequest request = HttpRequest.newBuilder(url.toURI()).setHeader("User-Agent", User_Agent).method("HEAD", HttpRequest.BodyPublishers.noBody()).build();
				HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
				if (response.statusCode() == 200) {
					long responseDate = ZonedDateTime.parse(response.headers().firstValue("last-modified").get(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
					if (responseDate > fileMod + (tolerance * 60 * 1000)) {
						logLine("New " + file + " available");
						updateAvailable = true;
					}
				}
			} catch (Exception e) {
				// Offline mode
				System.err.println("Unable to open connection");
			}
		}
		return updateAvailable;
	}

	/**
	 * Streams the body into PICii-download.tmp beside the target, moves it over the target only
	 * when the byte count matches Content-Length, then stamps it with the server's Last-Modified
	 * so a later versionCheck sees equal times. Non-200 replies change nothing; errors go to the
	 * error log.
	 */
	private void downloadFile(String fileName, boolean progressBar) {
		try {
			URL url = new URL("https://" + host + "/" + path + "/" + fileName);
			logLine("URL -> " + url.toString());
			HttpRequest request = HttpRequest.newBuilder(url.toURI()).setHeader("User-Agent", User_Agent).build();
			HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
			if (response.statusCode() == 200) {
				long version = ZonedDateTime.parse(response.headers().firstValue("last-modified").get(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();

				int totalBytes = 0;
				int totalRead = 0;
				// A missing Content-Length makes get() throw NoSuchElementException, which the
				// RuntimeException catch below reports.
				totalBytes = Integer.parseInt(response.headers().firstValue("Content-Length").get());

				File downloadFile = getRealFile("PICii-download.tmp");
				try (InputStream input = response.body(); BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(downloadFile))) {
					if (progressBar) {
						// With the maximum set to the byte total, each later setValue is a raw
						// running count.
						progress.setMaximum(totalBytes);
					}
					byte dataBuffer[] = new byte[4096];
					int bytesRead;
					while ((bytesRead = input.read(dataBuffer)) != -1) {
						output.write(dataBuffer, 0, bytesRead);
						totalRead += bytesRead;
						try {
							int k = totalRead;
							if (progressBar) {
								// Queues a bar update carrying the running total captured in k for
								// each chunk read.
								SwingUtilities.invokeLater(() -> progress.setValue(k));
							}
						} catch (Exception e) {
							// Do nothing, progress bar cannot be shown
						}
					}
				}
				// On a size mismatch the temp file stays and the target is left as it was.
				if (totalBytes != totalRead) {
					System.err.println("Written size does not match: " + totalBytes + " actually downloaded:" + totalRead);
				} else {
					logLine("Downloaded successfully.");
					// ATOMIC_MOVE is possible because the temp file and the target resolve into
					// the same directory.
					Files.move(downloadFile.toPath(), getRealFile(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
					if (!getRealFile(fileName).setLastModified(version)) {
						System.err.println("Unable to set last modified date");
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace(System.err);
		} catch (InterruptedException e) {
			e.printStackTrace(System.err);
		} catch (URISyntaxException e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Subnets whose IPv4 addresses HOSTNAME_VERIFIER accepts; by SubnetUtils default, each
	 * subnet's network and broadcast addresses are excluded from isInRange.
	 */
	private static final SubnetUtils netProd = new SubnetUtils("203.0.113.0/24");

	private static final SubnetUtils netInternal = new SubnetUtils("172.17.29.0/24");

	private static final SubnetUtils netInternal2 = new SubnetUtils("172.17.30.0/24");

	private static final SubnetUtils netInternal3 = new SubnetUtils("172.17.39.0/24");

	private static final SubnetUtils netInternal4 = new SubnetUtils("172.17.40.0/24");

	private static final String BELNOLOR_DOMAIN = ".vendor.example";

	/**
	 * Accepts a name ending in BELNOLOR_DOMAIN, one of the listed literal addresses, the
	 * configured host ignoring case, or an address inside one of the five subnets; conditions are
	 * tried left to right and stop at the first match.
	 */
	public final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return hostname.endsWith(BELNOLOR_DOMAIN) || hostname.equals("10.45.51.15") ||
					hostname.equals("203.0.113.10") || hostname.equals("203.0.113.20") ||
					host.equalsIgnoreCase(hostname) || netProd.getInfo().isInRange(hostname) ||
					netInternal.getInfo().isInRange(hostname) || netInternal2.getInfo().isInRange(hostname) ||
					netInternal3.getInfo().isInRange(hostname) || netInternal4.getInfo().isInRange(hostname);
		}
	};

	/**
	 * Returns null rather than an empty array when nothing was forwarded, so the viewer's main
	 * then receives null.
	 */
	private String[] getParms() {
		String[] res = null;
		if (!parms.isEmpty()) {
			res = parms.toArray(new String[0]);
		}
		return res;
	}
}
