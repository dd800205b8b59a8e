package net.brinevio.robotek.game;

import android.os.Bundle;

import mojo.BaseActivity;
import mojo.GameActivity;

/**
 * A main game activity.
 */
public class MainActivity extends BaseActivity {

   /**
    * Installs the game application and starts the activity.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The application must be set before the base activity is created.
      GameActivity.app = new GameApp();
      // Keep this call after the assignment above; swapping them would start the base activity
      // with no game application installed.
      super.onCreate(savedInstanceState);
   }
}
