package com.calletro.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.calletro.identityservice.UUIDUtil;
import com.calletro.session.SessionStorage;
import com.calletro.util.asynctask.AsyncTaskListener;
import com.calletro.util.commonsio.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * OS-specific utility methods. 
 */
public class OSUtil {
	
	private static String cachedAdvertisingId = null;
	
	public enum ScreenSizes {
		SMALL, NORMAL, HIGH, XLARGE
	}
	
	private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>> mResourceIdentifiers = new ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>();

	public static void getAdvertisingId(final Context context, final AsyncTaskListener<String> resultListener) {
		// The listener is called synchronously on the caller's thread with the stored value; the
		// context is not used.
		resultListener.onTaskComplete(SessionStorage.INSTANCE.get("advertisingIdentifier"));
	}

	public static int convertDPToPixels(float dpi) {
		Resources r = AppContext.get().getResources();
    	float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, r.getDisplayMetrics());
    	// Truncates toward zero: 10dp at density 1.5 gives 15, and 3dp at 1.5 gives 4.5, which
    	// becomes 4.
    	return (int) px;
    }
	
	public static float convertSPToPixels(Context context, int sp){
    	Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }
	
	/**
	 * Creates an empty file for use in storing images captured by the camera app.
	 * @throws IOException 
	 */
	public static File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    // Falls back to the storage root when the public Pictures folder is not an existing
	    // directory.
	    File parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    if (!parentDir.isDirectory()) {
	    	parentDir = Environment.getExternalStorageDirectory();
	    }
	    // createTempFile inserts random characters between the prefix and ".jpg", so two calls
	    // within the same second still get distinct files. The file is created empty.
	    File image = File.createTempFile(imageFileName, ".jpg",parentDir);
	    return image;
	}
	
	public static Uri createRawUri(String resourceName) {
		Uri result = null;
		int resourceId = getRawResourceIdentifier(resourceName);
		// getIdentifier returns 0 when the name is not found, so an unknown name yields null
		// instead of a URI.
		if (resourceId > 0) {
			result = Uri.parse("android.resource://" + getPackageName() + "/" + resourceId);
		}
		
		return result;
	}
	
	/**
	 * Creates a new text file in the app's private storage folder
	 * Fills it with content and returns a reference to the new file
	 * @param context
	 * @param filename
	 * @param content
	 * @return A {@link File} 
	 */
	public static File createTextFile(Context context, String filename, String content) {
		File result = null;
		
		try {
			// Content is encoded with the platform default charset. Any exception is logged and
			// the method returns null.
			FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(content.getBytes());
			outputStream.close();
			
			// The file is located in getFilesDir() because that is where openFileOutput writes.
			result = new File(context.getFilesDir(), filename);
		} catch (Exception e) {
			Log.d("OSUtil", "Failed to create file: " + e.getMessage());
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Calculates the current display dimensions and returns as an object
	 * @return
	 */
	public static DisplayMetrics getDisplayMetrics(){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) AppContext.get().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics;
	}
	
	/**
	 * Decodes image and scales it to reduce memory consumption
	 */
	public static Bitmap decodeFile(String path) {
		// Decode only image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only decode allocates no pixels and returns null; it only fills outWidth and
		// outHeight for the loop below.
		o.inJustDecodeBounds = true;
		
		// decode
		BitmapFactory.decodeFile(path, o);
		
		// set what is the image width and height.
		int maxHeight = 1024;
		int maxWidth  = 1024; 
		  int width_tmp = o.outWidth; 
		  int height_tmp = o.outHeight; 
		  int scale = 1; 
		  
		  // Halve both sides until each is strictly below 1024, doubling the sample size each
		  // time. A 3000x2000 image goes to 1500x1000 and then 750x500, so scale is 4. Because the
		  // test is strict, a 1024x1024 image still gets scale 2. If the bounds decode fails, the
		  // sizes are negative, so the loop exits at once with scale 1.
		  while (true) { 
		      if (width_tmp < maxWidth && height_tmp < maxHeight) { 
		          break; 
		      } 
		      width_tmp /= 2; 
		      height_tmp /= 2; 
		      scale *= 2; 
		  }
		
		// decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// The scale is always a power of two, so the decoder applies it exactly.
		o2.inSampleSize = scale;
		
		// decode
		Bitmap bitmap = BitmapFactory.decodeFile(path, o2);
		return bitmap;
	}
	
	/**
	 * Dims the application NavigationBar (low profile mode)
	 * 
	 */
	public static void dimNavigationBar(View view) {
		// Check what Android version user have
		if (getAPIVersion() >= 14 ) {
			try {
				// Looked up by reflection so the call resolves only at run time. A missing method
				// or an invocation failure is ignored and leaves the view unchanged.
				Method systemUI = View.class.getMethod("setSystemUiVisibility", int.class);
				
				systemUI.invoke(view, View.SYSTEM_UI_FLAG_LOW_PROFILE);
			} catch (Exception e) {
				//Ignore this catch, it's just to work correct with new API on old API, so it will be broken here
			}
		}
	}
	
	/**
	 * Loads the image behind a content uri as a Bitmap. Used in situations when user want to attach image to e-mail/upload image for profile
	 * 
	 * @return the loaded Bitmap, or null if it could not be read.
	 */
	public static Bitmap extractImaghPathFromUri(Context context, Uri uri) {
		Bitmap bitmap = null;
		
		try {
			// Both FileNotFoundException and IOException are logged and leave the result null.
			bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		return bitmap;
	}
	
	/**
	 * Retrieves the Application link on Google Play.
	 * @return Application link on Google Play.
	 */
	public static String getAndroidMarketLink() {
		return "https://play.google.com/store/apps/details?id=" + getPackageName();
	}
	
	/**
	 * Gets the application version name.
	 * @param context Application Context.
	 * @return Application version name.
	 */
	public static String getAppVersion(Context context) {
		// Returns "" when the package info cannot be read.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// ignore
		}
		return version;
	}
	
	/**
	 * Gets the application version code.
	 * @param context Application Context.
	 * @return Application version code.
	 */
	public static int getAppVersionCode(Context context) {
		// Returns 0 when the package info cannot be read.
		int version = 0;
		try {
			version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// ignore
		}
		return version;
	}
	
	/**
	 * Returns application name.
	 * 
	 * @return application name
	 */
	public static String getApplicationName() {
		return AppContext.get().getString(getStringResourceIdentifier("app_name"));
	}
	
	/**
	 * Returns the bundle ID for this application.
	 * @return bundle ID for this application.
	 */
	public static String getBundleId() {
		String bundleId = AppData.getProperty("alternativeBundleId");
		// An absent or empty alternative id falls back to the package name.
		return StringUtil.isEmpty(bundleId) ? getPackageName() : bundleId;
	}

	public static String getDeviceData(final Context context) {
		StringBuffer buffer = new StringBuffer();
		// The UDID line is included only when the "dont_use_udid" extension is not "1".
		if (shouldUseUdid()) {
			buffer.append("UDID: ").append(getDeviceIdentifier(context)).append("\n");
		}
		buffer.append("UUID: ").append(UUIDUtil.getUUID(context)).append("\n");
		buffer.append("Package: ").append(getPackageName()).append("\n");
		buffer.append("Version name: ").append(getAppVersion(context)).append("\n");
		buffer.append("Version code: ").append(getAppVersionCode(context)).append("\n");
		buffer.append("Device model: ").append(getDeviceModel()).append("\n");
		buffer.append("OS API Version: ").append(getAPIVersion()).append("\n");
	
		// Raw pixel size of the default display, width first.
		buffer.append("Screen size: ").append(getScreenWidth(context)).append("x").append(getScreenHeight(context)).append("\n");
		buffer.append("Screen density: ").append(getScreenDensity(context)).append("\n");
		return buffer.toString();
	}

	/**
	 * Returns the device identifier.
	 * 
	 * @param context Application Context.
	 * @return device identifier.
	 */
	public static String getDeviceIdentifier(final Context context) {
		// Fallback order: Android ID, then telephony device id, then SIM serial number. If all of
		// them are empty, the result is null, never an empty string.
		String result = null;
    	
    	result = getAndroidId(context);
    	
    	// If it is invalid value, then use device id
    	if (!isAndroidIdValid(result)) {
	    	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		    result = telephonyManager.getDeviceId();
		    if(StringUtil.isEmpty(result)) {
		    	result = telephonyManager.getSimSerialNumber();
		    }
		    
		    if (StringUtil.isEmpty(result)) {
		    	result = null;
		    }
    	}

	    return result;
	}


	/**
	 * Returns the device name - Best-Effort
	 *
	 * @param context Application Context.
	 * @return device Name.
	 */
	public static String getDeviceName(Context context) {
		try {
			// Tries the bluetooth name, then the global device name on API 25 and later. Any
			// exception falls through to the manufacturer and model.
			String name = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
			if(name != null) {
				return name;
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
				name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
				if (name != null) {
					return name;
				}
			}
		} catch (Exception ignore) {
		}
	
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the brand: model "Pixel" with manufacturer "Google" gives "Google
		// Pixel". A model that already starts with the manufacturer is returned alone. The
		// comparison is case-sensitive.
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}
	
	/**
	 * Get normalized path to file system path.
	 * @param context Application Context.
	 * @param contentUri Uri to normalize.
	 * @return normalized Uri path.
	 */
	public static String getRealPathFromURI(final Context context, final Uri contentUri) {
		Cursor cursor = null;
		try { 
			String[] projection = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri,  projection, null, null, null); 
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst(); 
			return cursor.getString(columnIndex); 
		} finally {
			// The cursor is closed on every path, including when the column lookup throws.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Gets the resource identifier of the resource with given id and resource type
	 * @param id Resource id.
	 * @param resourceType Resource type ("drawable", "layout" etc).
	 * @return resource identifier.
	 */
	public static int getResourceIdentifier(final String id, final String resourceType) {
		// Two-level cache keyed by resource type, then by name. Results of 0 (name not found) are
		// cached as well, so a missing name is not looked up again.
		ConcurrentHashMap<String, Integer> identification = null;
		
		identification = mResourceIdentifiers.get(resourceType);
		
		int identifier = 0;
		if (identification == null) {
			final int newIdentifier = AppContext.get().getResources().getIdentifier(id, resourceType, getPackageName());
			// The first lookup for a type creates that type's map with this one entry already in
			// it.
			mResourceIdentifiers.put(resourceType, new ConcurrentHashMap<String, Integer>() {
				{
					put(id, newIdentifier);
				}
			});
			identifier = newIdentifier;
		} else {
			Integer identifierWrapper = identification.get(id);
			if (identifierWrapper == null) {
				identifier = AppContext.get().getResources().getIdentifier(id, resourceType, getPackageName());
				identification.put(id, identifier);
			} else {
				identifier = identifierWrapper;
			}
		}
		
		
		return identifier;
	}
	
	public static float getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
	
	public static int getScreenHeight(final Context context) {
		
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getHeight();
		
		return width;
	}

	public static ScreenSizes getScreenSize(Context context) {
		
		// HIGH is the default for any size class not matched below. LARGE also maps to HIGH, so
		// isLargeScreen means LARGE or unmatched.
		ScreenSizes result = ScreenSizes.HIGH;
		
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			result = ScreenSizes.HIGH;
		} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			result = ScreenSizes.NORMAL;
		} else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			result = ScreenSizes.SMALL;
		}
		else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			result = ScreenSizes.XLARGE;
		}
	
		return result;
	}
	
	public static int getScreenWidth(final Context context) {
		
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		
		return width;
	}
	
	public static int[] getStylableResourceIdentifierArray(String id) {
		return AppContext.get().getResources().getIntArray(getResourceIdentifier(id, "stylable"));
	}
	
	public static int[] getStyleableResourceIdentifierArray(String id) {
		int[] result = null;
		
		try {
			
			// Reads the generated R$styleable class of the running package by reflection and
			// returns the first field with this exact name. A missing class or field, or any other
			// Throwable, yields null.
			Class<?> styleable = Class.forName(AppContext.get().getPackageName()+".R$styleable");
			
			Field[] fields2 = styleable.getFields();
			for (Field field : fields2) {
				if (field.getName().equals(id)) {
					result = (int[]) field.get(null);
					break;
				}
			}
		} catch (Throwable e) {
			result = null;
		}
		
		return result;
	}
	
	public static float getUnscaledDimension(String dimensionResourceId) {

		float result = 0;
		
		Context context = AppContext.get();
		// Converts the pixel dimension back to dp: 48px at density 2.0 gives 24.
		result = context.getResources().getDimension(getDimenResourceIdentifier(dimensionResourceId)) / getScreenDensity(context);
	
		return result;
	}
	
	public static String getZappAppVersion() {
		if (AppData.getProperties().containsKey("zapp_app_version")) {
			return AppData.getProperty("zapp_app_version");
		}
		
		return OSUtil.getAppVersion(AppContext.get());
	}
	
	/**
	 * Check if there is an Internet connection available.
	 * @param context Application Context.
	 * @return true if connection is available.
	 */
	public static boolean hasNetworkConnection(final Context context) {
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service or no active network counts as no connection.
		NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		if (info != null) {
			// Only the CONNECTED state counts. CONNECTING and other states return false.
			return NetworkInfo.State.CONNECTED.equals(info.getState());
		}

		return false;
	}

	
	/**
	 * Indicates whether an application with a particular package name is installed on the current device.
	 * @param packageName Package name to check.
	 * @return true if package is installed.
	 */
	public static boolean isApplicationInstalled(String packageName) {
		PackageManager packageManager = AppContext.get().getPackageManager();
		boolean result = true;
		try {
			// NameNotFoundException is the only signal of absence. Any other exception propagates.
			packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
	
		return result;
	}
	
	/**
	 * Checks if external storage is available for read and write.
	 * @return True if writable.
	 */
	public static boolean isExternalStorageWriteable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts. A read-only mount reports false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	
	public static boolean isHighResolution()
	{
		// True for an XLARGE size class or a density of 2.0 or more, whichever holds.
		return isXLargeScreen(AppContext.get()) || isXHighDensity();
	}
	
	public static boolean isLargeScreen(Context context) {
		return ScreenSizes.HIGH.equals(getScreenSize(context));
	}
	
	public static boolean isNormalScreen(Context context) {
		// The density limit of 1.5 excludes hdpi and denser screens even when their size class is
		// NORMAL.
		return ScreenSizes.NORMAL.equals(getScreenSize(context)) && getScreenDensity(context) < 1.5;
	}
	
	public static boolean isSmallScreen(Context context) {
		return ScreenSizes.SMALL.equals(getScreenSize(context)) && getScreenDensity(context) < 1.5;
	}
	
	/**
	 * Returns a flag indicating if current device is a tablet or not.
	 * @param context Application Context.
	 * @return true if current device is a tablet.
	 */
	public static boolean isTablet(Context context) {
		// LARGE, XLARGE and any unmatched size class count as tablet, because getScreenSize maps
		// all of them to HIGH or XLARGE.
		return isXLargeScreen(context) || isLargeScreen(context);
	}

	public static boolean isTv() {
		UiModeManager uiModeManager = (UiModeManager) AppContext.get().getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public static boolean isXLargeScreen(Context context) {
		return ScreenSizes.XLARGE.equals(getScreenSize(context));
	}
	
	/**
	 * Sends email through Intent.
	 * @param context Application Context.
	 * @param subject Email subject.
	 * @param body Email body.
	 * @param isHtml Html flag
	 */
	public static void launchMail(final Context context, final String subject, final String body, boolean isHtml) {
		OSUtil.launchMail(context, null, subject, body, isHtml);
	}
	
	/**
	 * Launches phone dialer via Intent.
	 * @param context Application Context.
	 * @param phoneNumber Phone number.
	 */
	public static void launchPhoneDialer(final Context context, final String phoneNumber) {
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse(phoneNumber));
        context.startActivity(callIntent);
	}
	
	public static void launchSupportMail(final Context context, final String supportEmail, final String subject, final String description) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text");
		
		if (!StringUtil.isEmpty(supportEmail)) {
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
		}
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		// An empty description drops the blank-line separator, so the body starts directly with
		// the device data.
		String body = StringUtil.isEmpty(description) ? "" : description + "\n\n\n\n";
		sendIntent.putExtra(Intent.EXTRA_TEXT, body + getDeviceData(context));

		startEmailActivity(context, sendIntent);
	}
	
	public static void launchMail(final Context context, final String[] recipients, final String subject, final String body, boolean isHtml) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/html");
		
		if (recipients != null) {
			sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		}
		
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// With isHtml, the body is passed as a Spanned parsed from the HTML markup rather than as
		// a plain string.
		sendIntent.putExtra(Intent.EXTRA_TEXT,isHtml ? Html.fromHtml(body): body);
		
		startEmailActivity(context, sendIntent);
	}
	

	public static void launchTextMail(final Context context, final String subject, final String body) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);   
		sendIntent.setData(Uri.parse("mailto:?subject="+subject+"&body="+body));
        
		startEmailActivity(context, sendIntent);
	}
	
	/**
	 * Returns the normalized language code.
	 * @param languageCode language code to normalize
	 * @return normalized language code.
	 */
	public static String normalizeLanguageCode(String languageCode) {
		// translate deprecated language codes into new one
		if ("iw".equals(languageCode)) {
			// Only these three old codes are rewritten. Any other value, including null, is
			// returned as given.
			languageCode = "he";
		} else if ("in".equals(languageCode)) {
			languageCode = "id";
		} else if ("ji".equals(languageCode)) {
			languageCode = "yi";
		}
		
		return languageCode;
	}
	
	/**
	 * Reads the content of a raw text file.
	 * @param context Application Context.
	 * @param id The resource ID (must be an external resource).
	 * @return content of the raw text file.
	 */
	public static String readRawTextFile(final Context context, final int id) {
		String result = null;
		
		try {
			// Any failure while opening or reading yields null rather than an exception.
			InputStream inputStream = context.getResources().openRawResource(id);
			result = IOUtils.toString(inputStream);
		} catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Reads the content of a text file based on its relative path.
	 * @param classLoader Class loader used to locate the file.
	 * @param relativePath The relative path of the file in the APK file.
	 * @return content of the text file.
	 */
	public static String readRawTextFile(final ClassLoader classLoader, final String relativePath) {
		URL path = classLoader.getResource(relativePath);
		File file = new File(path.getFile());
		
		String result = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			// Any failure while opening or reading the file yields null.
			result = IOUtils.toString(fis);
		} catch (Exception e) {
			result = null;
		}
		
		return result;
	}
	/**
	 * Returns the reversed java locale.
	 * @return reversed java locale.
	 */
	public static String reverseJavaLocale() {
		String result = normalizeLanguageCode(AppData.getLocale().getLanguage());
		
		// Uppercases everything from the first separator onward, "-" taking precedence over "_".
		// For example, "pt_br" becomes "pt_BR". Without a separator the code is returned
		// unchanged.
		String separator = result.contains("-") ? "-" : (result.contains("_") ? "_" : null);
		
		if (separator != null) {
			String countrySubStr = result.substring(result.indexOf(separator));
			result = result.replace(countrySubStr, countrySubStr.toUpperCase());
		}
		
		return result;
	}
	
	public static void setActivityOrientation(Activity activity, boolean isLandscape) {
		// Landscape follows the sensor between both landscape directions; portrait is fixed to the
		// normal orientation.
		activity.setRequestedOrientation((isLandscape) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE 
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public static void setThumb(ImageView imageView, String path) {
		int targetWidth = imageView.getWidth();
		int targetHeight = imageView.getHeight();
	
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, bmOptions);
	    int photoW = bmOptions.outWidth;
	    int photoH = bmOptions.outHeight;
	
	    // Determine how much to scale down the image
	    int scaleFactor = Math.min(photoW/targetWidth, photoH/targetHeight);
	
	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    // A factor of 0 or 1 decodes at full size.
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;
	
	    Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);
	    imageView.setImageBitmap(bitmap);
	}

	/**
	 * @return true unless the "dont_use_udid" extension is set to "1"
	 */
	public static boolean shouldUseUdid() {
		return !"1".equals(AppData.getAPExtension("dont_use_udid"));
	}

	/**
	 * Starts activity allowing to email.
	 * @param context Application Context.
	 * @param sendIntent Activity describing Intent.
	 */
	private static void startEmailActivity(final Context context, Intent sendIntent) {
		try {
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
			// without it, startActivity throws.
			if (!(context instanceof Activity)) {
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			context.startActivity(sendIntent);
		} catch (Exception e) {
			// Failures such as no app handling the intent go to the general handler instead of
			// propagating to the caller.
			GeneralExceptionHandler.handleException(context, e);
		}
	}
	
	/**
	 * Check Android id validity.
	 */
	public static boolean isAndroidIdValid(final String androidId) {
		// An empty value and this one fixed value are both rejected, which sends
		// getDeviceIdentifier to the telephony fallbacks.
		return !StringUtil.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId);
	}
	
    public static boolean isFireTv(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature("amazon.hardware.fire_tv");
    }
	
	/**
	 * @return Screen density of the application context.
	 */
	public static float getScreenDensity() {
		return AppContext.get().getResources().getDisplayMetrics().density;
	}
	
	public static boolean isHighDensity() {
		// Exact comparison. 1.5 is exactly representable as a float, so only hdpi matches.
		return getDisplayMetrics().density == 1.5;
	}
	
	public static boolean isLargeScreen() {
		return ScreenSizes.HIGH.equals(getScreenSize(AppContext.get()));
	}
	
	public static boolean isLowDensity() {
		return getDisplayMetrics().density < 1;
	}
	
	public static boolean isMediumDensity() {
		// Exact comparison, so only mdpi matches.
		return getDisplayMetrics().density == 1;
	}
	
	public static boolean isNormalScreen() {
		return ScreenSizes.NORMAL.equals(getScreenSize(AppContext.get()));
	}
	
	public static boolean isTablet() {
		return isXLargeScreen() || isLargeScreen();
	}
	
	public static boolean isXLargeScreen() {
		return ScreenSizes.XLARGE.equals(getScreenSize(AppContext.get()));
	}
	
	public static boolean isXXHighDensity() {
		return getDisplayMetrics().density >= 3;
	}
	
	public static boolean isXHighDensity() {
		// Inclusive, so xxhdpi and denser devices also count here.
		return getDisplayMetrics().density >= 2;
	}
	
	public static int convertDPToPixels(int dpi) {
		return convertDPToPixels((float) dpi);
	}
	
	public static int convertPixelsToDP(int pixels) {
		// Divides by density and rounds up: 15 at 1.5 gives 10, and 5 at 1.5 gives 4.
		int result = (int) Math.ceil(pixels / getDisplayMetrics().density);
		
		return result;
	}
	
	 @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	 public static int getAPIVersion() {
    	return Build.VERSION.SDK_INT;
    }
    
    /**
     * Returns the the Activity display height (In pixels).
     * @param activity Activity.
     * @return Activity display height (In pixels).
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static int getActivityDisplayHeight(Activity activity) {
    	return activity.getWindow().getDecorView().getHeight();
    }

    /**
     * Returns the Activity display width (In pixels).
     * @param activity Activity.
     * @return Activity display width (In pixels).
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static int getActivityDisplayWidth(Activity activity) {
    	return activity.getWindow().getDecorView().getWidth();
    }
    
    /**
     * Returns the Activity orientation.
     * Possible values are: <br><br>
     * ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE <br>
     * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
     * @param activity Activity.
     * @return Either ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT.
     */
    public static int getActivityOrientation(Activity activity) {
    	// Equal width and height count as landscape, so a decor view not yet laid out (0x0) also
    	// reports landscape.
    	return getActivityDisplayWidth(activity) < getActivityDisplayHeight(activity)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}

    public static boolean isOrientationPortrait(Activity activity) {
    	return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getActivityOrientation(activity);
    }
    
    /**
     * Returns the Android id of this device.
     * @return Android id of this device.
     */
	public static String getAndroidId(Context context) {
    	String result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    	return result;
	}
	
	/**
	 * Returns the resource identifier of the animation resource with the given id.
	 * @param id Resource id.
	 * @return the resource identifier of the animation resource with the given id.
	 */
    public static int getAnimResourceIdentifier(String id) {
		return getResourceIdentifier(id, "anim");
	}
    
    public static int getAnimationResourceId(final String id) {
		return getResourceIdentifier(id, "anim");
	}
	
	/**
	 * Returns the resource identifier of the attr resource with the given id.
	 * @param id Resource id.
	 * @return the resource identifier of the attr resource with the given id.
	 */
	public static int getAttributeResourceIdentifier(String id) {
		return getResourceIdentifier(id, "attr");
	}

	/**
	 * Returns the resource identifier of the bool resource with the given id.
	 * @param id Resource id.
	 * @return the resource identifier of the bool resource with the given id.
	 */
	public static int getBooleanResourceIdentifier(String id) {
		return getResourceIdentifier(id, "bool");
	}
	
	/**
	 * Returns the resource identifier of the color resource with the given id.
	 * @param id Resource id.
	 * @return the resource identifier of the color resource with the given id.
	 */
	public static int getColorResourceIdentifier(String id) {
		return getResourceIdentifier(id, "color");
	}
	
	/**
	 * Returns the device model.
	 * @return device model
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	/**
	 * Returns the resource identifier of the dimension resource with the given id.
	 * @param id Resource id.
	 * @return the resource identifier of the dimension resource with the given id.
	 */
	public static int getDimenResourceIdentifier(String id) {
		return getResourceIdentifier(id, "dimen");
	}
	
	/**
	 * Returns the resource dimension using the given resource name.
	 * @param name resource name
	 * @return resource dimension
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("DeprecatedMethod")
	public static float getDimension(String name) {
		return AppContext.get().getResources().getDimension(OSUtil.getDimenResourceIdentifier(name));
	}
	
	/**
	 * Returns the resource identifier of the drawable resource with the given id.
	 * @param id Resource id.
	 * @return the resource identifier of the drawable resource with the given id.
	 */
	public static int getDrawableResourceIdentifier(String id) {
		return getResourceIdentifier(id, "drawable");
	}
	
	/**
	 * Returns the resource identifier of the integer resource with the given id.
	 * @param id Resource id.
	 * @return the resource identifier of the integer resource with the given id.
	 */
	public static int getIntegerResourceIdentifier(String id) {
		return getResourceIdentifier(id, "integer");
	}

	/**
     * Returns the layout inflater of this application.
     * @param context Application Context.
     * @return layout inflater of this application.
     */
	public static LayoutInflater getLayoutInflater(Context context) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	return inflater;
    }
	
	/**
	 * Returns the resource identifier of the layout resource with the given id.
	 * @param id Resource id.
	 * @return the resource identifier of the layout resource with the given id.
	 */
	public static int getLayoutResourceIdentifier(String id) {
		return getResourceIdentifier(id, "layout");
	}

	/**
	 * Returns the resource identifier of the mipmap resource with the given id.
	 * @param id Resource id.
	 * @return the resource identifier of the mipmap resource with the given id.
	 */
	public static int getMipmapResourceIdentifier(String id) {
		return getResourceIdentifier(id, "mipmap");
	}
	/**
	 * Returns the package name.
	 * @return package name.
	 */
	public static String getPackageName() {
		return AppContext.get().getPackageName();
	}
	
	/**
	 * Returns the platform name.
	 * @return platform name.
	 */
	public static String getPlatform() {
		return "android";
	}

	/**
	 * Returns the resource identifier of the raw resource with the given id.
	 * @param id Resource id.
	 * @return the resource identifier of the raw resource with the given id.
	 */
	public static int getRawResourceIdentifier(String id) {
		return getResourceIdentifier(id, "raw");
	}
    
    /**
	 * Returns the resource identifier of a resource with the given id.
	 * @param id Resource id.
	 * @return the resource identifier of a resource with the given id.
	 */
	public static int getResourceId(String id) {
		return getResourceIdentifier(id, "id");
	}
	
	public static int getScreenHeightDp(final Context context) {
		// Truncates: 1920px at density 2.625 is 731.4, which gives 731.
		return (int)(getScreenHeight(context) / getScreenDensity(context));
	}
	
	public static int getScreenOrientation(Activity activity)
    {
        return activity.getResources().getConfiguration().orientation;
    }
	
	public static int getScreenWidthDp(final Context context) {
		return (int)(getScreenWidth(context) / getScreenDensity(context));
	}
	
	/**
	 * Returns the resource identifier of the string resource with the given id.
	 * @param id Resource id.
	 * @return the resource identifier of the string resource with the given id.
	 */
	public static int getStringResourceIdentifier(String id) {
		return getResourceIdentifier(id, "string");
	}
	
	/**
	 * Returns the resource identifier of the stylable resource with the given id.
	 * @param id Resource id.
	 * @return the resource identifier of the stylable resource with the given id.
	 */
	public static int getStylableResourceIdentifier(String id) {
		return getResourceIdentifier(id, "styleable");
	}

    /**
     * Returns the resource identifier of the style resource with the given id.
     * @param id Resource id.
     * @return the resource identifier of the style resource with the given id.
     */
    public static int getStyleResourceIdentifier(String id) {
        return getResourceIdentifier(id, "style");
    }
	
	/**
	 * Returns the platform's version.
	 * @return the platform's version.
	 */
	public static String getVersion() {
		return Build.VERSION.RELEASE;
	}

}
