/*
 * Holds screen form-factor and size fields for JSON, plus a Form enum of category strings and a
 * phone-or-tablet test on the screen's shorter side. The static staticFormat starts as
 * Form.UNSPECIFIED's value.
 */
package jump.conversion.models.api.device;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Specs {

  public static String staticFormat;
  static {
    staticFormat = Form.UNSPECIFIED.getValue();
  }

  @SerializedName("form_factor")
  @Expose
  private String format;
  @SerializedName("screen_height")
  @Expose
  private Integer height;
  @SerializedName("screen_scale")
  @Expose
  private Float scale;
  @SerializedName("screen_width")
  @Expose
  private Integer width;

  /**
   * Uses the shorter side, so rotation doesn't change the result. The threshold is 600dp in
   * pixels: at density 2.0 that is 1200, so a 1080x1920 screen is not a tablet.
   */
  private boolean isTablet(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int pixels = Math.min(metrics.widthPixels, metrics.heightPixels);
    int tabletSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600,
        context.getResources().getDisplayMetrics());

    return (pixels >= tabletSize);
  }

  /**
   * Each constant carries the category string that getValue returns.
   */
  public enum Form {
    UNSPECIFIED(""), PHONE("Phone"), TABLET("Tablet");

    private final String value;

    Form(String category) {
      this.value = category;
    }

    public String getValue() {
      return value;
    }
  }
}
