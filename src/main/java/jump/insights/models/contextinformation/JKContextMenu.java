/*
 * Holds a menu name, given once to the constructor and never changed; null is not rejected.
 */
package jump.insights.models.contextinformation;

/**
 * Context for a menu, by name only.
 */
public class JKContextMenu {

    // Properties

    private String name;

    // Public Constructors

    public JKContextMenu(String name) {
        this.name = name;
    }

    // Public Methods

    public String getName() {
        return name;
    }
}
