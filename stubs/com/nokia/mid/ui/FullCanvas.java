/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no package registry serves: a plain
 * MIDP Canvas that asks the host for full-screen mode. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
