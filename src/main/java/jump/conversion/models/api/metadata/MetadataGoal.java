package jump.conversion.models.api.metadata;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Models for the Goal data.
 */
public class MetadataGoal {

  /**
   * Both lists default to empty, so absent keys read as empty.
   */
  @SerializedName("uniques")
  @Expose
  private List<MetadataGoalData> uniques = new ArrayList<MetadataGoalData>();
  /**
   * Repeats use a separate type that holds many values per goal and variant pair.
   */
  @SerializedName("repeats")
  @Expose
  private List<MetadataRepeatGoalData> repeats = new ArrayList<MetadataRepeatGoalData>();

  /**
   * @return The repeats
   */
  public List<MetadataRepeatGoalData> getRepeats() {
    return repeats;
  }

  /**
   * @return The uniques
   */
  public List<MetadataGoalData> getUniques() {
    return uniques;
  }

  /**
   * @param repeats The repeats
   */
  public void setRepeats(List<MetadataRepeatGoalData> repeats) {
    // Stores the list as given, with no copy, and accepts null.
    this.repeats = repeats;
  }

  /**
   * @param uniques The uniques
   */
  public void setUniques(List<MetadataGoalData> uniques) {
    this.uniques = uniques;
  }
}
