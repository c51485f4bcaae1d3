/*
 * Context for a menu item selection: item name, item id and the id of the menu holding it. The ids
 * are boxed, so they may be null, and a default Gson then omits them.
 */
package jump.insights.models.contextinformation;

public class JKContextMenuItem {

    // Properties

    private String itemName;
    private Integer itemId;
    private Integer menuId;

    // Public Constructors

    public JKContextMenuItem(String name, Integer id, Integer menuId) {
        this.itemName = name;
        this.itemId = id;
        this.menuId = menuId;
    }

    // Public Methods

    public Integer getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public Integer getMenuId() {
        return menuId;
    }
}
