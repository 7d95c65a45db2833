// Part of the C++ game's stand-in: receives RemoteConfig's native calls.
package org.cocos2dx.game;

import com.brasavex.firebase.RemoteConfig;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteConfig.class)
public class ShadowRemoteConfig {
    @Implementation
    protected static void nativeOnFetchRemoteConfig(String remoteConfigString) {
        Game.record("nativeOnFetchRemoteConfig", remoteConfigString);
    }
}
