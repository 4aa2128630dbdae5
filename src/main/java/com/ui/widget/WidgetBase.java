package com.ui.widget;

import javax.microedition.ui.Form;

public abstract class WidgetBase extends Form {
  protected WidgetBase() {
    // enableFullScreen() runs for every subclass, before the subclass constructor body.
    enableFullScreen();
  }
}
