// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no package registry serves.
// It is a plain MIDP Canvas that asks for the full screen; MainCanvas needs nothing more.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
