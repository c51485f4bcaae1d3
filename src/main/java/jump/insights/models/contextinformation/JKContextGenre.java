/*
 * Identifies a genre by id and name, optionally tied to a category and subcategory; used as genre
 * navigation context and inside JKContextContent's genre list. @NonNull is a lint hint that the
 * constructor does not check.
 */
package jump.insights.models.contextinformation;

import androidx.annotation.NonNull;

public class JKContextGenre {

    // Properties

    @NonNull
    private String id;

    @NonNull
    private String name;

    private JKContextCategory category;
    private JKContextSubcategory subcategory;

    // Public Constructors

    public JKContextGenre(String id, String name, JKContextCategory category, JKContextSubcategory subcategory) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.subcategory = subcategory;
    }

    // Public Methods

    public JKContextCategory getCategory() {
        return category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public JKContextSubcategory getSubcategory() {
        return subcategory;
    }
}
