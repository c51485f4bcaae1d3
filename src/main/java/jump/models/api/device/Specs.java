/*
 * Works out a device's form factor and screen size once, in the constructor, from an Android
 * Context. A staticFormat other than UNSPECIFIED's value overrides detection for every instance.
 * Otherwise the feature checks in isSTB run before the size check in isTablet, so a television
 * with a large screen reports STB. Width and height are stored the same way in either orientation
 * and read back through getters.
 */
package jump.models.api.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class Specs {

    public enum Form {
        UNSPECIFIED (""),
        PHONE ("Phone"),
        TABLET ("Tablet"),
        STB ("STB");

        private final String value;

        Form(String value) {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    private String format;
    private Float scale;
    private Integer height;
    private Integer width;
    /**
     * Static and public, so setting it once changes the format of every Specs built afterwards;
     * any value other than UNSPECIFIED's is copied into format as is.
     */
    public static String staticFormat = Form.UNSPECIFIED.getValue();

    public Specs(Context context) {
        format = Form.UNSPECIFIED.getValue();

        if(staticFormat.equalsIgnoreCase(Form.UNSPECIFIED.getValue()))
        {

            if (isSTB(context))
                format = Form.STB.getValue();
            else if (isTablet(context))
                format = Form.TABLET.getValue();
            else
                format = Form.PHONE.getValue();
        }
        else {
            format = staticFormat;
        }

        // Width is the smaller screen dimension, height the larger one, whatever the orientation
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 2400 by 1080 pixels in landscape gives width 1080 and height 2400; equal
        // sides give both the same value.
        width = (metrics.widthPixels >= metrics.heightPixels) ? metrics.heightPixels : metrics.widthPixels;
        height = (metrics.widthPixels >= metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;

        scale = context.getResources().getDisplayMetrics().density;
    }

    private boolean isSTB(Context context)
    {
        boolean isSTB;
        PackageManager pm = context.getPackageManager();
        boolean hasOnTV = pm.hasSystemFeature("android.hardware.type.television");
        boolean hasOnBox = pm.hasSystemFeature("android.software.leanback");
        // Either the television feature or the leanback feature is enough to count as STB.
        if (hasOnTV || hasOnBox)
            isSTB = true;
        else
            isSTB = false;

        return isSTB;
    }


    private boolean isTablet(Context context) {
        //Getting the dimensions of the device
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        //Finding the smallest value among the width and height because we don\'t know in which orientation
        // the screen is in the moment
        int smallestWidth= Math.min(width, height);


        // applyDimension turns 600 dp into pixels using the display density, rounded down: at
        // density 2.0 the threshold is 1200 px.
        int smallestWidthDpi = (int) Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600, context.getResources().getDisplayMetrics()));
        // With those numbers, a 1080 by 2340 screen has a smallest side of 1080, below 1200, so it
        // is not a tablet.
        boolean isTablet = (smallestWidth>= smallestWidthDpi);

        return isTablet;
    }

    public String getFormat() {
        return format;
    }

    public Integer getHeight() { return height; }

    public Integer getWidth() { return width; }
}
