package kr.co.zenvenix.vguard2;

/**
 * One scan result: package name (or the engine's name for a plain file), path, virus name, and
 * "1" when the path is an installed app's package file or "0" for any other file.
 */
public class ScanData {
	private String packageName;
	private String path;
	private String virusName;
	private String appFile;

	// 생성자:값설정
	public ScanData(String pkgName, String path, String virusName, String appFile) {
		this.packageName = pkgName;
		this.path        = path;
		this.virusName   = virusName;
		this.appFile     = appFile;
	}

	///////////////////////////////////////////////////////////////////////////
	// Getter
	///////////////////////////////////////////////////////////////////////////
	public String getPackageName() {
		return packageName;
	}

	public String getPath() {
		return path;
	}

	public String getVirusName() {
		return virusName;
	}

	public String getAppFile() {
		return appFile;
	}
}
