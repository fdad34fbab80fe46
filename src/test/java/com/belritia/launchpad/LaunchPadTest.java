package com.belritia.launchpad;

import static org.junit.Assert.assertTrue;

import com.belritia.geneos.probe.log.LogModule;
import com.belritia.geneos.probe.log.LogSetting;
import com.belritia.geneos.probe.log.ProbeLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

import probe.ProbeRun;

/**
 * LaunchPad as the probe stand-in drives it: registration, sampling and menu commands routed by
 * entity and sampler name, and dispatches and log entries reaching the stand-in library.
 */
public class LaunchPadTest {

	/** A sampler that dispatches what LaunchPad hands it. */
	public static class Recorder implements Samplable {
		/**
		 * Taken from the settings map under DispatchConstants.DISPATCHER in the constructor; every
		 * later dispatch goes through it.
		 */
		private final Dispatchable dispatcher;
		private final String name;

		public Recorder(Map settings) {
			dispatcher = (Dispatchable) settings.get(DispatchConstants.DISPATCHER);
			name = (String) settings.get("SAMPLERNAME");
			// The test expects one\ntwo\n, so TABLEROW arrives with a newline after each row;
			// replacing them keeps the dispatch on one output line. A missing CALLBACK prints as
			// null through String.valueOf, and a missing TABLEROW makes replace throw, which is
			// how C fails.
			dispatcher.dispatch(name + ".registered", new String[] { ((String) settings.get("TABLEROW")).replace("\n", "\\n"),
					(String) settings.get("SETTINGS"), String.valueOf(settings.get("CALLBACK")) });
		}

		public void timerTick() {
		}

		/**
		 * Logs at debug through ProbeLogger and then publishes, so the entry appears in the same
		 * sample as the dispatch.
		 */
		public void doSample() {
			dispatcher.dispatch(name + ".sample", new String[0]);
			ProbeLogger.logDebug(LogSetting.CONNECTION, LogModule.LAUNCHPAD, "sampled " + name);
			LaunchPad.publishLogData();
		}

		public void terminate() {
			dispatcher.dispatch(name + ".terminate", new String[0]);
		}

		public void processMenuCallback(String[] arguments) {
			dispatcher.dispatch(name + ".menu", arguments);
		}
	}

	/**
	 * Writes a sampler file for entity "entity" whose JCLASS is Recorder, with a 1-second
	 * interval, two table rows and two settings; it is deleted when the JVM exits.
	 */
	private static Path recorder(String name) throws Exception {
		Path file = Files.createTempFile("recorder", ".properties");
		Files.writeString(file, "_MANAGED_ENTITY=entity\nSamplerName=" + name + "\nJCLASS=" + Recorder.class.getName()
				+ "\nSAMPLE_INTERVAL=1\nTABLEROW=one\\ntwo\nSETTINGS=host=a,port=1\n");
		file.toFile().deleteOnExit();
		return file;
	}

	@Test
	public void registersSamplesAndRoutesCommands() throws Exception {
		// The folder or jar holding Recorder; it is appended after ':' to the probe's class path
		// so LaunchPad can load the class.
		String testClasses = new File(Recorder.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// C's constructor fails, as it has no TABLEROW
		Path broken = recorder("C");
		// Drops the TABLEROW line so that C's constructor fails.
		Files.writeString(broken, Files.readString(broken).replaceAll("TABLEROW=.*\n", ""));
		// entityB goes to B with x and y; entityZ names no sampler; entityC names the one that
		// failed to build.
		String out = ProbeRun.run(3000, new String[] { "entityB|x|y", "entityZ|x", "entityC|x" }, ":" + testClasses,
				recorder("A"), recorder("B"), broken);

		assertTrue(out, out.contains("processRequest 1001 A.registered | one\\ntwo\\n | host=a,port=1 | null"));
		assertTrue(out, out.contains("processRequest 1001 A.sample"));
		assertTrue(out, out.contains("processRequest 1001 B.sample"));
		assertTrue(out, out.contains("processRequest 1001 B.menu | entityB | x | y"));
		// A command reaches only the sampler it names, never another one under the same entity.
		assertTrue(out, !out.contains("A.menu"));
		assertTrue(out, out.contains("JAVA: Error - could not locate sampler [entityZ]"));
		assertTrue(out, out.contains("JAVA: Error - could not locate sampler [entityC]"));
		assertTrue(out, out.contains("debug 1003 connection LAUNCHPAD: sampled A"));
		// Both terminate dispatches must follow the resource-release log line, A before B.
		assertTrue(out, out.matches("(?s).*log 1002 3 LAUNCHPAD: Releasing resources. Closing connections.\n.*A.terminate.*B.terminate.*"));
	}
}
