/*
 * Provides an Eclipse preference page where the user sets an extra root folder to search for
 * OpenSTLinux SDKs, and lists the SDK locations that OpenSTLinuxSDKManager reports, each with an
 * uninstall action. createContents builds the widgets, fills the path from the plugin preference
 * store and loads the table. While the user types, isValid checks the path, which drives the Apply
 * and OK buttons. performOk saves the path and refreshes the table after the jobs in the lookup
 * family finish; uninstall runs a p2 removal job and refreshes the table a second after it ends.
 * sdkRootText, viewer and italicFont are set in createContents and read by the other methods, so
 * that method has to run first.
 */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.p2.P2Utils;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.manager.OpenSTLinuxSDKManager;
import com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.manager.SDKLocation;

import java.io.File;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class OpenSTLinuxSDKManagerPreferences extends PreferencePage implements IWorkbenchPreferencePage {

	public static final String ID = "com.st.openstlinux.sdk.openstlinux.core.manager";
	private Text sdkRootText;
	private TableViewer viewer;
	/**
	 * Made in createContents from the page font and used for embedded SDK rows in the Location
	 * column; the page owns it, so dispose frees it.
	 */
	private Font italicFont;

	@Override
	public void init(IWorkbench workbench) {
		// performOk and the text field both read and write "user_defined_sdk_root_path" in this
		// same store.
		setPreferenceStore(OpenSTLinuxCoreActivator.getDefault().getPreferenceStore());
		setDescription(UiMessages.SdkPrefPage_Description);
	}

	@Override
	// createContents() is the method to override when creating a preferences page
	protected Control createContents(Composite parent) {
		GridData gd;
		Composite mainComp = new Composite(parent, SWT.NONE);
		mainComp.setLayout(new GridLayout());
		mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		{
			Group sdkRootGroup = new Group(mainComp, SWT.NONE);
			sdkRootGroup.setText(UiMessages.SdkPrefPage_RootGroupTxt);
			sdkRootGroup.setLayout(new GridLayout(3, false));
			sdkRootGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

			{
				Label sdkRootDescriptionLabel = new Label(sdkRootGroup, SWT.WRAP);
				sdkRootDescriptionLabel.setText(UiMessages.SdkPrefPage_RootDescriptionTxt);
				GridData gdDescription = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
				// A wrapping label needs a width hint, or it asks for its full single-line width
				// and makes the group wider instead of wrapping.
				gdDescription.widthHint = 400;
				sdkRootDescriptionLabel.setLayoutData(gdDescription);
			}

			{
				Label sdkRootLabel = new Label(sdkRootGroup, SWT.NONE);
				sdkRootLabel.setText(UiMessages.SdkPrefPage_RootSDKPathTxt);

				/*
				 * SDK root location preference
				 */
				sdkRootText = new Text(sdkRootGroup, SWT.BORDER);
				sdkRootText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
				// The field starts from the saved value; performOk later writes whatever text it
				// holds back under the same key.
				sdkRootText.setText(
						OpenSTLinuxCoreActivator.getDefault().getPreferenceStore().getString("user_defined_sdk_root_path"));
				sdkRootText.addModifyListener(new ModifyListener() {

					@Override
					public void modifyText(ModifyEvent e) {
						// Apply and OK enablement follow isValid(), so both are re-checked on every edit.
						updateApplyButton();
						getContainer().updateButtons();
					}
				});
				// Click to browse SDK root location
				final Button sdkRootButton = new Button(sdkRootGroup, SWT.PUSH);
				sdkRootButton.setText(UiMessages.SdkPrefPage_BrowseButtonTxt);
				sdkRootButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						final DirectoryDialog dialog = new DirectoryDialog(getShell());
						// The dialog opens at the typed path; open returns null on cancel, which
						// leaves the field unchanged.
						dialog.setFilterPath(sdkRootText.getText());
						dialog.setText("Root SDKs location...");
						dialog.setMessage("Select the location where to lookup for OpenSTLinux SDKs.");
						String path = dialog.open();
						if (path != null) {
							sdkRootText.setText(path);
						}
					}
				});
			}
		}

		{
			Label viewerLabel = new Label(mainComp, SWT.NONE);
			viewerLabel.setText("Available OpenSTLinux SDK:");
			gd = new GridData();
			gd.verticalIndent = 15;
			viewerLabel.setLayoutData(gd);

			viewer = new TableViewer(mainComp);
			Table table = viewer.getTable();
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			viewer.setContentProvider(ArrayContentProvider.getInstance());
			gd = new GridData(SWT.FILL, SWT.TOP, true, false);
			// Sets the table's height to about four rows, whatever the number of SDKs.
			gd.heightHint = table.getItemHeight() * 4;
			table.setLayoutData(gd);

			// Uses the first FontData of the page font, keeping its name and height and changing
			// only the style to italic.
			FontData fontData = getFont().getFontData()[0];
			italicFont = new Font(getShell().getDisplay(), new FontData(fontData.getName(), fontData.getHeight(), SWT.ITALIC));
			TableViewerColumn versionColumn = new TableViewerColumn(viewer, SWT.NONE);
			versionColumn.getColumn().setWidth(150);
			versionColumn.getColumn().setText("Version");
			versionColumn.setLabelProvider(new ColumnLabelProvider() {

				@Override
				public String getText(Object element) {
					return ((SDKLocation) element).version;
				}
			});

			TableViewerColumn pathColumn = new TableViewerColumn(viewer, SWT.NONE);
			pathColumn.getColumn().setWidth(300);
			pathColumn.getColumn().setText("Location");
			pathColumn.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					// A row with a bundleId is an SDK installed inside the IDE, so it shows a
					// fixed label instead of a path and is drawn gray and italic; a null bundleId
					// shows the filesystem location.
					return ((SDKLocation) element).bundleId == null ? ((SDKLocation) element).getLocation()
							: "STM32CubeIDE Embedded";
				}

				@Override
				public Color getForeground(Object element) {
					return ((SDKLocation) element).bundleId != null ? getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY) : super.getForeground(element);
				}

				@Override
				public Font getFont(Object element) {
					return ((SDKLocation) element).bundleId != null ? italicFont : super.getFont(element);
				}
			});

			// SWT sets this property only when running on GTK, so on other platforms it is null
			// and no workaround applies. For example, "3.18.9" splits into 3 and 18, and 18 is
			// below 20, so the workaround is on; "3.24.1" leaves it off.
			String strGtkVersion = System.getProperty("org.eclipse.swt.internal.gtk.version");
			boolean workaroundGtk = false;
			if (strGtkVersion != null && !strGtkVersion.isEmpty()) {
				String[] gtkVersion = strGtkVersion.split("\\.");
				if ((Integer.parseInt(gtkVersion[0]) < 3) ||
						((Integer.parseInt(gtkVersion[0]) == 3) && (Integer.parseInt(gtkVersion[1]) < 20))) {
					workaroundGtk = true;
					// In workaround mode the action column shows plain text with a tooltip, and
					// uninstall is reached by double-click instead of a button.
					ColumnViewerToolTipSupport.enableFor(viewer);
				}
			}
			final boolean fWorkaroundGtk = workaroundGtk;
			TableViewerColumn actionColumn = new TableViewerColumn(viewer, SWT.NONE);
			actionColumn.getColumn().setWidth(80);
			actionColumn.getColumn().setText("Action");

			actionColumn.setLabelProvider(new ColumnLabelProvider() {

				@Override
				public String getToolTipText(Object element) {
					if (fWorkaroundGtk) {
						return "Double-click to uninstall";
					} else {
						return super.getToolTipText(element);
					}
				}

				@Override
				public void update(ViewerCell cell) {
					// In workaround mode editorControl is set to the cell's control, which skips
					// the button branch below; "Uninstall" text is grayed for rows without a
					// bundleId.
					Control editorControl = null;
					TableItem item = (TableItem) cell.getItem();
					Composite tableControl = (Composite) cell.getViewerRow().getControl();
					if (fWorkaroundGtk) {
						editorControl = cell.getControl();
						if (((SDKLocation) cell.getElement()).bundleId == null) {
							cell.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_GRAY));
						}
						cell.setText("Uninstall");
					}
					if (editorControl == null) {
						// One button a row: disposed with the row or on its next update.
						if (item.getData("button") != null) {
							((Button) item.getData("button")).dispose();
						} else {
							// The dispose listener is added only on the first update of a row. It
							// reads the "button" data when the row is disposed, so it frees
							// whichever button is current at that time.
							item.addDisposeListener(new DisposeListener() {
								@Override
								public void widgetDisposed(DisposeEvent e) {
									((Button) item.getData("button")).dispose();
								}
							});
						}
						Button button = new Button(tableControl, SWT.PUSH);
						button.setText("Uninstall");
						button.setToolTipText("Uninstall " + ((SDKLocation) cell.getElement()).bundleId);
						// The button is enabled only for a non-null, non-empty bundleId, so SDKs
						// found under a user path can't be uninstalled here.
						button.setEnabled(((SDKLocation) cell.getElement()).bundleId != null && !((SDKLocation) cell.getElement()).bundleId.isEmpty());
						// The row's SDKLocation is stored on the button so the listener gets the
						// right bundleId when clicked.
						button.setData(cell.getElement());
						button.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								uninstall(((SDKLocation) ((Button) e.getSource()).getData()).bundleId);
							}
						});
						editorControl = button;
						TableEditor editor = new TableEditor(item.getParent());
						// Tying the editor to the button means that when update replaces a button,
						// its TableEditor goes with it.
						button.addDisposeListener(new DisposeListener() {
							@Override
							public void widgetDisposed(DisposeEvent e) {
								editor.dispose();
							}
						});
						item.setData("button", button);

						// The button fills the whole cell in width and height.
						editor.grabHorizontal = true;
						editor.grabVertical = true;
						editor.setEditor(editorControl, item, cell.getColumnIndex());
						editor.layout();
					}
				}
			});
			if (workaroundGtk) {
				table.addMouseListener(new MouseListener() {
					@Override
					public void mouseUp(MouseEvent e) {
					}

					@Override
					public void mouseDown(MouseEvent e) {
					}

					@Override
					public void mouseDoubleClick(MouseEvent event) {
						// Finds the row under the pointer, then the column whose bounds hold the
						// point. Uninstall runs only in the action column and only when the
						// bundleId is non-null.
						Point pt = new Point(event.x, event.y);
						TableItem item = table.getItem(pt);
						if (item == null) {
							return;
						}
						for (int i = 0; i < table.getColumnCount(); i++) {
							Rectangle rect = item.getBounds(i);
							if (rect.contains(pt)) {
								int index = table.indexOf(item);
								if (table.getColumn(i) == actionColumn.getColumn()) {
									if (((SDKLocation) viewer.getElementAt(index)).bundleId != null) {
										uninstall(((SDKLocation) viewer.getElementAt(index)).bundleId);
									}
								}
							}
						}
					}
				});
			}
		}
		// The table gets an array snapshot of the manager's locations; it changes only when
		// setInput is called again.
		viewer.setInput(OpenSTLinuxSDKManager.getInstance().getLocations().toArray());
		return mainComp;
	}

	/**
	 * Runs in the background. It looks up the installed units for bundleId, maps the first one to
	 * its feature, and uninstalls that feature. If either set is empty, nothing is removed and the
	 * job still returns OK. A ProvisionException is logged and returned as an error status.
	 */
	protected void uninstall(String bundleId) {
		Job uninstallJob = new Job("Uninstalling OpenSTLinux SDK") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				Set<IInstallableUnit> iu = P2Utils.getInstalledIU(bundleId, null, monitor);
				if (!iu.isEmpty()) {
					iu = P2Utils.getFeatureFromIU(iu.iterator().next(), monitor);
					if (!iu.isEmpty()) {
						try {
							P2Utils.uninstall(iu, true, true, monitor);
						} catch (ProvisionException e) {
							// A p2 failure is logged and reported as an error status.
							MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core", e);
							return Status.error(e.getMessage(), e);
						}
					}
				}
				return Status.OK_STATUS;
			}
		};
		// A user job shows its progress to the user instead of running silently.
		uninstallJob.setUser(true);
		uninstallJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// Each finished job creates a new daemon Timer, which will not keep the JVM alive.
				// After 1000 ms it posts the table refresh to the UI thread. The disposal check
				// covers a page closed during the wait.
				Timer t = new Timer(true);
				t.schedule(new TimerTask() {

					@Override
					public void run() {
						// Update UI
						PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
							if (!viewer.getTable().isDisposed()) {
								viewer.setInput(OpenSTLinuxSDKManager.getInstance().getLocations().toArray());
							}
						});
					}
				}, 1000);
			}
		});
		uninstallJob.schedule();
	}

	@Override
	public void dispose() {
		// The null check covers dispose running when createContents never made the font.
		if (italicFont != null && !italicFont.isDisposed()) {
			italicFont.dispose();
		}
		super.dispose();
	}

	@Override
	public boolean isValid() {
		// The old message is cleared first so a fixed path stops showing the error. An empty path
		// means no user root and is valid. For example, a path naming a missing folder or a file
		// sets the message and disables OK.
		setErrorMessage(null);
		String sdkRootPath = sdkRootText.getText();
		if (!sdkRootPath.isEmpty()) {
			File sdkRootFile = new File(sdkRootPath);
			if (!sdkRootFile.isDirectory()) {
				setErrorMessage(String.format("The path %s does not point to a valid directory...", sdkRootFile));
			}
		}
		// The page is valid only if this check left no error and the base class also reports
		// valid.
		return getErrorMessage() == null && super.isValid();
	}

	@Override
	public boolean performOk() {
		// The path is stored before the lookup jobs are searched for. Only jobs in
		// "lookup_job_family" found at this moment get a listener; if none are found, the table is
		// not refreshed.
		OpenSTLinuxCoreActivator.getDefault().getPreferenceStore().setValue("user_defined_sdk_root_path", sdkRootText.getText());
		for (Job job : Job.getJobManager().find("lookup_job_family")) {
			job.addJobChangeListener(new IJobChangeListener() {

				@Override
				public void sleeping(IJobChangeEvent event) {
				}

				@Override
				public void scheduled(IJobChangeEvent event) {
				}

				@Override
				public void running(IJobChangeEvent event) {
				}

				@Override
				public void done(IJobChangeEvent event) {
					// done can run on a job thread, so the refresh is posted to the UI thread and
					// skipped if the table is disposed.
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (!viewer.getTable().isDisposed()) {
								viewer.setInput(OpenSTLinuxSDKManager.getInstance().getLocations().toArray());
							}
						}
					});
				}

				@Override
				public void awake(IJobChangeEvent event) {
				}

				@Override
				public void aboutToRun(IJobChangeEvent event) {
				}
			});
		}

		return super.performOk();
	}

}
