/*
 * Holds source and target package names, an active screen number, an auto-sync hour string, a home
 * URL and several behaviour flags, with getters and a field-by-field equality check; sourcePackage
 * starts as Constants.PACKAGE_NAME.
 */
package es.garriren.netip.entities.config;

import es.garriren.netip.utils.Constants;

@SuppressWarnings({"UnusedDeclaration", "NullableProblems"})
public class ConfigWebApp {
	private long activeScreen = 0;
	private String targetPackage = "";
	private String sourcePackage = Constants.PACKAGE_NAME;
	private String hourAutoSync = "";
	private boolean modeNsignController = false;
	private boolean inputKeyEventCallWebApp = true;
	private boolean startFromTheBeginning = true;
	private boolean closeTargetWhenReturn = true;
	private String urlHome = null;
	
	public long getActiveScreen() {
		return activeScreen;
	}
	
	public String getTargetPackage() {
		return targetPackage;
	}
	
	public String getSourcePackage() {
		return sourcePackage;
	}
	
	public String getHourAutoSync() {
		return hourAutoSync;
	}
	
	public boolean isModeNsignController() {
		return modeNsignController;
	}
	
	public boolean canInputKeyEventCallWebApp() {
		return inputKeyEventCallWebApp;
	}
	
	public boolean mustStartFromTheBeginning() {
		return startFromTheBeginning;
	}
	
	public boolean mustCloseTargetWhenReturn() {
		return closeTargetWhenReturn;
	}
	
	// This overloads Object.equals rather than overriding it, so it runs only when the argument's
	// static type is ConfigWebApp; collections and Objects.equals still compare by identity. The
	// package names and urlHome are compared null-safely, but hourAutoSync.equals is called
	// directly, so both hourAutoSync and o must be non-null. urlHome has no getter but still takes
	// part in the comparison.
	public boolean equals(final ConfigWebApp o) {
		return activeScreen == o.activeScreen &&
			(targetPackage == null && o.targetPackage == null || targetPackage != null && targetPackage.equals(o.targetPackage)) &&
			(sourcePackage == null && o.sourcePackage == null || sourcePackage != null && sourcePackage.equals(o.sourcePackage)) &&
			hourAutoSync.equals(o.getHourAutoSync()) &&
			modeNsignController == o.modeNsignController &&
			inputKeyEventCallWebApp == o.inputKeyEventCallWebApp &&
			startFromTheBeginning == o.startFromTheBeginning &&
			closeTargetWhenReturn == o.closeTargetWhenReturn &&
			(urlHome == null && o.urlHome == null || urlHome != null && urlHome.equals(o.urlHome));
	}
}
