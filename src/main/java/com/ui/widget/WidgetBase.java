package com.ui.widget;

import javax.microedition.ui.f_2;

public abstract class WidgetBase extends f_2 {
  protected WidgetBase() {
    // m() runs for every subclass, before the subclass constructor body.
    m();
  }
}
