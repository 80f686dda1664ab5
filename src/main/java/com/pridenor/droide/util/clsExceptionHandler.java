/*
 * Uncaught-exception handler that writes the stack trace plus device and firmware fields from
 * Build into err.txt in the hidden Droide folder, then ends the process.
 */
package com.pridenor.droide.util;

import android.app.Activity;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

// write error message into file and kill the process

public class clsExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Used only as the context for WriteFile, which shows a message dialog if writing fails.
	 */
	private final Activity nContext;
	private final String LINE_SEPARATOR = "\n";

	public clsExceptionHandler(Activity pContext) {
		nContext = pContext;
	}

	public void uncaughtException(Thread thread, Throwable exception) {
		// printStackTrace into a StringWriter turns the whole trace, causes included, into one
		// string.
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));
		String text = stackTrace.toString();

		String brand = Build.BRAND;
		String device = Build.DEVICE;
		String model = Build.MODEL;
		String id = Build.ID;
		String product = Build.PRODUCT;
		String sdk = Build.VERSION.SDK;
		String release = Build.VERSION.RELEASE;
		String incremental = Build.VERSION.INCREMENTAL;

		clsUtil.WriteFile(nContext, clsUtil.DroideHFolder + "err.txt",
			"************ CAUSE OF ERROR ************" + LINE_SEPARATOR
			+ LINE_SEPARATOR
			+ text
			+ LINE_SEPARATOR
			+ "************ DEVICE INFORMATION ***********" + LINE_SEPARATOR
			+ "Brand: " + brand + LINE_SEPARATOR
			+ "Device: " + device + LINE_SEPARATOR
			+ "Model: " + model + LINE_SEPARATOR
			+ "Id: " + id + LINE_SEPARATOR
			+ "Product: " + product + LINE_SEPARATOR
			+ LINE_SEPARATOR
			+ "************ FIRMWARE ************" + LINE_SEPARATOR
			+ "SDK: " + sdk + LINE_SEPARATOR
			+ "Release: " + release + LINE_SEPARATOR
			+ "Incremental: " + incremental + LINE_SEPARATOR);

		// The process is killed right after the file write returns; System.exit serves as a second
		// way out.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}
