/*
 * Timer task that logs JVM heap figures through LaunchPad's log queue. Each run reads max, total
 * and free heap from Runtime and takes used memory as total minus free. It also tracks the highest
 * used value seen by this task instance. The five figures are formatted in kilobytes with the
 * default-locale NumberFormat and published together.
 */
package com.belritia.launchpad;

import com.belritia.constants.Constants;
import com.belritia.geneos.probe.log.LogData;
import com.belritia.geneos.probe.log.LogLevel;
import com.belritia.geneos.probe.log.LogModule;

import java.text.NumberFormat;
import java.util.TimerTask;

class MemoryTimerTask extends TimerTask implements Constants {
	/**
	 * Peak used heap in kilobytes, kept across runs of this instance only; it starts at zero.
	 */
	private long lJavaPeakMemInKb;

	public void run() {
		Runtime runtime = Runtime.getRuntime();
		long maxMemory = runtime.maxMemory();
		long allocatedMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		// For example, 512 MB allocated with 200 MB free gives 312 MB used, logged as 319488 kb
		// with default-locale grouping.
		long used = allocatedMemory - freeMemory;

		lJavaPeakMemInKb = Math.max(lJavaPeakMemInKb, used/1024);
		
		StringBuffer buffer = new StringBuffer();
		NumberFormat nf = NumberFormat.getInstance();
		String strPeakMem, strUsed, strFree, strTotal, strMax;
		buffer.append("Peak memory  = \t");
		buffer.append(nf.format(lJavaPeakMemInKb));
		buffer.append(" kb");
		strPeakMem = buffer.toString();
		buffer.delete(0, buffer.length());
		
		buffer.append("Used memory  = \t");
		buffer.append(nf.format(used/1024));
		buffer.append(" kb");
		strUsed = buffer.toString();
		buffer.delete(0, buffer.length());
		
		buffer.append("Free memory  = \t");
		buffer.append(nf.format(freeMemory/1024));
		buffer.append(" kb");
		strFree = buffer.toString();
		buffer.delete(0, buffer.length());
		
		buffer.append("Total memory = \t");
		buffer.append(nf.format(allocatedMemory/1024));
		buffer.append(" kb");
		strTotal = buffer.toString();
		buffer.delete(0, buffer.length());
		
		buffer.append("Max memory  = \t");
		buffer.append(nf.format(maxMemory/1024));
		buffer.append(" kb");
		strMax = buffer.toString();
		buffer.delete(0, buffer.length());
		
		
		LaunchPad.appendLogData( new LogData( LogLevel.INFO,  LogModule.LAUNCHPAD, "------------------------------" ));
		LaunchPad.appendLogData( new LogData( LogLevel.INFO,  LogModule.LAUNCHPAD, strPeakMem ));
		LaunchPad.appendLogData( new LogData( LogLevel.INFO,  LogModule.LAUNCHPAD, strUsed ));
		LaunchPad.appendLogData( new LogData( LogLevel.INFO,  LogModule.LAUNCHPAD, strFree ));
		LaunchPad.appendLogData( new LogData( LogLevel.INFO,  LogModule.LAUNCHPAD, strTotal ));
		LaunchPad.appendLogData( new LogData( LogLevel.INFO,  LogModule.LAUNCHPAD, strMax ));
		// Publishing at once sends these six lines together instead of leaving them for another
		// caller to flush.
		LaunchPad.publishLogData();
		
	}
}
