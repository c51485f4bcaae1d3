package jump.conversion.models.api.metadata;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MetadataRepeatVariantData {

  @SerializedName("variant_id")
  @Expose
  private String variantId;
  @SerializedName("values")
  @Expose
  private List<MetadataRepeatVariantDataValue> values;

  /**
   * Constructor.
   *
   * @param variantId The variantId
   */
  public MetadataRepeatVariantData(String variantId) {
    this.variantId = variantId;
    // Starts empty. Instances built from JSON instead hold what "values" gives.
    values = new ArrayList<>();
  }

  /**
   * Adds deviceAt value, to the last value in this list.
   *
   * @param deviceAt The deviceAt
   */
  public void addDeviceAt(String deviceAt) {
    values.get(values.size() - 1).addDeviceAt(deviceAt);
  }

  /**
   * @param value To add
   */
  public void addValue(MetadataRepeatVariantDataValue value) {
    // Order matters, because addDeviceAt always targets the last element.
    values.add(value);
  }

  /**
   * @return The values
   */
  public List<MetadataRepeatVariantDataValue> getValues() {
    return values;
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
  public void setValues(List<MetadataRepeatVariantDataValue> values) {
    this.values = values;
  }

  /**
   * @param variantId The variantId
   */
  public void setVariantId(String variantId) {
    this.variantId = variantId;
  }
}
