/*
 * Launch order matters: OASISPlatform.init receives this activity before EngineManager tries to
 * load the script, and CanvasActivity starts only after that load attempt.
 */
package com.jalvedex.game.external;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalvedex.base.EngineManager;
import com.jalvedex.base.OasisInterfaceImpl;
import com.jalvedex.game.CanvasActivity;
import com.oasis.sdk.OASISPlatform;

/**
 * The launcher: hands the OASIS SDK this activity and the game's interface, loads the game and
 * opens the game screen.
 */
public class StartActivity extends Activity {
  /**
   * Static reference to the most recently created StartActivity, so other classes can reach it.
   */
  public static Activity oas_inst;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    oas_inst = this;
    OASISPlatform.init(this, new OasisInterfaceImpl());
    EngineManager.initialize(this);
    startActivity(new Intent(this, CanvasActivity.class));
  }
}
