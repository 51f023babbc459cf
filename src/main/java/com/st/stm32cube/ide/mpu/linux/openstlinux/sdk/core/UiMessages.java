/*
 * Fills the public static String fields with the preference page's display texts when the class is
 * first used, matching each key of the BUNDLE_NAME properties bundle to the field of the same
 * name.
 */
package com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core;

import org.eclipse.osgi.util.NLS;

public class UiMessages extends NLS {
	private static final String BUNDLE_NAME = "com.st.stm32cube.ide.mpu.linux.openstlinux.sdk.core.UiMessages";
	public static String SdkPrefPage_Description;
	public static String SdkPrefPage_RootGroupTxt;
	public static String SdkPrefPage_RootDescriptionTxt;
	public static String SdkPrefPage_RootSDKPathTxt;
	public static String SdkPrefPage_BrowseButtonTxt;

	static {
		NLS.initializeMessages(BUNDLE_NAME, UiMessages.class);
	}
}
