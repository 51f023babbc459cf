/*
 * Stand-in for P2Utils, a class of another plug-in of the host IDE that can't be had here.
 * This host installs bundles without features: a unit stands for a bundle of the running framework.
 */
package com.st.stm32cube.ide.mcu.p2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.FrameworkWiring;

public class P2Utils {

	public static Set<IInstallableUnit> getInstalledIU(String id, Version version, IProgressMonitor monitor) {
		Set<IInstallableUnit> units = new HashSet<>();
		for (Bundle bundle : findBundles(id, version)) {
			InstallableUnitDescription description = new InstallableUnitDescription();
			description.setId(bundle.getSymbolicName());
			description.setVersion(Version.create(bundle.getVersion().toString()));
			units.add(MetadataFactory.createInstallableUnit(description));
		}
		return units;
	}

	// A unit that is still installed stands for itself.
	public static Set<IInstallableUnit> getFeatureFromIU(IInstallableUnit iu, IProgressMonitor monitor) {
		return getInstalledIU(iu.getId(), iu.getVersion(), monitor);
	}

	public static void uninstall(Set<IInstallableUnit> ius, boolean flag1, boolean flag2, IProgressMonitor monitor)
			throws ProvisionException {
		try {
			for (IInstallableUnit iu : ius) {
				for (Bundle bundle : findBundles(iu.getId(), iu.getVersion())) {
					bundle.uninstall();
				}
			}
		} catch (BundleException e) {
			throw new ProvisionException(e.getMessage(), e);
		}
		context().getBundle(0).adapt(FrameworkWiring.class).refreshBundles(null);
	}

	private static List<Bundle> findBundles(String id, Version version) {
		List<Bundle> found = new ArrayList<>();
		for (Bundle bundle : context().getBundles()) {
			if (bundle.getSymbolicName() != null && bundle.getSymbolicName().equals(id)
					&& (version == null || version.equals(Version.create(bundle.getVersion().toString())))) {
				found.add(bundle);
			}
		}
		return found;
	}

	private static BundleContext context() {
		return FrameworkUtil.getBundle(P2Utils.class).getBundleContext();
	}
}
