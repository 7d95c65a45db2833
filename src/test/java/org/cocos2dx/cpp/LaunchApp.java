package org.cocos2dx.cpp;

import org.cocos2dx.game.Game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): Android launches AppActivity and takes it through its lifecycle; what reached
 * the game is printed. Run by name: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        app.pause().resume();
        System.out.println("What reached the game: " + Game.calls());
        app.pause().stop().destroy();
    }
}
