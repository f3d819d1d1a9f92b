/*
 * Holds a text and passes component adds, removals, size and insets on to an optional parent
 * container instead of handling them itself. With no parent, adds hand back the component
 * unplaced, remove does nothing, and size and insets come back as zero.
 */
package MivoTix;

import OblaTro.run_prefix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Panel;

public class TipTarget extends Panel implements run_prefix {

    public String text = "";

    public Container parent;


    public TipTarget (String text) {
        this (null, text);
    }
    public TipTarget (Container parent, String text) {
        this.parent = parent;
        this.text = text;
    }

    public String getText () {
        return text;
    }

    /**
     * The component is returned whether or not a parent took it, so the result does not show that
     * an add was dropped.
     */
    public Component add (Component component) {
        if (this.parent != null)
            this.parent.add (component);
        return component;
    }

    public Component add (Component component, int pos) {
        if (this.parent != null)
            this.parent.add (component, pos);
        return component;
    }

    public void remove (Component component) {
        if (this.parent != null)
            this.parent.remove (component);
    }

    public Dimension getSize () {
        if (this.parent == null)
            return new Dimension (0, 0);
        else
            return this.parent.getSize();
    }

    public Insets getInsets () {
        if (this.parent == null)
            return new Insets(0, 0, 0, 0);
        else
            return this.parent.getInsets ();
    }

}
