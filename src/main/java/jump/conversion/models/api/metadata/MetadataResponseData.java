package jump.conversion.models.api.metadata;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One of the entries from the Metadata response from the API server. Contains information on an
 * entry's success or failure.
 */
public class MetadataResponseData {

  /**
   * device_at appears to identify the submitted entry this result answers.
   */
  @SerializedName("device_at")
  @Expose
  private String deviceAt;
  /**
   * Defaults to empty. An empty list here does not by itself prove success, because the JSON may
   * omit the key.
   */
  @SerializedName("errors")
  @Expose
  private List<String> errors = new ArrayList<String>();

  /**
   * @return The deviceAt
   */
  public String getDeviceAt() {
    return deviceAt;
  }

  /**
   * @return The errors
   */
  public List<String> getErrors() {
    return errors;
  }

  /**
   * @param deviceAt The deviceAt
   */
  public void setDeviceAt(String deviceAt) {
    this.deviceAt = deviceAt;
  }

  /**
   * @param errors The errors
   */
  public void setErrors(List<String> errors) {
    this.errors = errors;
  }
}
