// Stand-in for the probe, the native host that loads the plug-ins (it can't be had here): it does
// the probe's part through LaunchPad and no more. Each argument names a sampler file whose entries
// become "KEY value" arguments; every SAMPLE_INTERVAL seconds the samplers tick and sample; each
// line of standard input, fields split by '|', is a menu command; at its end the resources are
// released. Like the probe, it makes one call into the plug-ins at a time.
package probe;

import com.belritia.launchpad.LaunchPad;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Probe {
	private static final String[] CALLBACKS = { "CallBack 1001", "CallBackForLogging 1002", "CallBackForDebugLogging 1003" };

	public static void main(String[] args) throws Exception {
		final List<String> keys = new ArrayList<>();
		final List<Long> intervals = new ArrayList<>();
		for (String file : args) {
			Properties sampler = new Properties();
			try (FileReader reader = new FileReader(file)) {
				sampler.load(reader);
			}
			List<String> arguments = new ArrayList<>(List.of(CALLBACKS));
			for (String key : sampler.stringPropertyNames()) {
				arguments.add(key + " " + sampler.getProperty(key));
			}
			LaunchPad.registerSampler(arguments.toArray(new String[0]));
			keys.add(sampler.getProperty("_MANAGED_ENTITY", "") + sampler.getProperty("SamplerName", ""));
			intervals.add(1000L * Long.parseLong(sampler.getProperty("SAMPLE_INTERVAL", "20").trim()));
		}

		LaunchPad.doTimerTickForAllSamplers();
		Thread sampling = new Thread(() -> {
			long[] due = new long[keys.size()];
			try {
				while (true) {
					synchronized (Probe.class) {
						long now = System.currentTimeMillis();
						boolean ticked = false;
						for (int i = 0; i < due.length; i++) {
							if (now >= due[i]) {
								if (!ticked) {
									LaunchPad.doTimerTickForAllSamplers();
									ticked = true;
								}
								LaunchPad.doSampleFor(new String[] { keys.get(i) });
								due[i] = now + intervals.get(i);
							}
						}
					}
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				// the probe is ending
			}
		});
		sampling.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0) {
				String[] command = line.split("\\|");
				for (int i = 0; i < command.length; i++) {
					command[i] = command[i].trim();
				}
				synchronized (Probe.class) {
					LaunchPad.processMenuCallback(command);
				}
			}
		}
		sampling.interrupt();
		sampling.join();
		LaunchPad.releaseResources();
		System.exit(0);
	}
}
