// Part of the C++ game's stand-in: receives CleverTapInterface's native calls.
package org.cocos2dx.game;

import org.cocos2dx.cpp.CleverTapInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CleverTapInterface.class)
public class ShadowCleverTapInterface {
    @Implementation
    protected static void publishInAppNotifBeforeShow() {
        Game.record("publishInAppNotifBeforeShow");
    }

    @Implementation
    protected static void publishInAppNotifClosed() {
        Game.record("publishInAppNotifClosed");
    }
}
