/*
 * Pairs the type of a clicked search result with that result's content details; only itemType is
 * marked @NonNull, so content may be null, and the constructor checks neither.
 */
package jump.insights.models.contextinformation;

import androidx.annotation.NonNull;

public class JKContextSearchClick {

    // Properties

    @NonNull
    private JKSearchItemType itemType;

    private JKContextContent content;

    // Public Constructors

    public JKContextSearchClick(JKSearchItemType itemType, JKContextContent content) {
        this.itemType = itemType;
        this.content = content;
    }

    // Public Methods

    public JKContextContent getContent() {
        return content;
    }

    public JKSearchItemType getItemType() {
        return itemType;
    }
}
