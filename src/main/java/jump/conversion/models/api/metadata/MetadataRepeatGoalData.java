package jump.conversion.models.api.metadata;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Repeated values of a goal for a variant.
 */
public class MetadataRepeatGoalData {

  @SerializedName("goal_id")
  @Expose
  private String goalId;
  @SerializedName("variant_id")
  @Expose
  private String variantId;
  /**
   * Without the constructor, a Gson-created instance keeps whatever the JSON gives, which may be
   * null.
   */
  @SerializedName("values")
  @Expose
  private List<MetadataRepeatGoalValue> values;

  /**
   * Constructor.
   *
   * @param variantId The variantId
   * @param goalId The goalId
   */
  public MetadataRepeatGoalData(String variantId, String goalId) {
    this.goalId = goalId;
    this.variantId = variantId;
    // Starts with an empty list so addValue works right after construction.
    values = new ArrayList<>();
  }

  /**
   * @param value To add
   */
  public void addValue(MetadataRepeatGoalValue value) {
    // Appends in call order; duplicates are kept.
    values.add(value);
  }

  /**
   * @return The values
   */
  public List<MetadataRepeatGoalValue> getDeviceAt() {
    return values;
  }

  /**
   * @return The goalId
   */
  public String getGoalId() {
    return goalId;
  }

  /**
   * @return The variantId
   */
  public String getVariantId() {
    return variantId;
  }

  /**
   * @param values The values
   */
  public void setDeviceAt(List<MetadataRepeatGoalValue> values) {
    this.values = values;
  }

  /**
   * @param goalId The goalId
   */
  public void setGoalId(String goalId) {
    this.goalId = goalId;
  }

  /**
   * @param variantId The variantId
   */
  public void setVariantId(String variantId) {
    this.variantId = variantId;
  }
}
