/*
 * Retrofit puts a header value through toString, so the JUMP-Device header carries this JSON.
 */
package jump.conversion.models.api.device;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The device description sent with the experiments request; it travels as JSON in a header.
 */
public class DeviceBody {
  @SerializedName("device")
  @Expose
  private DeviceInfo device;

  public DeviceBody(Context context) {
    device = new DeviceInfo(context);
  }

  @Override
  public String toString() {
    // Serializes the wrapper, giving {"device": {...}}.
    return new Gson().toJson(this);
  }
}
