/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is only what
 * unnamed/SanguoCanvas (the other version's class) needs to compile: a full-screen Canvas and the
 * codes of the Nokia left and right soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
