package probe;

import appserver.AppServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the probe stand-in from the laid-out folder as a user starts it, and the application-server
 * stand-in in this JVM as the target that the example samplers watch.
 */
public final class ProbeRun {
	/**
	 * The laid-out install folder, target/install unless install.dir says otherwise.
	 */
	public static final File INSTALL = new File(System.getProperty("install.dir", "target/install"));

	private ProbeRun() {
	}

	/** Starts the application-server stand-in on a free loopback port and returns the port. */
	public static synchronized int startAppServer() throws Exception {
		int port = freePort();
		// appserver.port is JVM-wide and read by AppServer.main in the new thread. The method is
		// synchronized and returns only after the read, so two callers cannot swap ports.
		System.setProperty("appserver.port", Integer.toString(port));
		Thread server = new Thread(() -> {
			try {
				AppServer.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// The thread is a daemon because AppServer.main joins itself forever and would otherwise
		// keep the test JVM alive.
		server.setDaemon(true);
		server.start();
		// It polls up to 100 times 100 ms, about 10 seconds.
		for (int i = 0; i < 100; i++) {
			try {
				// It is ready once the registry lists the four names AppServer binds.
				if (LocateRegistry.getRegistry("127.0.0.1", port).list().length >= 4) {
					return port;
				}
			} catch (Exception e) {
				// not listening yet
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("application server stand-in did not start");
	}

	public static int freePort() throws IOException {
		// The OS picks the port, and the socket is closed again before returning.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * An example sampler file with its port and interval changed, each "KEY=value" line set and each
	 * bare "KEY" left out.
	 */
	public static Path sampler(String example, int port, String... extraLines) throws IOException {
		// Every "7001" in the example, AppServer's default port, becomes the given port.
		String text = Files.readString(new File(INSTALL, "samplers/" + example).toPath())
				.replace("7001", Integer.toString(port))
				.replaceAll("SAMPLE_INTERVAL=\\d+", "SAMPLE_INTERVAL=1");
		for (String line : extraLines) {
			// A bare KEY drops its line; KEY=value drops the old line and appends the new one.
			// Only $ is escaped, so keys must hold no other regex characters.
			String key = line.contains("=") ? line.substring(0, line.indexOf('=')) : line;
			text = text.replaceAll("(?m)^" + key.replace("$", "\\$") + "=.*$", "") + (line.equals(key) ? "" : "\n" + line);
		}
		Path file = Files.createTempFile("sampler", ".properties");
		Files.writeString(file, text);
		file.toFile().deleteOnExit();
		return file;
	}

	/**
	 * Starts the EMS server stand-in with an example configuration and these settings, and returns
	 * once it prints the given text.
	 */
	public static Process startEmsServer(String until, String config, String... settings) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-jar", "emsserver.jar",
				"ems/" + config));
		command.addAll(List.of(settings));
		// Output goes to a file so it can be polled without a reader thread.
		File log = File.createTempFile("emsserver", ".log");
		log.deleteOnExit();
		Process server = new ProcessBuilder(command).directory(INSTALL).redirectErrorStream(true).redirectOutput(log).start();
		// It polls up to 300 times 100 ms. The process is returned even if the text never
		// appeared.
		for (int i = 0; i < 300 && !Files.readString(log.toPath()).contains(until); i++) {
			Thread.sleep(100);
		}
		return server;
	}

	public static void stop(Process process) throws InterruptedException {
		process.destroy();
		// The wait is bounded to 20 seconds.
		process.waitFor(20, TimeUnit.SECONDS);
	}

	/** Runs java with these arguments in the given folder and returns what it printed. */
	public static String java(File folder, String... arguments) throws Exception {
		// Headless, so nothing needs a display.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true"));
		command.addAll(List.of(arguments));
		Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		// Stdin is closed at once, so a program reading input sees its end.
		process.getOutputStream().close();
		// Reading to end of output before waitFor keeps a full pipe from blocking the process.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor(60, TimeUnit.SECONDS);
		return output;
	}

	/**
	 * Runs the probe with these sampler files for the given time, typing each command on standard
	 * input halfway through, and returns what it printed.
	 */
	public static String run(long millis, String[] commands, String extraClassPath, Path... samplers) throws Exception {
		// The class path uses ":", and extraClassPath must begin with one.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=.", "-cp", "launchpad.jar:jmx-plugins.jar:probe.jar" + extraClassPath, "probe.Probe"));
		for (Path sampler : samplers) {
			command.add(sampler.toString());
		}
		Process process = new ProcessBuilder(command).directory(INSTALL).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The output is drained while this thread sleeps, so the probe never blocks on a full
		// pipe.
		Thread reader = new Thread(() -> {
			try {
				process.getInputStream().transferTo(output);
			} catch (IOException e) {
				// the process ended
			}
		});
		reader.start();
		// The commands come at half time, e.g. 2.5 s of 5000 ms, and stdin closes at the full
		// time.
		Thread.sleep(millis / 2);
		try (OutputStream in = process.getOutputStream()) {
			for (String line : commands) {
				in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				in.flush();
			}
			Thread.sleep(millis / 2);
		}
		// The process gets 30 seconds to exit before it is killed.
		if (!process.waitFor(30, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		// The join ensures all output has been read before conversion.
		reader.join();
		return output.toString(StandardCharsets.UTF_8);
	}
}
