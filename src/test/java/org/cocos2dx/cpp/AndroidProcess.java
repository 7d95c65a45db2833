package org.cocos2dx.cpp;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part of a process's start and end that Robolectric leaves out: the content providers that
 * the manifest declares are installed when the process starts (androidx.startup's initialises
 * WorkManager), and the process-wide instances of androidx.startup and WorkManager end with the process, as
 * each test is a new one.
 */
public final class AndroidProcess {
    public static void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    public static void end() throws Exception {
        WorkManagerImpl.setDelegate(null);
        for (Field instance : new Field[] {WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                AppInitializer.class.getDeclaredField("sInstance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
