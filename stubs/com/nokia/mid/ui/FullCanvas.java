/*
 * Stand-in for FullCanvas of the Nokia UI API, which no package registry serves: a Canvas that asks
 * for full-screen mode and holds nothing else, since MainCanvas uses only what Canvas gives.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, addCommand is not rejected here.
 */
public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
