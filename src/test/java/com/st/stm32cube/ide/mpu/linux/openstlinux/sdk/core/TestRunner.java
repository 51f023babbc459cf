/*
 * Once the workbench is up, runs the preference page tests, prints each failure and a pass/fail
 * tally, and exits with status 1 if any failed.
 */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Runs the tests once the workbench is up, then exits. */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		// asyncExec runs the tests on the UI thread, where their Display.getCurrent() calls need
		// to be.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				Result result = JUnitCore.runClasses(OpenSTLinuxSDKManagerPreferencesTest.class);
				for (Failure failure : result.getFailures()) {
					System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace());
				}
				int failed = result.getFailureCount();
				System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
				System.exit(failed == 0 ? 0 : 1);
			}
		});
	}
}
