package jump.conversion.models.api.metadata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Aggregating class to hold both Variant and Goal metadata.
 */
public class Metadata {

  /**
   * Both members stay null unless they are set or deserialized; callers must check before use.
   */
  @SerializedName("goals")
  @Expose
  private MetadataGoal goals;
  /**
   * The JSON key is "variants" (plural), but it holds one MetadataVariant aggregate.
   */
  @SerializedName("variants")
  @Expose
  private MetadataVariant variants;

  /**
   * @return The goals
   */
  public MetadataGoal getGoals() {
    return goals;
  }

  /**
   * @return The variants
   */
  public MetadataVariant getVariants() {
    return variants;
  }

  /**
   * @param goals The goals
   */
  public void setGoals(MetadataGoal goals) {
    this.goals = goals;
  }

  /**
   * @param variants The variants
   */
  public void setVariants(MetadataVariant variants) {
    this.variants = variants;
  }

}
