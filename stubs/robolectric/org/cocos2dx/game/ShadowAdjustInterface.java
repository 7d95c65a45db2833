// Part of the C++ game's stand-in: receives AdjustInterface's native calls.
package org.cocos2dx.game;

import org.cocos2dx.cpp.AdjustInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdjustInterface.class)
public class ShadowAdjustInterface {
    @Implementation
    protected static void nativeOnAdjustEventTrackSuccess(String trackedEventToken) {
        Game.record("nativeOnAdjustEventTrackSuccess", trackedEventToken);
    }
}
