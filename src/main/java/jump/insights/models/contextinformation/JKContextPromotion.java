/*
 * Holds a promotion's id and name, fixed at construction with no setters; neither value is checked
 * for null.
 */
package jump.insights.models.contextinformation;

/**
 * Context for a promotion.
 */
public class JKContextPromotion {

    // Properties

    private String id;
    private String name;

    // Public Constructors

    public JKContextPromotion(String id, String name) {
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
