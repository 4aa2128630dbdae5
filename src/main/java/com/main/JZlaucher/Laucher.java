package com.main.JZlaucher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// 游戏的启动 Activity
public class Laucher extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Starts the game with this Intent's extras as its app properties.
    super.onCreate(savedInstanceState);
    startActivity(new Intent(this, main.MainMidlet.class).putExtras(getIntent()));
    finish();
  }

}
