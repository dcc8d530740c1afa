/*
 * Connects the MIDlet lifecycle to a single MainCanvas. startApp creates it on the first start and
 * shows it on every start, pauseApp passes the pause to it, and quitApp drops it before ending the
 * MIDlet.
 */
package com.brirario.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class GameMIDlet extends MIDlet
{
	private MainCanvas canvas = null;

	private Display display = null;

	public GameMIDlet()
	{
        display = Display.getDisplay(this);
	}

	protected void startApp()
	{
		
		if (canvas == null)
		{
			canvas = new MainCanvas(this);
		}

		display.setCurrent(canvas);

	}

	protected void pauseApp()
	{
		if (canvas != null)
		{
			canvas.hideNotify();
		}
	}

	protected void destroyApp(boolean unconditional)
	{
		this.notifyDestroyed();
	}

	public void quitApp() 
	{
		canvas = null;
		System.gc();
		destroyApp(true);
	}

}
