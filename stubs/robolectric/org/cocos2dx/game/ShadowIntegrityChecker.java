// Part of the C++ game's stand-in: receives IntegrityChecker's native calls.
package org.cocos2dx.game;

import com.brasavex.integrity.IntegrityChecker;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IntegrityChecker.class)
public class ShadowIntegrityChecker {
    @Implementation
    protected static void nativeOnIntegrityCheckResult(boolean success, String res) {
        Game.record("nativeOnIntegrityCheckResult", success, res);
    }
}
