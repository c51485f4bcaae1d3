package jump.conversion.models.api.experiments;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response listing the running and the finished experiments.
 */
public class ExperimentResponse {

  /**
   * Both lists start empty, so a response missing either key still returns a non-null list unless
   * the JSON sets it to null.
   */
  @SerializedName("finished")
  @Expose
  private List<Experiment> finished = new ArrayList<Experiment>();
  @SerializedName("running")
  @Expose
  private List<Experiment> running = new ArrayList<Experiment>();

  /**
   * @return The finished
   */
  public List<Experiment> getFinished() {
    return finished;
  }

  /**
   * @return The running
   */
  public List<Experiment> getRunning() {
    return running;
  }

  /**
   * @param finished The finished
   */
  public void setFinished(List<Experiment> finished) {
    // The list is stored as given, with no copy made.
    this.finished = finished;
  }

  /**
   * @param running The running
   */
  public void setRunning(List<Experiment> running) {
    this.running = running;
  }
}
