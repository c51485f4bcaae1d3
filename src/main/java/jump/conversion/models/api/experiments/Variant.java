/*
 * Gson model of the assigned variant. The id and name come from the response's keys of those names
 * and are only read.
 */
package jump.conversion.models.api.experiments;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The variant of an experiment assigned to this device.
 */
public class Variant {
  @SerializedName("id")
  @Expose
  private String id;
  @SerializedName("name")
  @Expose
  private String name;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
