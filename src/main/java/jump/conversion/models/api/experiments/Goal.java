/*
 * Gson model of a goal from the experiments response. Gson fills the fields, and they are only
 * read.
 */
package jump.conversion.models.api.experiments;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A goal of an experiment; its type is one of CoreGoal.GoalType's values.
 */
public class Goal {
  @SerializedName("id")
  @Expose
  private String id;
  @SerializedName("name")
  @Expose
  private String name;
  @SerializedName("goal_type")
  @Expose
  private Integer goalType;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Boxed, so it is null when the response has no goal_type.
   */
  public Integer getGoalType() {
    return goalType;
  }
}
