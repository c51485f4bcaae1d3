package jump.conversion.models.api.experiments;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A single experiment from the experiments response.
 */
public class Experiment {

  /**
   * Key name "experiment_id". It is separate from the "id" JSON field and is not used to map any
   * field here.
   */
  public static final String ID = "experiment_id";
  @SerializedName("id")
  @Expose
  private String id;
  @SerializedName("name")
  @Expose
  private String name;
  @SerializedName("type")
  @Expose
  private String type;
  @SerializedName("created_at")
  @Expose
  private String createdAt;
  @SerializedName("updated_at")
  @Expose
  private String updatedAt;
  /**
   * This is a boxed Boolean, so it can be null when the field is absent. Unboxing it would throw.
   */
  @SerializedName("finished")
  @Expose
  private Boolean finished;
  /**
   * Starts as an empty list so a missing "goals" field reads as empty rather than null. Gson may
   * still set it to null if the JSON holds an explicit null.
   */
  @SerializedName("goals")
  @Expose
  private List<Goal> goals = new ArrayList<Goal>();
  /**
   * Same default as goals: a missing "variables" field leaves an empty list.
   */
  @SerializedName("variables")
  @Expose
  private List<Variable> variables = new ArrayList<Variable>();
  /**
   * Stays null when the response carries no "variant".
   */
  @SerializedName("variant")
  @Expose
  private Variant variant;

  /**
   * @return The createdAt
   */
  public String getCreatedAt() {
    return createdAt;
  }

  /**
   * @return The type
   */
  public String getExperimentType() {
    return type;
  }

  /**
   * @return The finished
   */
  public Boolean getFinished() {
    return finished;
  }

  /**
   * @return The goals
   */
  public List<Goal> getGoals() {
    return goals;
  }

  /**
   * @return The id
   */
  public String getId() {
    return id;
  }

  /**
   * @return The name
   */
  public String getName() {
    return name;
  }

  /**
   * @return The updatedAt
   */
  public String getUpdatedAt() {
    return updatedAt;
  }

  /**
   * @return The variables
   */
  public List<Variable> getVariables() {
    return variables;
  }

  /**
   * @return The variant
   */
  public Variant getVariant() {
    return variant;
  }

  /**
   * @param createdAt The createdAt
   */
  public void setCreatedAt(String createdAt) {
    this.createdAt = createdAt;
  }

  /**
   * @param type The type
   */
  public void setExperimentType(String type) {
    this.type = type;
  }

  /**
   * @param finished The finished
   */
  public void setFinished(Boolean finished) {
    this.finished = finished;
  }

  /**
   * @param goals The goals
   */
  public void setGoals(List<Goal> goals) {
    // Stores the caller's list as given; passing null replaces the empty default.
    this.goals = goals;
  }

  /**
   * @param id The id
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * @param name The name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @param updatedAt The updatedAt
   */
  public void setUpdatedAt(String updatedAt) {
    this.updatedAt = updatedAt;
  }

  /**
   * @param variables The variables
   */
  public void setVariables(List<Variable> variables) {
    this.variables = variables;
  }

  /**
   * @param variant The variant
   */
  public void setVariant(Variant variant) {
    this.variant = variant;
  }
}
