/*
 * Adds nine public int fields to scroll and a comparison that checks shared items through the
 * superclass before the four start and end coordinates.
 */
package MivoTix;

import OblaTro.menu_item;
import OblaTro.scroll;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;

public class jemScrollPanel
    extends scroll
{
    public int startX, startY, endX, endY, pageIndex, pageCount, scrollOffset, scrollLimit, scrollStep;

    public jemScrollPanel (Component target,
                           Container container,
                           Image backgroundImage,
                           menu_item upperItem,
                           menu_item lowerItem)
    {
        super (target, container, backgroundImage, upperItem, lowerItem);
    }

    /**
     * True only when hasSameItems holds and startX, startY, endX and endY all match; pageIndex,
     * pageCount and the three scroll fields are not compared.
     */
    public boolean hasSameBounds (jemScrollPanel other) {
        if (! super.hasSameItems (other))
            return false;

        if ((this.startX == other.startX) &&
            (this.startY == other.startY) &&
            (this.endX   == other.endX) &&
            (this.endY   == other.endY))
            return true;

        return false;
    }

}
