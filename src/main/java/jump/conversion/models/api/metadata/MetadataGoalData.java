package jump.conversion.models.api.metadata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Raw Comparable: compareTo casts its argument and throws ClassCastException for any other type.
 */
public class MetadataGoalData implements Comparable {

  @SerializedName("device_at")
  @Expose
  private String deviceAt;
  @SerializedName("goal_id")
  @Expose
  private String goalId;
  /**
   * This is a boxed Double, so it can be null when absent.
   */
  @SerializedName("result")
  @Expose
  private Double result;
  @SerializedName("variant_id")
  @Expose
  private String variantId;

  /**
   * Compares variantId + goalId, ignoring case. Useful for sorting.
   */
  @Override
  public int compareTo(Object another) {
    // Concatenating the two ids with no separator means that, for example, "ab"+"c" and "a"+"bc"
    // compare as equal. A null id becomes the text "null".
    String src = getVariantId() + getGoalId();
    MetadataGoalData goal = (MetadataGoalData) another;
    String dst = goal.getVariantId() + goal.getGoalId();

    // The comparison ignores case, so ids that differ only in case sort as equal.
    return src.compareToIgnoreCase(dst);
  }

  /**
   * @return The deviceAt
   */
  public String getDeviceAt() {
    return deviceAt;
  }

  /**
   * @return The goalId
   */
  public String getGoalId() {
    return goalId;
  }

  /**
   * @return The result
   */
  public Double getResult() {
    return result;
  }

  /**
   * @return The variantId
   */
  public String getVariantId() {
    return variantId;
  }

  /**
   * @param deviceAt The deviceAt
   */
  public void setDeviceAt(String deviceAt) {
    this.deviceAt = deviceAt;
  }

  /**
   * @param goalId The goalId
   */
  public void setGoalId(String goalId) {
    this.goalId = goalId;
  }

  /**
   * @param result The result
   */
  public void setResult(Double result) {
    this.result = result;
  }

  /**
   * @param variantId The variantId
   */
  public void setVariantId(String variantId) {
    this.variantId = variantId;
  }
}
