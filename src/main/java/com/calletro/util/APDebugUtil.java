/*
 * Debug-only helpers that do two jobs: install, at application load, a crash handler that offers
 * the stack trace by email, and turn analytics calls into text that is logged or also shown as a
 * toast. Nearly every path is gated by getIsInDebugMode, which reads the DEBUG field of the app's
 * BuildConfig by reflection and falls back to false. getAnalyticsEventDataString and
 * getAnalyticsEventData find an event's providers the same way, by scanning each agent's declared
 * methods for one named funcName. Shared state lives only in preferences: the member flag decides
 * toasts, and the mailing flag plus debug mode decide the crash handler.
 */
package com.calletro.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.calletro.analytics.AnalyticsAgentUtil;
import com.calletro.analytics.BaseAnalyticsAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class APDebugUtil
{
	private static final String TAG = "APDebugUtil";
	private static final String ANALYTICS_TAG = "Analytics";
	/**
	 * Preference key read by setDefaultUncaughtExceptionHandler; an absent value counts as true,
	 * so mailing is on by default in debug builds.
	 */
	public static final String ENABLE_MAILING_EXCEPTIONS = "enable_mailing_exceptions";
	/**
	 * Preference key for the member flag that printMessage checks before showing a toast.
	 */
	private static final String CALLETRO_MEMBER = "calletro_member";
	private static final String IGNORE_MANIFEST_CHECKER = "ignore_manifest_checker";
	/**
	 * Read through AppData at load rather than from preferences; when true the crash handler is
	 * never installed.
	 */
	private static final String IGNORE_EXCEPTION_HANDLER = "ignore_exception_handler";

    /**
     * Preference key read by shouldLoadReactNativeLocalBundle, where an absent value counts as
     * false.
     */
    public static final String ENABLE_REACT_NATIVE_LOAD_LOCAL_BUNDLE = "enable_rn_local_bundle";

	/**
	 * Startup entry point: installs the crash handler unless the ignore_exception_handler property
	 * is set, with debug and preference checks applied inside setDefaultUncaughtExceptionHandler.
	 */
	public static void OnApplicationLoaded(Context context)
	{

		boolean ignoreManifestChecker = AppData.getBooleanProperty(IGNORE_MANIFEST_CHECKER);

		boolean ignoreExceptionHandler = AppData.getBooleanProperty(IGNORE_EXCEPTION_HANDLER);
		if (!ignoreExceptionHandler)
		{
			setDefaultUncaughtExceptionHandler();
		}
	}

	/**
	 * Outside debug builds the formatter returns null, so the emptiness check means nothing is
	 * logged or shown.
	 */
	public static void displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes dataType, List<BaseAnalyticsAgent> analyticsAgentInstances, String dataValue, String funcName, Map<String, String> eventProps)
	{
		String resultString = getAnalyticsEventDataString(dataType, analyticsAgentInstances, dataValue, funcName, eventProps);
		if (StringUtil.isNotEmpty(resultString))
		{
			printMessage(resultString);
		}
	}

	/**
	 * Same as the five-argument form with no properties, so the text still carries an empty
	 * EventProperties heading.
	 */
	public static void displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes dataType, List<BaseAnalyticsAgent> analyticsAgentInstances, String dataValue, String funcName)
	{
		String resultString = getAnalyticsEventDataString(dataType, analyticsAgentInstances, dataValue, funcName, null);
		if (StringUtil.isNotEmpty(resultString))
		{
			printMessage(resultString);
		}
	}

	/**
	 * Structured form of getAnalyticsEventDataString: returns null outside debug builds, else a
	 * map with an EventProperties copy only when eventProps is given and a Providers set only when
	 * the agent list is non-null.
	 */
	public static Map<String, Object> getAnalyticsEventData(List<BaseAnalyticsAgent> analyticsAgentInstances, String funcName, Map<String, String> eventProps)
	{
		Map<String, Object> eventData = null;
		if (!isAnalyticsLoggingEnabled())
		{
			return eventData;
		}
		eventData = new HashMap<String, Object>();
		if (eventProps != null)
		{
			// Copies into a new map so that null values become the string "null" without altering
			// the caller's map; e.g. {screen=null} yields {screen="null"}.
			HashMap<String, String> eventPropsClone = new HashMap<>();
			Set<Map.Entry<String, String>> eventPropSet = eventProps.entrySet();
			Iterator<Map.Entry<String, String>> it = eventPropSet.iterator();
			while (it.hasNext())
			{
				Map.Entry<String, String> entry = it.next();
				String value = entry.getValue();
				String key = entry.getKey();
				if (value == null)
				{
					value = "null";
				}
				eventPropsClone.put(key, value);
			}
			eventData.put("EventProperties", eventPropsClone);
		}

		if (analyticsAgentInstances == null)
		{
			Log.d(ANALYTICS_TAG, "No analytics providers enabled");
		}
		else
		{
			// get analytics provider list for call event
			Set<String> providers = new HashSet<>();
			Iterator it = analyticsAgentInstances.iterator();
			while (it.hasNext())
			{
				Object providerObj = it.next();
				try
				{
					// getDeclaredMethods returns only methods declared by the agent's own class,
					// not inherited ones, so an agent counts only if its class itself declares
					// funcName; overloads add its simple name once because providers is a set.
					Method[] methods = providerObj.getClass().getDeclaredMethods();
					for (Method m : methods)
					{
						if (m.getName().equals(funcName))
						{
							// found analytics agent instance that support func
							providers.add(providerObj.getClass().getSimpleName());
						}
					}
				}
				catch (Exception e)
				{
					Log.d(ANALYTICS_TAG, "fail to find providers\n");
				}
			}
			// Stored even when empty, so a non-null agent list always yields a Providers key.
			eventData.put("Providers", providers);
			if (providers.size() > 0)
			{
				Log.d(ANALYTICS_TAG, "for func=" + funcName + "support providers=" + providers);
			}
			else
			{
				Log.d(ANALYTICS_TAG, "no support providers for func=" + funcName);
			}
		}

		return eventData;
	}

	/**
	 * Returns null outside debug builds, which callers skip via StringUtil.isNotEmpty; dataType
	 * must be non-null because toString is called on it, while a null dataValue prints as "null".
	 */
	public static String getAnalyticsEventDataString(final AnalyticsAgentUtil.DataTypes dataType, final List<BaseAnalyticsAgent> analyticsAgentInstances, final String dataValue, final String funcName, final Map<String, String> eventProps)
	{
		if (!isAnalyticsLoggingEnabled())
		{
			return null;
		}
		// type
		String typeString = "Data type: " + dataType.toString() + "\n";

		// name
		String valueString = "Data value: " + dataValue + "\n";

		// event props
		StringBuilder eventPropsString = new StringBuilder("EventProperties" + "\n");
		// Entries follow the map's iteration order; e.g. {a=1, b=null} gives the lines "a: 1" and
		// "b: null".
		if (eventProps != null)
		{
			Set<Map.Entry<String, String>> eventPropSet = eventProps.entrySet();
			Iterator<Map.Entry<String, String>> it = eventPropSet.iterator();
			while (it.hasNext())
			{
				Map.Entry<String, String> entry = it.next();
				eventPropsString.append(entry.getKey());
				if (entry.getValue() != null)
				{
					eventPropsString.append(": ").append(entry.getValue());
				}
				else
				{
					eventPropsString.append(": null");
				}
				eventPropsString.append("\n");
			}
		}

		// providers
		StringBuilder providersString = new StringBuilder("Providers:\n");
		if (analyticsAgentInstances == null)
		{
			Log.d(ANALYTICS_TAG, "No analytics providers enabled");
		}
		else
		{
			// get analytics provider list for call event
			Set<String> providers = new HashSet<>();
			Iterator it = analyticsAgentInstances.iterator();
			while (it.hasNext())
			{
				Object providerObj = it.next();
				try
				{
					Method[] methods = providerObj.getClass().getDeclaredMethods();
					for (Method m : methods)
					{
						if (m.getName().equals(funcName))
						{
							// found analytics agent instance that support func
							providers.add(providerObj.getClass().getSimpleName());
						}
					}
				}
				catch (Exception e)
				{
					Log.d(ANALYTICS_TAG, "fail to find providers\n");
				}
			}
			// Each name is followed by ", ", so providers A and B give "Providers:\nA, B, " in the
			// set's unspecified order.
			for (String provider : providers)
			{
				providersString.append(provider).append(", ");
			}

			if (providersString.length() > 0)
			{
				Log.d(ANALYTICS_TAG, "for func=" + funcName + "support providers=" + providersString);
			}
			else
			{
				Log.d(ANALYTICS_TAG, "no support providers for func=" + funcName);
			}
		}

		// Sections join in fixed order: type, value, properties, providers; with a null agent list
		// the providers section is only its heading.
		return typeString + valueString + eventPropsString + providersString;
	}

	/**
	 * Loads BuildConfig under the package name from OSUtil and reads the static DEBUG field with a
	 * null receiver; any failure, such as a missing class or field, yields false.
	 */
	public static boolean getIsInDebugMode()
	{
		boolean isDebuggable = false;
		try
		{
			Class<?> clazz = Class.forName(OSUtil.getPackageName() + ".BuildConfig");
			Field field = clazz.getField("DEBUG");
			isDebuggable = field.getBoolean(null);
		}
		catch (Exception e)
		{
			isDebuggable = false;
		}
		return isDebuggable;

	}

	/**
	 * Like displayAnalyticsEventData, but only logs under the Analytics tag and never shows a
	 * toast.
	 */
	public static void logAnalyticsEventData(AnalyticsAgentUtil.DataTypes dataType, List<BaseAnalyticsAgent> analyticsAgentInstances, String dataValue, String funcName, Map<String, String> eventProps)
	{
		String resultString = getAnalyticsEventDataString(dataType, analyticsAgentInstances, dataValue, funcName, eventProps);
		if (StringUtil.isNotEmpty(resultString))
		{
			APLogger.debug(ANALYTICS_TAG, resultString);
		}
	}

	public static void logAnalyticsEventData(AnalyticsAgentUtil.DataTypes dataType, List<BaseAnalyticsAgent> analyticsAgentInstances, String dataValue, String funcName)
	{
		String resultString = getAnalyticsEventDataString(dataType, analyticsAgentInstances, dataValue, funcName, null);
		if (StringUtil.isNotEmpty(resultString))
		{
			APLogger.debug(ANALYTICS_TAG, resultString);
		}
	}

	public static void printMessage(String message)
	{
		APLogger.debug(TAG, message);
		// A toast is shown only once setCalletroMember has stored the preference, which it does
		// only in debug builds.
		if (isCalletroMember())
		{
			Toast.makeText(AppContext.get(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores the flag only in debug builds; otherwise any stored value is left unchanged.
	 */
	public static void setCalletroMember()
	{
		boolean isDebug = getIsInDebugMode();
		if (isDebug)
		{
			PreferenceUtil.getInstance().setBooleanPref(CALLETRO_MEMBER, true);
		}
	}

	/**
	 * Analytics logging follows debug mode alone, so each analytics helper here returns early in
	 * release builds.
	 */
	public static boolean isAnalyticsLoggingEnabled()
	{
		return getIsInDebugMode();
	}

	public static boolean isCalletroMember()
	{
		return PreferenceUtil.getInstance().getBooleanPref(CALLETRO_MEMBER, false);
	}

	/**
	 * Not gated by debug mode: only the stored preference decides, defaulting to false.
	 */
	public static boolean shouldLoadReactNativeLocalBundle()
    {
        return PreferenceUtil.getInstance().getBooleanPref(APDebugUtil.ENABLE_REACT_NATIVE_LOAD_LOCAL_BUNDLE, false);
    }

	/**
	 * Runs only when debug mode holds and the mailing preference is not turned off; it wraps,
	 * rather than replaces, the handler present at install time.
	 */
	private static void setDefaultUncaughtExceptionHandler()
	{
		boolean enabledMailing = PreferenceUtil.getInstance().getBooleanPref(ENABLE_MAILING_EXCEPTIONS, true);
		if (!getIsInDebugMode() || !enabledMailing)
		{
			return;
		}

		//read previous default handler
		final Thread.UncaughtExceptionHandler oldHandler =
			Thread.getDefaultUncaughtExceptionHandler();

		// set the handler that captures the unhandled error, offers its stack trace by email and passes it on to the previous handler
		Thread.setDefaultUncaughtExceptionHandler((paramThread, paramThrowable) -> {
			APLogger.error(TAG, "Uncaught exception " + paramThrowable.getMessage(), paramThrowable);
			// drain the log cat output
			try
			{
				java.lang.Process process = Runtime.getRuntime().exec("logcat -d");
				BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

				//noinspection StatementWithEmptyBody
				while (bufferedReader.readLine() != null)
				{
				}

				// The stack trace is printed into a string so that it can become the mail body,
				// followed by device data from OSUtil.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				paramThrowable.printStackTrace(pw);

				int debugMailAddressId = OSUtil.getStringResourceIdentifier("debug_mail_address");
				// A non-positive id is treated as no configured address, so no mail is launched,
				// but the exception still reaches the previous handler.
				if(debugMailAddressId > 0)
				{
					Context context = AppContext.get();
					OSUtil.launchMail(context, new String[]{context.getResources().getString(debugMailAddressId)},
                            "crash log - " +
							OSUtil.getPackageName(), sw.toString() + "\n" + OSUtil.getDeviceData(context), false);
				}
			}
			catch (IOException e)
			{
				// Only IOException from exec or reading is caught; the previous handler is still
				// called afterwards.
				APLogger.error(TAG, e.getMessage(), e);
			}

			// Chaining to the handler saved before installation keeps whatever crash handling was
			// set up before.
			oldHandler.uncaughtException(paramThread, paramThrowable);
		});
	}

}
