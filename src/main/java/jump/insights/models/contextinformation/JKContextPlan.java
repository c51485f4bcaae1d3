/*
 * Holds a plan's id and name, set by the constructor and only read through getters; null is stored
 * as given.
 */
package jump.insights.models.contextinformation;

/**
 * Context for a subscription plan.
 */
public class JKContextPlan {

    // Properties

    private String id;
    private String name;

    // Public Constructors

    public JKContextPlan(String id, String name) {
        this.id = id;
        this.name = name;
    }

    // Public Methods

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
