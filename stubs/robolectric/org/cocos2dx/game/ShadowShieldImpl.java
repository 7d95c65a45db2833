// Part of the C++ game's stand-in: receives ShieldImpl's device result.
package org.cocos2dx.game;

import org.cocos2dx.cpp.ShieldImpl;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ShieldImpl.class)
public class ShadowShieldImpl {
    @Implementation
    protected static void nativeShieldDeviceResultCallback(String result) {
        Game.record("nativeShieldDeviceResultCallback", result);
    }
}
