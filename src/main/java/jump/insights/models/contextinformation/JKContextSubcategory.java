/*
 * Holds a subcategory's id, its name and the id of its parent category, all fixed by the
 * constructor with no setters.
 */
package jump.insights.models.contextinformation;

/**
 * Context for a subcategory, with the id of the category it belongs to.
 */
public class JKContextSubcategory {

    // Properties

    private String id;
    /**
     * Links to a JKContextCategory only by a matching id; nothing here checks that such a category
     * exists.
     */
    private String categoryId;
    private String name;

    // Public Constructors

    public JKContextSubcategory(String id, String categoryId, String name) {
        this.id = id;
        this.categoryId = categoryId;
        this.name = name;
    }

    // Public Methods

    public String getCategoryId() {
        return categoryId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
