/*
 * Bare activity that shows the game_template layout under the header bar and does nothing else.
 */
package com.heyzap.android.activity;

import android.os.Bundle;

import com.heyzap.android.R;

public class GameTemplate extends HeyzapActivity {
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.game_template);
      showHeaderBar();
   }
}
