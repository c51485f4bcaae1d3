/*
 * Gson model of a variable read from the experiments response; it only exposes getters.
 */
package jump.conversion.models.api.experiments;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A variable of an experiment, with the value of the variant assigned to this device.
 */
public class Variable {
  @SerializedName("id")
  @Expose
  private String id;
  @SerializedName("name")
  @Expose
  private String name;
  @SerializedName("value")
  @Expose
  private Object value;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Object because the JSON value may be any type. Gson gives numbers as Double and objects as
   * maps.
   */
  public Object getValue() {
    return value;
  }
}
