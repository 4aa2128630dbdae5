package com.main.JZlaucher;

import android.app.Activity;
import android.os.Bundle;

// 游戏的启动 Activity
public class Laucher extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Only the superclass setup runs here.
    super.onCreate(savedInstanceState);
  }

}
