package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, on MIDP 2.0: a Canvas that is in full-screen
 * mode, so getWidth() and getHeight() are the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // Commands can still be added here, unlike Nokia's FullCanvas, whose addCommand throws
        // IllegalStateException.
        setFullScreenMode(true);
    }
}
