/*
 * A standalone runner for samplers outside the monitoring host. It reads every .testcase
 * properties file in the directory named by TESTCASE_DIRECTORY, gives each its own dispatcher that
 * prints to standard output, builds the class named by each file's JCLASS key and calls doSample
 * once on each sampler, in order. A file or sampler that fails is printed and skipped, so the rest
 * still run.
 */
package com.belritia.e4jms.samplers;

import com.belritia.jmx.commons.Constants;
import com.belritia.launchpad.Dispatchable;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class E4JMSFileReader implements Constants {

	private static final String TESTCASE_DIRECTORY = "TESTCASE_DIRECTORY";
	private static final String TESTCASE_SUFFIX = ".testcase";

	public static void main(final String[] args) {

		final List samplers = buildSamplers();

		for (int i = 0; i < samplers.size(); ++i)

			doSample(i, samplers);

		// The connection factory's worker thread would keep the JVM alive.
		System.exit(0);
	}

	/**
	 * Each class must have a public constructor taking a Map; Properties qualifies. Failed builds
	 * are left out, so the list can be shorter than the setups.
	 */
	private static List buildSamplers() {

		final List setUps = getSetUps();
		final List samplers = new ArrayList();

		for (int i = 0; i < setUps.size(); ++i) {

			final Map setup = (Map) setUps.get(i);
			// The class the testcase names, as LaunchPad builds it, so what the subclass adds is kept.
			try {
				samplers.add(Class.forName((String) setup.get("JCLASS")).getConstructor(Map.class).newInstance(setup));
			} catch (final Exception e) {
				e.printStackTrace();
			}

		}

		return samplers;

	}

	private static void doSample(final int aSamplerIndex, final List someSamplers) {

		System.out.println("doSampling......");

		try {

			final Sampler s = (Sampler) someSamplers.get(aSamplerIndex);
			s.doSample();

		} catch (final Throwable t) {

			t.printStackTrace();

		}
	}

	/**
	 * Each setup is the Properties loaded from one file, plus the printing dispatcher; the stream
	 * is closed in finally even if loading fails.
	 */
	public static List getSetUps() {

		final String directory = getValue(TESTCASE_DIRECTORY);
		final List listFileNames = findFiles(directory, TESTCASE_SUFFIX);
		final List setups = new ArrayList();

		for (int i = 0; i < listFileNames.size(); ++i)
			try {

				final Properties p = new Properties();
				final FileInputStream in = new FileInputStream(listFileNames.get(i).toString());
				try {
					p.load(in);
				} finally {
					in.close();
				}
				// Stored under the key "Dispatcher", one new instance per setup.
				p.put("Dispatcher", new StandardOutDispatchable());
				setups.add(p);

			} catch (final Exception e) {

				e.printStackTrace();

			}

		return setups;

	}

	/**
	 * Keeps files whose absolute path ends with the suffix; the order is whatever listFiles
	 * returns.
	 */
	private static List findFiles(final String aDirectory, final String aSuffix) {

		final FileFilter filter = new FileFilter() {

			public boolean accept(final File f) {

				return f.getAbsolutePath().endsWith(aSuffix);

			}
		};

		final File directory = new File(aDirectory);
		final File[] files = directory.listFiles(filter);
		final List filenames = new ArrayList();

		for (int i = 0; i < files.length; ++i)

			filenames.add(files[i].getAbsolutePath());

		return filenames;

	}

	/**
	 * The environment variable wins; the system property is read only when the variable is unset.
	 */
	private static String getValue(final String aKey) {

		String value = System.getenv(aKey);

		if (value == null)

			value = System.getProperty(aKey);

		return value;

	}

	private static class StandardOutDispatchable implements Dispatchable {

		@Override
		public synchronized void dispatch(final String aHint,
				final List someKeysAndValues) {

			System.out.println("\n------------------- "
					+ getCaptionToDisplay(aHint) + " --------------------------");

			// The list holds key and value in turn, e.g. [a, 1, b, 2, c] prints a=1 and b=2; an
			// odd last element is dropped by the halving.
			for (int i = 0; i < someKeysAndValues.size() / 2; ++i) {

				System.out.print(someKeysAndValues.get(2 * i));
				System.out.print("=");
				System.out.println(someKeysAndValues.get(2 * i + 1));

			}

		}

		@Override
		public synchronized void dispatch(final String aHint, final String[] someValuesByHeadline) {

			System.out.println("\n------------------- "
					+ getCaptionToDisplay(aHint) + " --------------------------");

			for (int i = 0; i < someValuesByHeadline.length; ++i) {

				// Each row splits on backticks and every cell is bracketed, so "x`y" prints
				// [x][y]; split drops trailing empty cells, so "x`" prints only [x].
				final String[] tokens = someValuesByHeadline[i].split("`");

				for (int j = 0; j < tokens.length; ++j)

					System.out.print("[" + tokens[j] + "]");

				System.out.println();

			}

		}

		/**
		 * Substring checks in this order, and the first hit picks the caption.
		 */
		private String getCaptionToDisplay(final String aHint) {

			if (aHint.contains("createView")) {

				return "create dataview";

			} else if (aHint.contains("updateHeadline")) {

				return "update headlines";

			} else if (aHint.contains("updateEntireTable")) {

				return "update table";

			} else if (aHint.contains("updateAvailableOperation")) {

				return "update operations";

			} else {

				return "Not sure what to display for this command!";
			}
		}
	}
}
