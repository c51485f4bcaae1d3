/*
 * Collects device and app facts into a Gson-serializable object whose @Expose fields map to
 * snake_case JSON keys such as device_model and version_os. The Context constructor fills all
 * seven fields at once, while the no-argument constructor leaves them null for Gson or the setters
 * to fill. The getters and setters only read and write those fields.
 */
package jump.conversion.models.api.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

import jump.conversion.utilities.Utilities;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

  @SerializedName("device_model")
  @Expose
  private String model;
  @SerializedName("language")
  @Expose
  private String language;
  @SerializedName("specs")
  @Expose
  private jump.models.api.device.Specs specs;

  @SerializedName("platform")
  @Expose
  private Integer platform;
  @SerializedName("version_framework")
  @Expose
  private String versionFramework;
  @SerializedName("version_os")
  @Expose
  private String versionOs;
  @SerializedName("version_app")
  @Expose
  private String versionApp;

  public DeviceInfo() {
  }

  public DeviceInfo(Context context) {
    platform = 0;
    specs = new jump.models.api.device.Specs(context);
    model = Utilities.getDeviceName();
    // The framework version is a fixed string and does not come from the package or the build.
    versionFramework = "2.6.5";
    PackageManager pm = context.getPackageManager();
    PackageInfo packageInfo = null;
    try {
      // Flag 0 asks for basic package info only; the app's own package name is looked up.
      packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
      // A missing versionName becomes an empty string, so version_app is never serialized as null.
      versionApp = packageInfo.versionName != null ? packageInfo.versionName : "";
    } catch (PackageManager.NameNotFoundException e) {
      versionApp = "";
    }
    // SDK_INT is sent as a decimal string, for example API level 30 gives "30".
    versionOs = Integer.toString(Build.VERSION.SDK_INT);
    // The locale string is lowercased, so en_US becomes "en_us".
    language = Locale.getDefault().toString().toLowerCase();
  }

  public String getLanguage() {
    return language;
  }

  public String getModel() {
    return model;
  }

  public Integer getPlatform() {
    return platform;
  }

  public String getVersionApp() {
    return versionApp;
  }

  public String getVersionFramework() {
    return versionFramework;
  }

  public String getVersionOs() {
    return versionOs;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public void setVersionApp(String versionApp) {
    this.versionApp = versionApp;
  }

  public void setVersionFramework(String versionFramework) {
    this.versionFramework = versionFramework;
  }

  public void setVersionOs(String versionOs) {
    this.versionOs = versionOs;
  }
}
