/*
 * Collects device and app details for analytics; the Context constructor reads platform, the
 * registered device id, form factor, screen size, model, versions, locale and time zone offset.
 * Only non-transient fields appear in Gson output, so app, framework and OS versions, language and
 * the Specs object are available through getters only. The no-argument constructor fills just the
 * time zone offset and leaves the rest to setters.
 */
package jump.insights.models.contextinformation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jump.conversion.utilities.Utilities;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import jump.models.api.device.Specs;
import jump.utilities.Logger;

public class JKDeviceInfo {

    // Properties

    private String deviceFormFactor;
    private String devicePlatform;
    /**
     * transient: Gson neither writes nor reads it, and the same holds for the other transient
     * fields below.
     */
    private transient String language;

    @Expose
    @SerializedName("deviceModel")
    private String model;

    private String screenHeight;
    private String screenWidth;
    /**
     * Offset from UTC in milliseconds at construction time, daylight saving included; e.g.
     * 7,200,000 for a zone two hours ahead of UTC.
     */
    private long timeZoneOffset;
    private transient String versionApp;
    private transient String versionFramework;
    private transient String versionOs;

    /**
     * Written under the key deviceUdid; stays null, and so absent from default Gson output, unless
     * the device is registered.
     */
    @SerializedName("deviceUdid")
    private String deviceUDID;

    /**
     * Source of the form factor and screen size; transient, so it is never serialized.
     */
    private transient Specs specs;

    // Public Constructors

    public JKDeviceInfo() {
        // getOffset is given the current instant so that daylight saving in effect now is counted;
        // the value is not refreshed afterwards.
        timeZoneOffset = TimeZone.getDefault().getOffset(new Date().getTime());
    }

    public JKDeviceInfo(Context context) {
        this.devicePlatform = "Android";
        if ( Utilities.deviceIsRegistered(context) ) {
            this.deviceUDID = Utilities.getDeviceID(context);
        }
        this.specs = new Specs(context);
        this.deviceFormFactor = this.specs.getFormat();
        // Screen height and width are stored as strings built from the Specs values.
        this.screenHeight = this.specs.getHeight().toString();
        this.screenWidth = this.specs.getWidth().toString();
        this.model = Utilities.getDeviceName();
        // Fixed string written in code, not read from the package manager.
        this.versionFramework = "2.6.5";
        try {
            // versionName may be null, so it is replaced by an empty string; the catch does the
            // same, so versionApp is never null after this block.
            this.versionApp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if ( this.versionApp == null ) {
                this.versionApp = "";
            }
        } catch ( PackageManager.NameNotFoundException e) {
            this.versionApp = "";
            Logger.log(Logger.Section.Undefined, "App package name not found", Logger.LogType.ERROR);
        }
        // API level as a decimal string, e.g. level 30 becomes "30".
        this.versionOs = Integer.toString(Build.VERSION.SDK_INT);
        // The locale's toString form, lowercased, e.g. en_US becomes en_us.
        this.language = Locale.getDefault().toString().toLowerCase();
        this.timeZoneOffset = TimeZone.getDefault().getOffset(new Date().getTime());

    }

    // Public Methods

    public String getDeviceFormFactor() {
        return deviceFormFactor;
    }

    public String getDevicePlatform() {
        return devicePlatform;
    }

    public String getLanguage() {
        return language;
    }

    public String getModel() {
        return model;
    }

    public String getScreenHeight() {
        return screenHeight;
    }

    public String getScreenWidth() {
        return screenWidth;
    }

    public long getTimeZoneOffset() {
        return timeZoneOffset;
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

    public void setDeviceFormFactor(String deviceFormFactor) {
        this.deviceFormFactor = deviceFormFactor;
    }

    public void setDevicePlatform(String devicePlatform) {
        this.devicePlatform = devicePlatform;
    }

    public void setDeviceUDID(String deviceUDID) {
        this.deviceUDID = deviceUDID;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setScreenHeight(String screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(String screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setTimeZoneOffset(long timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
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
