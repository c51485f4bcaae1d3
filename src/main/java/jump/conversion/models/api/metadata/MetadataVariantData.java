package jump.conversion.models.api.metadata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Models for the MetadataVariant data.
 */
public class MetadataVariantData implements Comparable {

  @SerializedName("device_at")
  @Expose
  private String deviceAt;
  @SerializedName("variable_id")
  @Expose
  private String variableId;
  @SerializedName("variant_id")
  @Expose
  private String variantId;

  /**
   * Compares variantId + variableId, ignoring case. Useful for sorting.
   */
  @Override
  public int compareTo(Object another) {
    // Joining the ids with no separator lets different pairs collide, for example "ab"+"c" and
    // "a"+"bc". A null id becomes "null".
    String src = getVariantId() + getVariableId();
    // The cast throws ClassCastException if the argument is not a MetadataVariantData.
    MetadataVariantData varData = ((MetadataVariantData) another);
    String dst = varData.getVariantId() + varData.getVariableId();

    // The comparison ignores case, so it can return 0 for entries whose ids differ only in case.
    return src.compareToIgnoreCase(dst);
  }

  /**
   * @return The deviceAt
   */
  public String getDeviceAt() {
    return deviceAt;
  }

  /**
   * @return The variableId
   */
  public String getVariableId() {
    return variableId;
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
   * @param variableId The variableId
   */
  public void setVariableId(String variableId) {
    this.variableId = variableId;
  }

  /**
   * @param variantId The variantId
   */
  public void setVariantId(String variantId) {
    this.variantId = variantId;
  }
}
