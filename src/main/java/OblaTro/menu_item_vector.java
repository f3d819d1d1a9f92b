package OblaTro;

import java.util.Vector;

/**
 * The menu_items of an option menu.
 */
public class menu_item_vector extends Vector {
}
