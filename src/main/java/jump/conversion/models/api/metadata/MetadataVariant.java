package jump.conversion.models.api.metadata;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Models for the Variant metadata.
 */
public class MetadataVariant {

  /**
   * Both default to empty.
   */
  @SerializedName("uniques")
  @Expose
  private List<MetadataVariantData> uniques = new ArrayList<MetadataVariantData>();
  /**
   * Repeats use MetadataRepeatVariantData, which groups values per variant.
   */
  @SerializedName("repeats")
  @Expose
  private List<MetadataRepeatVariantData> repeats = new ArrayList<MetadataRepeatVariantData>();

  /**
   * @return The repeats
   */
  public List<MetadataRepeatVariantData> getRepeats() {
    return repeats;
  }

  /**
   * @return The uniques
   */
  public List<MetadataVariantData> getUniques() {
    return uniques;
  }

  /**
   * @param repeats The repeats
   */
  public void setRepeats(List<MetadataRepeatVariantData> repeats) {
    this.repeats = repeats;
  }

  /**
   * @param uniques The uniques
   */
  public void setUniques(List<MetadataVariantData> uniques) {
    this.uniques = uniques;
  }
}
