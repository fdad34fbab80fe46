package com.belritia.jmx.samplers;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import probe.ProbeRun;

/**
 * The example JmxSampler files (SERVERTYPE=Generic) run by the probe stand-in through LaunchPad.
 */
public class JmxSamplerTest {
	private static int port;

	@BeforeClass
	public static void startTarget() throws Exception {
		port = ProbeRun.startAppServer();
	}

	@Test
	public void samplesHeadlinesTablesAndRunsCommands() throws Exception {
		// The one command is typed halfway through the 5 seconds; its first field joins entity and
		// sampler name (localhost, JVM), and the trailing 7 comes back in the published command
		// result. The third file reuses jvm.properties as sampler Quoted with ID 9 and two rows of
		// its own.
		String out = ProbeRun.run(5000, new String[] { "localhostJVM|void gc()|java.lang:type=Memory|7" }, "",
				ProbeRun.sampler("jvm.properties", port), ProbeRun.sampler("pools.properties", port),
				ProbeRun.sampler("jvm.properties", port, "SamplerName=Quoted", "SAMPLER_ID=9",
						"TABLEROW1='heap [bytes]',$Memory.HeapMemoryUsage.used,$Memory.HeapMemoryUsage.committed",
						"TABLEROW2=up:time,$MEMORY.NonHeapMemoryUsage.used,$MEMORY.NonHeapMemoryUsage.committed"));

		// With a 1-second interval over 5 seconds there are several samples; first and last must
		// differ, which shows each sample reads uptime again.
		List<String> uptimes = values(out, "JMX_GROUP-JVM.updateHeadline \\| uptime \\| (\\d+)");
		assertTrue(out, uptimes.size() >= 2);
		assertNotEquals(uptimes.get(0), uptimes.get(uptimes.size() - 1));
		// heapUsedKb has exactly one decimal place, and started is formatted as a date.
		assertTrue(out, out.matches("(?s).*updateHeadline \\| heapUsedKb \\| \\d+\\.\\d .*"));
		assertTrue(out, out.matches("(?s).*updateHeadline \\| poolsUsed \\| [1-9]\\d* .*"));
		assertTrue(out, out.matches("(?s).*updateHeadline \\| started \\| \\w+day \\w+ \\d\\d \\d{4} .*"));
		// \d{1,3}(,\d{3})+ needs at least one comma, so heap used must be 1,000 or more and
		// formatted with separators, while committed has none.
		assertTrue(out, out.matches("(?s).*updateEntireTable \\| name`used`committed \\| heap`\\d{1,3}(,\\d{3})+`\\d+ \\| nonHeap`.*"));
		// a quoted cell with brackets, a bean name inside its attribute's name, a literal with a colon
		assertTrue(out, out.matches("(?s).*JMX_GROUP-Quoted.updateEntireTable \\| name`used`committed \\| heap \\[bytes\\]`\\d{1,3}(,\\d{3})+`\\d+ \\| up:time`.*"));
		assertTrue(out, out.matches("(?s).*JMX_GROUP-Pools.updateEntireTable \\| pool`type`used`peak \\| [^|]+`(HEAP|NON_HEAP)`\\d+`\\d+ .*"));
		// The operation is offered as "void gc ()", with a space before the brackets, unlike the
		// "void gc()" typed in the command.
		assertTrue(out, out.contains("localhost.JVM.updateAvailableOperation.1 | DATAVIEW_ID`DATAVIEW_ID`java.lang:type=Memory`void gc ()"));
		assertTrue(out, out.contains("localhost.JVM.publishCommandResult.1 |  |  |  | 7 | java.lang:type=Memory | void gc() |"));
		assertTrue(out, out.contains("log 1002 3 JAVAMEMORY: Logging every 10 minutes"));
		assertTrue(out, out.contains("updateHeadline | samplingStatus | OK"));
	}

	@Test
	public void missingOrIncompleteSettingShowsTheErrorView() throws Exception {
		// The first file drops both table rows, since bare keys are removed; the second has an
		// empty SETTINGS; and the third has a port setting with no '='. Each must show its own
		// error view.
		String out = ProbeRun.run(2000, new String[0], "", ProbeRun.sampler("jvm.properties", port, "TABLEROW1", "TABLEROW2"),
				ProbeRun.sampler("jvm.properties", port, "SamplerName=Empty", "SETTINGS="),
				ProbeRun.sampler("jvm.properties", port, "SamplerName=NoValue", "SETTINGS=host=localhost,port,timeout=5000"));

		// A sampler whose settings fail creates an ERROR view instead of its normal one.
		assertTrue(out, out.contains("localhost.JVM.createView | ERROR | JMX_GROUP"));
		assertTrue(out, out.contains("localhost.JVM.JMX_GROUP-ERROR.updateHeadline | samplingStatus | USER-ERROR: TableRow Not Specified"));
		assertTrue(out, out.contains("localhost.Empty.JMX_GROUP-ERROR.updateHeadline | samplingStatus | USER-ERROR: No settings were found."
				+ " Please check your sampler set-up."));
		assertTrue(out, out.contains("localhost.NoValue.JMX_GROUP-ERROR.updateHeadline | samplingStatus | USER-ERROR: One of the settings"
				+ " does not have a value. Please check your sampler set-up."));
	}

	/**
	 * Returns group 1 of each match in output order, or an empty list when nothing matches.
	 */
	private static List<String> values(String out, String regex) {
		List<String> values = new ArrayList<>();
		Matcher matcher = Pattern.compile(regex).matcher(out);
		while (matcher.find()) {
			values.add(matcher.group(1));
		}
		return values;
	}
}
