package com.rennoren.beans;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A Panel that draws a border around its contents; the insets keep the
 * contents clear of it.
 */
public class BorderPnl extends Panel {

    private static final int BORDER = 4;

    public Insets getInsets() {
        return new Insets(BORDER, BORDER, BORDER, BORDER);
    }

    public void paint(Graphics g) {
        super.paint(g);
        Color bg = getBackground();
        g.setColor(bg == null ? Color.gray : bg.darker());
        g.draw3DRect(1, 1, getSize().width - 3, getSize().height - 3, false);
    }

} // BorderPnl
