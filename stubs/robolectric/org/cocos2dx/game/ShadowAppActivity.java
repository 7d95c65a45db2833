// Part of the C++ game's stand-in: receives AppActivity's native publish calls.
package org.cocos2dx.game;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    @Implementation
    protected static void nativePublishEvent(String event, String data) {
        Game.record("publishEvent", event, data);
    }

    @Implementation
    protected static void nativePublishStringEvent(String event, String data) {
        Game.record("publishStringEvent", event, data);
    }

    @Implementation
    protected static void nativePublishIntEvent(String event, int data) {
        Game.record("publishIntEvent", event, data);
    }

    @Implementation
    protected static void nativePublishBoolEvent(String event, boolean data) {
        Game.record("publishBoolEvent", event, data);
    }
}
