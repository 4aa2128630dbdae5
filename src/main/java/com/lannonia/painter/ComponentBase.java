/*
 * Abstract WidgetBase subclass adding nothing; its constructor only chains to WidgetBase's.
 */
package com.lannonia.painter;

import com.ui.widget.WidgetBase;

public abstract class ComponentBase extends WidgetBase {

  protected ComponentBase() {
  }

}
