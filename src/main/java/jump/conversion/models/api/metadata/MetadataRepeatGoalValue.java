package jump.conversion.models.api.metadata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MetadataRepeatGoalValue {

  /**
   * result is a boxed Double, so it can be null.
   */
  @SerializedName("result")
  @Expose
  private Double result;
  @SerializedName("device_at")
  @Expose
  private String deviceAt;

  /**
   * Constructor.
   *
   * @param result double
   * @param deviceAt timestamp
   */
  public MetadataRepeatGoalValue(Double result, String deviceAt) {
    this.result = result;
    this.deviceAt = deviceAt;
  }

  /**
   * @return The deviceAt
   */
  public String getDeviceAt() {
    return deviceAt;
  }

  /**
   * @return The result
   */
  public Double getResult() {
    return result;
  }

  /**
   * @param deviceAt The deviceAt
   */
  public void setDeviceAt(String deviceAt) {
    this.deviceAt = deviceAt;
  }

  /**
   * @param result The result
   */
  public void setResult(Double result) {
    this.result = result;
  }

}
