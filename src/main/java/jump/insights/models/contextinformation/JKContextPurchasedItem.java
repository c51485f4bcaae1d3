/*
 * Context for a purchased item event: the item type, its price as a double and the purchased
 * content, all fixed by the constructor and read through getters. No currency or unit is stored
 * alongside the price.
 */
package jump.insights.models.contextinformation;

public class JKContextPurchasedItem {

    // Properties

    private JKContextPurchasedItemType type;

    private double price;

    private JKContextContent content;

    // Public Constructors

    public JKContextPurchasedItem(JKContextPurchasedItemType type, double price, JKContextContent content) {
        this.type = type;
        this.price = price;
        this.content = content;
    }

    // Public Methods

    public JKContextContent getContent() {
        return content;
    }

    public double getPrice() {
        return price;
    }

    public JKContextPurchasedItemType getType() {
        return type;
    }
}
