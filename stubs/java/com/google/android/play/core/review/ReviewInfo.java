// Stand-in for Play in-app review's ReviewInfo (the Play Store app is not here): an opaque handle.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
