/*
 * Drives the SDK preference page end to end on the UI thread. Each test builds SDK folders in
 * temporary directories, sets the root preference or installs a bundle holding an SDK, and opens
 * the real dialog. It then reads the dialog's private widgets through reflection. Waiting loops
 * pump the display's event queue, so background lookups and UI updates can finish before each
 * check. tearDown closes the dialog, removes the test bundle and clears the root.
 */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.manager.OpenSTLinuxSDKManager;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.manager.SDKLocation;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

public class OpenSTLinuxSDKManagerPreferencesTest {

	private static final String GTK_VERSION = "org.eclipse.swt.internal.gtk.version";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PreferenceDialog dialog;
	private OpenSTLinuxSDKManagerPreferences page;
	private Bundle embedded;

	@After
	public void tearDown() throws Exception {
		if (dialog != null) {
			dialog.close();
		}
		if (embedded != null && embedded.getState() != Bundle.UNINSTALLED) {
			embedded.uninstall();
		}
		// A changed value triggers a fresh lookup through the manager's preference listener.
		setRoot("");
	}

	@Test
	public void pageShowsStoredRootAndSdks() throws Exception {
		// The SDK sits at root/mp1/sdk, so the root shown in the text box is two levels above the
		// SDK folder.
		File sdk = makeSdk(new File(setRoot(tmp.newFolder().getPath()), "mp1/sdk"), "4.0.4-openstlinux-22-12-14");
		openPage(1);
		assertEquals(sdk.getParentFile().getParent(), text().getText());
		assertEquals(List.of("4.0.4-openstlinux-22-12-14|" + sdk), rows());
	}

	@Test
	public void invalidRootPathShowsErrorUntilCorrected() throws Exception {
		String file = tmp.newFile().getPath();
		openPage(0);
		text().setText(file);
		// A regular file is not a directory, so the page reports an error and the dialog's default
		// button is disabled.
		assertEquals("The path " + file + " does not point to a valid directory...", page.getErrorMessage());
		assertFalse(dialog.getShell().getDefaultButton().isEnabled());
		text().setText(tmp.getRoot().getPath());
		assertNull(page.getErrorMessage());
		assertTrue(dialog.getShell().getDefaultButton().isEnabled());
		text().setText(file);
		text().setText("");
		assertNull(page.getErrorMessage());
	}

	@Test
	public void applyReloadsSdksFoundUnderRoot() throws Exception {
		File root = tmp.newFolder();
		File a = makeSdk(new File(root, "a"), "1.0");
		File b = makeSdk(new File(root, "b/sdk"), "2.0");
		openPage(0);
		// a's script is two levels below the root and b's is three, both within the manager's
		// depth limit, so both rows appear.
		applyRoot(root);
		waitUntil(() -> rows().size() == 2);
		assertEquals(Set.of("1.0|" + a, "2.0|" + b), Set.copyOf(rows()));
		applyRoot(tmp.newFolder());
		waitUntil(() -> rows().isEmpty());
		// OK closes the page before the lookup ends
		List<Object> logged = new ArrayList<>();
		ILogListener log = (status, plugin) -> logged.add(status);
		Platform.addLogListener(log);
		applyRoot(root);
		dialog.close();
		// Any lookup still running is joined and the pending UI events are drained; after that,
		// nothing may have reached the platform log.
		for (Job job : Job.getJobManager().find("lookup_job_family")) {
			job.join();
		}
		while (Display.getCurrent().readAndDispatch()) {
		}
		Platform.removeLogListener(log);
		assertEquals(List.of(), logged);
	}

	@Test
	public void embeddedSdkIsListedAndUninstalledByItsButton() throws Exception {
		// A root SDK is set up too, so the embedded bundle's row can be told apart from an
		// ordinary one.
		makeSdk(setRoot(tmp.newFolder().getPath()), "1.0");
		installEmbeddedSdk();
		openPage(2);
		TableItem item = table().getItem(embeddedRow());
		assertEquals("3.0", item.getText(0));
		assertEquals(item.getDisplay().getSystemColor(SWT.COLOR_GRAY), item.getForeground(1));
		assertEquals(SWT.ITALIC, item.getFont(1).getFontData()[0].getStyle());
		// The root SDK's row also has an Uninstall control, but it is disabled; only the embedded
		// row's control is enabled.
		assertFalse(uninstallButton(null).isEnabled());
		Button uninstall = uninstallButton(embedded.getSymbolicName());
		assertTrue(uninstall.isEnabled());
		// The uninstall completes later, so the check below polls until the bundle is gone and its
		// row has vanished.
		uninstall.notifyListeners(SWT.Selection, new Event());
		waitUntil(() -> embedded.getState() == Bundle.UNINSTALLED && embeddedRow() < 0);
		assertEquals(1, table().getChildren().length);
	}

	@Test
	public void oldGtkUninstallsOnDoubleClickInActionColumn() throws Exception {
		makeSdk(setRoot(tmp.newFolder().getPath()), "1.0");
		installEmbeddedSdk();
		String gtkVersion = System.getProperty(GTK_VERSION, "");
		// With an old GTK version the page is expected to show Uninstall as cell text and to react
		// to double-clicks; the old value is restored once the page is built.
		System.setProperty(GTK_VERSION, "3.18.9");
		try {
			openPage(2);
		} finally {
			System.setProperty(GTK_VERSION, gtkVersion);
		}
		List<Job> uninstallJobs = new ArrayList<>();
		// Records every job scheduled while attached, so a stray double-click that started an
		// uninstall would show up here.
		JobChangeAdapter listener = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				uninstallJobs.add(event.getJob());
			}
		};
		assertEquals("Uninstall", table().getItem(0).getText(2));
		int row = embeddedRow();
		Job.getJobManager().addJobChangeListener(listener);
		// With two rows, 1 - row is the other row (row 1 gives 0), so these clicks hit the root
		// SDK's action cell and the embedded SDK's path cell, and neither may start a job.
		doubleClick(table().getItem(1 - row).getBounds(2));
		doubleClick(table().getItem(row).getBounds(1));
		Job.getJobManager().removeJobChangeListener(listener);
		assertEquals(List.of(), uninstallJobs);
		doubleClick(table().getItem(row).getBounds(2));
		waitUntil(() -> embedded.getState() == Bundle.UNINSTALLED);
	}

	/** An SDK as the Yocto installer leaves it; returns its folder. */
	private static File makeSdk(File dir, String version) throws Exception {
		dir.mkdirs();
		// Same layout the manager parses: the script name gives the target cortexa7t2hf, and the
		// "Distro Version:" line of version-cortexa7t2hf gives the version.
		Files.writeString(new File(dir, "environment-setup-cortexa7t2hf").toPath(), "");
		Files.writeString(new File(dir, "version-cortexa7t2hf").toPath(), "Distro: x\nDistro Version: " + version + "\n");
		return dir;
	}

	private void installEmbeddedSdk() throws Exception {
		File dir = tmp.newFolder();
		makeSdk(new File(dir, "sdk"), "3.0");
		new File(dir, "META-INF").mkdir();
		Files.writeString(new File(dir, "META-INF/MANIFEST.MF").toPath(),
				"Bundle-ManifestVersion: 2\nBundle-SymbolicName: test.embedded.sdk\nBundle-Version: 1.0.0\n");
		// The minimal manifest makes the folder a bundle; "reference:" installs it in place, and
		// the INSTALLED event makes the manager run a lookup.
		embedded = OpenSTLinuxCoreActivator.getDefault().getBundle().getBundleContext()
				.installBundle("reference:file:" + dir);
	}

	private static File setRoot(String path) {
		OpenSTLinuxCoreActivator.getDefault().getPreferenceStore().setValue("user_defined_sdk_root_path", path);
		return new File(path);
	}

	private void applyRoot(File root) {
		text().setText(root.getPath());
		assertTrue(page.performOk());
	}

	/** Opens the page once the manager's lookups are done and found that many SDKs. */
	private void openPage(int sdkCount) {
		// Waits both for no queued lookup and for the expected count, since the lookup started by
		// the last change may not have run yet.
		waitUntil(() -> Job.getJobManager().find("lookup_job_family").length == 0
				&& OpenSTLinuxSDKManager.getInstance().getLocations().size() == sdkCount);
		dialog = PreferencesUtil.createPreferenceDialogOn(null, OpenSTLinuxSDKManagerPreferences.ID, null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		page = (OpenSTLinuxSDKManagerPreferences) dialog.getSelectedPage();
		while (Display.getCurrent().readAndDispatch()) {
			// lays the table out
		}
	}

	/**
	 * Reads a private field of the page by name; a renamed field fails the test with an
	 * AssertionError.
	 */
	private Object field(String name) {
		try {
			Field field = OpenSTLinuxSDKManagerPreferences.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(page);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Text text() {
		return (Text) field("sdkRootText");
	}

	private Table table() {
		return ((TableViewer) field("viewer")).getTable();
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (TableItem item : table().getItems()) {
			rows.add(item.getText(0) + "|" + item.getText(1));
		}
		return rows;
	}

	/**
	 * Index of the first row whose SDK came from a bundle, or -1 when no such row is listed.
	 */
	private int embeddedRow() {
		for (TableItem item : table().getItems()) {
			if (((SDKLocation) item.getData()).bundleId != null) {
				return table().indexOf(item);
			}
		}
		return -1;
	}

	/**
	 * Finds the control over the table whose data is the SDKLocation with that bundle name; null
	 * picks the root SDK's control.
	 */
	private Button uninstallButton(String bundleId) {
		for (Control control : table().getChildren()) {
			if (Objects.equals(((SDKLocation) control.getData()).bundleId, bundleId)) {
				return (Button) control;
			}
		}
		throw new AssertionError("no Uninstall button for " + bundleId);
	}

	private void doubleClick(Rectangle cell) {
		Event event = new Event();
		event.x = cell.x + cell.width / 2;
		event.y = cell.y + cell.height / 2;
		table().notifyListeners(SWT.MouseDoubleClick, event);
	}

	private static void waitUntil(BooleanSupplier condition) {
		// Fails after 20 seconds; each pass handles one UI event, or yields when none is queued,
		// so background jobs and asyncExec work can progress.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (!Display.getCurrent().readAndDispatch()) {
				Thread.yield();
			}
		}
	}
}
