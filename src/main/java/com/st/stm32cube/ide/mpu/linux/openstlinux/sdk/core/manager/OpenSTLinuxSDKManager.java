/*
 * Finds SDKs by searching for environment-setup-* scripts under the root path kept in the
 * preference store and inside every installed bundle, and publishes them as a list of SDKLocation.
 * Listeners rerun the search when that preference changes or a bundle is installed or uninstalled.
 * Each search runs as a background job in a group that runs one job at a time, and swaps a freshly
 * built list into a volatile field. The constructor of the single instance waits for its first
 * search to finish.
 */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.manager;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.OpenSTLinuxCoreActivator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobGroup;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/** Looks up OpenSTLinux SDKs (folders with an environment-setup-* script) under the root path and in bundles. */
public class OpenSTLinuxSDKManager {

	/**
	 * Family that lookup jobs report in belongsTo, so Job.getJobManager().find can list the
	 * lookups still pending.
	 */
	private static final String LOOKUP_JOB_FAMILY = "lookup_job_family";
	private static final String SDK_ROOT_PATH = "user_defined_sdk_root_path";
	private static final String ENV_SETUP_PREFIX = "environment-setup-";
	private static final String DISTRO_VERSION = "Distro Version:";
	// Deep enough for <root>/<name>/sdk/environment-setup-<target>.
	private static final int MAX_DEPTH = 3;
	private static OpenSTLinuxSDKManager instance;

	private final IPreferenceStore store = OpenSTLinuxCoreActivator.getDefault().getPreferenceStore();
	private final BundleContext bundleContext = OpenSTLinuxCoreActivator.getDefault().getBundle().getBundleContext();
	// Lookups run one at a time.
	private final JobGroup lookupGroup = new JobGroup("OpenSTLinux SDK lookup", 1, 0);
	/**
	 * Replaced whole by each finished lookup and never changed in place by the manager, so readers
	 * see the old or the new list entire; empty until the first lookup ends.
	 */
	private volatile List<SDKLocation> locations = Collections.emptyList();

	private OpenSTLinuxSDKManager() {
		store.addPropertyChangeListener(new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				if (SDK_ROOT_PATH.equals(event.getProperty())) {
					lookup();
				}
			}
		});
		bundleContext.addBundleListener(new BundleListener() {
			@Override
			public void bundleChanged(BundleEvent event) {
				if (event.getType() == BundleEvent.INSTALLED || event.getType() == BundleEvent.UNINSTALLED) {
					lookup();
				}
			}
		});
		lookup();
		// The page lists what the first lookup finds.
		try {
			// A timeout of 0 waits without limit; an interrupt ends the wait early and sets the
			// thread's interrupt flag again.
			lookupGroup.join(0, null);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one manager, and with it only one
	 * pair of listeners.
	 */
	public static synchronized OpenSTLinuxSDKManager getInstance() {
		if (instance == null) {
			instance = new OpenSTLinuxSDKManager();
		}
		return instance;
	}

	public List<SDKLocation> getLocations() {
		return locations;
	}

	private void lookup() {
		Job lookupJob = new Job("Looking up OpenSTLinux SDKs") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				List<SDKLocation> found = new ArrayList<>();
				// getString gives an empty string for an unset key, so an unset root skips the
				// folder walk.
				String root = store.getString(SDK_ROOT_PATH);
				if (!root.isEmpty() && new File(root).isDirectory()) {
					// Walks at most three levels below the root, e.g.
					// root/b/sdk/environment-setup-x is found but one folder deeper is not; a walk
					// error is logged and the SDKs already added are kept.
					try (Stream<Path> paths = Files.walk(Paths.get(root), MAX_DEPTH)) {
						paths.filter(p -> p.getFileName().toString().startsWith(ENV_SETUP_PREFIX))
								.forEach(p -> found.add(createLocation(p.toFile(), null)));
					} catch (IOException | UncheckedIOException e) {
						MCULoggerPlugin.logException(bundleContext.getBundle().getSymbolicName(), e);
					}
				}
				for (Bundle bundle : bundleContext.getBundles()) {
					// Searches the whole bundle recursively; findEntries gives null when nothing
					// matches, hence the null check.
					Enumeration<URL> entries = bundle.findEntries("/", ENV_SETUP_PREFIX + "*", true);
					while (entries != null && entries.hasMoreElements()) {
						try {
							File envSetup = new File(FileLocator.toFileURL(entries.nextElement()).getPath());
							found.add(createLocation(envSetup, bundle.getSymbolicName()));
						} catch (IOException e) {
							MCULoggerPlugin.logException(bundleContext.getBundle().getSymbolicName(), e);
						}
					}
				}
				// One assignment publishes the list, including what a lookup found before an error
				// was logged.
				locations = found;
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family) {
				return LOOKUP_JOB_FAMILY.equals(family);
			}
		};
		lookupJob.setJobGroup(lookupGroup);
		lookupJob.schedule();
	}

	private static SDKLocation createLocation(File envSetup, String bundleId) {
		File sdkDir = envSetup.getParentFile();
		// The target is the script name after the prefix, e.g. environment-setup-cortexa7t2hf
		// gives cortexa7t2hf, and the version is read from version-cortexa7t2hf beside it.
		String target = envSetup.getName().substring(ENV_SETUP_PREFIX.length());
		String version = null;
		try {
			for (String line : Files.readAllLines(new File(sdkDir, "version-" + target).toPath())) {
				// If several lines match, the last one wins; e.g. "Distro Version: 1.0" gives 1.0.
				if (line.startsWith(DISTRO_VERSION)) {
					version = line.substring(DISTRO_VERSION.length()).trim();
				}
			}
		} catch (IOException e) {
			// Without a version file the version is left unknown.
		}
		return new SDKLocation(sdkDir.getAbsolutePath(), version, bundleId);
	}
}
