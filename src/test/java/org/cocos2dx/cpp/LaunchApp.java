package org.cocos2dx.cpp;

import org.cocos2dx.game.Game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): Android starts the process (its declared content providers) and launches
 * AppActivity, taking it through its lifecycle; what reached the game is printed. Run by name: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        AndroidProcess.start();
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        app.pause().resume();
        System.out.println("What reached the game: " + Game.calls());
        app.pause().stop().destroy();
    }
}
