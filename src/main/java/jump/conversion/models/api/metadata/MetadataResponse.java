package jump.conversion.models.api.metadata;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response from the API server for metadata, grouped by variants and goals.
 */
public class MetadataResponse {

  /**
   * Each of the four lists starts empty, so missing keys still give non-null lists.
   */
  @SerializedName("variants_uniques")
  @Expose
  private List<MetadataResponseData> variantsUniques = new ArrayList<MetadataResponseData>();
  @SerializedName("variants_repeats")
  @Expose
  private List<MetadataResponseData> variantsRepeats = new ArrayList<MetadataResponseData>();
  @SerializedName("goals_uniques")
  @Expose
  private List<MetadataResponseData> goalsUniques = new ArrayList<MetadataResponseData>();
  @SerializedName("goals_repeats")
  @Expose
  private List<MetadataResponseData> goalsRepeats = new ArrayList<MetadataResponseData>();

  /**
   * @return The goals_repeats
   */
  public List<MetadataResponseData> getGoalsRepeats() {
    return goalsRepeats;
  }

  /**
   * @return The goals_uniques
   */
  public List<MetadataResponseData> getGoalsUniques() {
    return goalsUniques;
  }

  /**
   * @return The variants_repeats
   */
  public List<MetadataResponseData> getVariantsRepeats() {
    return variantsRepeats;
  }

  /**
   * @return The variants_uniques
   */
  public List<MetadataResponseData> getVariantsUniques() {
    return variantsUniques;
  }

  /**
   * @param goalsRepeats The goals_repeats
   */
  public void setGoalsRepeats(List<MetadataResponseData> goalsRepeats) {
    // The setters store the list as given, and null is allowed.
    this.goalsRepeats = goalsRepeats;
  }

  /**
   * @param goalsUniques The goals_uniques
   */
  public void setGoalsUniques(List<MetadataResponseData> goalsUniques) {
    this.goalsUniques = goalsUniques;
  }

  /**
   * @param variantsRepeats The variants_repeats
   */
  public void setVariantsRepeats(List<MetadataResponseData> variantsRepeats) {
    this.variantsRepeats = variantsRepeats;
  }

  /**
   * @param variantsUniques The variants_uniques
   */
  public void setVariantsUniques(List<MetadataResponseData> variantsUniques) {
    this.variantsUniques = variantsUniques;
  }

}
