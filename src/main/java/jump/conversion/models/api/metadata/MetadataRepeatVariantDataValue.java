package jump.conversion.models.api.metadata;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds a single Variant value update.
 */
public class MetadataRepeatVariantDataValue {

  @SerializedName("variable_id")
  @Expose
  private String variableId;
  /**
   * The JSON key is "devices_at" (plural), unlike "device_at" elsewhere.
   */
  @SerializedName("devices_at")
  @Expose
  private List<String> deviceAt = new ArrayList<>();

  /**
   * Adds to deviceAt.
   *
   * @param deviceAt timestamp of update
   */
  public void addDeviceAt(String deviceAt) {
    // Appends the timestamp; duplicates are kept, and a null list from setDeviceAt makes this
    // throw.
    this.deviceAt.add(deviceAt);
  }

  /**
   * @return The deviceAt
   */
  public List<String> getDeviceAt() {
    return deviceAt;
  }

  /**
   * @return The variableId
   */
  public String getVariableId() {
    return variableId;
  }

  /**
   * @param deviceAt The deviceAt
   */
  public void setDeviceAt(List<String> deviceAt) {
    this.deviceAt = deviceAt;
  }

  /**
   * @param variableId The variableId
   */
  public void setVariableId(String variableId) {
    this.variableId = variableId;
  }
}
