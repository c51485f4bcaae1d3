/*
 * Writes tagged lines to the Android log, gated by a static flag that starts false until
 * setActivated(true). Only PUBLIC entries are written, at debug level under
 * JumpConversionPrivate.TAG, as the section tag, the HH:mm:ss time, a colon and the message.
 * getExecutionInfo separately looks up the calling code's file, method and line from the current
 * stack.
 */
package jump.utilities;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import jump.conversion.core.JumpConversionPrivate;

public class Logger {

    public enum Section {
        GENERAL (""),
        LIVECONSOLE ("[CONVERSION][LIVECONSOLE]"),
        CONVERSION ("[CONVERSION][CONVERSION]"),
        API ("[API]"),
        METADATA ("[CONVERSION][METADATASYNC]"),
        VARIABLE ("[CONVERSION][VARIABLE]"),
        GOAL ("[CONVERSION][GOAL]"),
        INSIGHTS ("[INSIGHTS]"),
        Undefined("[NOTDEFINED]");

        private String tag;

        private Section(String tag) {
            this.tag = tag;
        }

        @Override
        public String toString() {
            // log concatenates this value, so each line starts with the section's bracketed tag.
            return tag;
        }
    }

    public enum LogType {
        PUBLIC,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    private static SimpleDateFormat dateFormat = new SimpleDateFormat ("HH:mm:ss");
    private static boolean activated;

    public static String getExecutionInfo()
    {
        String info = "";
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();

            for (StackTraceElement st : elements) {
                Log.d("[JumpKit]", "[CONVERSION] " + st.getClassName());
                // Returns the first frame whose class name contains "jump" and whose file is not
                // Logger.java, as [file][method][line]; every frame examined is also written to
                // the debug log, whether or not logging is activated.
                if (st.getClassName().contains("jump") && !st.getFileName().equalsIgnoreCase("Logger.java")) {
                    info = "[" + st.getFileName() + "][" + st.getMethodName() + "][" + st.getLineNumber() + "]";
                    break;
                }
            }
        }
        catch (Exception exception)
        {
            // Any exception ends the search, and the value found so far is returned.
            Log.d("[JumpKit]", "[CONVERSION] error " + exception);
        }

        return info;
    }

    public static void log(Section section, String message, LogType logType) {
        if(activated)
        {
            switch(logType) {
                // DEBUG, INFO, WARN and ERROR have no case here, so they are dropped even when
                // activated.
                case PUBLIC :
                    Log.d(JumpConversionPrivate.TAG, section.toString() + dateFormat.format(new Date()) + ": " + message);
                    break;
            }
        }
    }

    public static void setActivated(boolean activated) {
        Logger.activated = activated;
    }
}
