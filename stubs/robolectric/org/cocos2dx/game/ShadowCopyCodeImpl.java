// Part of the C++ game's stand-in: receives CopyCodeImpl's native calls.
package org.cocos2dx.game;

import org.cocos2dx.cpp.CopyCodeImpl;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CopyCodeImpl.class)
public class ShadowCopyCodeImpl {
    @Implementation
    protected static void nativeOnGetCode(String code) {
        Game.record("nativeOnGetCode", code);
    }
}
