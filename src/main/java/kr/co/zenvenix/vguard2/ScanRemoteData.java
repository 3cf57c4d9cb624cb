/*
 * Mutable holder for an app name, a package name and an installer source, with plain getters and
 * setters and no validation.
 */
package kr.co.zenvenix.vguard2;

public class ScanRemoteData {
	private String appName;
	private String packageName;
	private VGuard.AppInstallerSource installerSource;
	
	// 생성자:기본
	public ScanRemoteData() {
		// Defaults keep the getters non-null: empty strings and the unknown-source installer
		// value.
		appName           = "";
		packageName       = "";
		installerSource   = VGuard.AppInstallerSource.INSTALLED_FROM_UNKNOWNSOURCE;
	}
	
	// 생성자:값설정
	public ScanRemoteData(String appName, String pkgName, VGuard.AppInstallerSource installSource) {
		// Stores the arguments as given, nulls included, with no checks.
		this.appName 	    = appName;
		this.packageName 	= pkgName;
		this.installerSource= installSource;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Getter, Setter
	///////////////////////////////////////////////////////////////////////////
	public String getAppName() {
		return appName;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}
	
	public void setPackageName(String pkgName) {
		this.packageName = pkgName;
	}

	public VGuard.AppInstallerSource getInstallerSource() {
	    return installerSource;
    }

    public void setInstallerSource(final VGuard.AppInstallerSource installSource) {
	    this.installerSource = installSource;
    }
}
