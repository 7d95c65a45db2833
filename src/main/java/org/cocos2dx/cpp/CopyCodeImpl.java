/*
 * Copies a code to the system clipboard and reads one back for native code. Both entry points do
 * nothing without a running AppActivity and move to the UI thread to use the clipboard. getCode
 * then hands any non-blank pasted text to native code through AppActivity.runNative.
 */
package org.cocos2dx.cpp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.google.android.gms.common.util.Strings;

public class CopyCodeImpl {

    private static native void nativeOnGetCode(String code);

    public static void copyCode(final String code) {
        final AppActivity activity = AppActivity.getInstance();
        // The instance is checked here and again inside the Runnable, because getInstance() is
        // read again at the moment the UI thread runs it.
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = AppActivity.getInstance();
                if (context == null) return;

                // Blank or whitespace-only codes never reach the clipboard.
                if (Strings.isEmptyOrWhitespace(code)) return;

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) return;

                ClipData clip = ClipData.newPlainText("Invite code", code);
                if (clip == null) return;

                clipboard.setPrimaryClip(clip);
            }
        });
    }

    public static void getCode() {
        final AppActivity activity = AppActivity.getInstance();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = AppActivity.getInstance();
                if (context == null) return;

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) return;

                ClipData clipData = clipboard.getPrimaryClip();
                if (clipData == null) return;

                // Only the first item of the clip is used.
                ClipData.Item item = clipData.getItemAt(0);
                if (item == null) return;

                // getText returns null for items that hold only a URI or an intent, which ends the
                // call silently.
                CharSequence sequence = item.getText();
                if (sequence == null) return;

                String pasted = sequence.toString();
                if (Strings.isEmptyOrWhitespace(pasted)) return;

                // The result goes to the native callback through runNative rather than straight
                // from the UI thread; pasted is effectively final, so the Runnable can capture it.
                AppActivity.runNative(new Runnable() {
                    @Override
                    public void run() {
                        CopyCodeImpl.nativeOnGetCode(pasted);
                    }
                });
            }
        });
    }
}
