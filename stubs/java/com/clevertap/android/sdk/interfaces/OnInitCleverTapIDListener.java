// Stand-in for the CleverTap SDK's CleverTap id callback (CleverTap's back end is not here).
package com.clevertap.android.sdk.interfaces;

public interface OnInitCleverTapIDListener {
    void onInitCleverTapID(String cleverTapID);
}
