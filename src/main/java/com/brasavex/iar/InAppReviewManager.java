/*
 * Drives the Play in-app review flow in two steps that share static state. requestReviewInfo
 * creates the ReviewManager once, asks for a ReviewInfo asynchronously and, on success, stores it
 * and calls launchReviewFlow at once. launchReviewFlow shows the review UI for the stored
 * ReviewInfo, then clears it, so each review needs a fresh request. Both methods return without
 * doing anything when AppActivity has no current instance.
 */
package com.brasavex.iar;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.cocos2dx.cpp.AppActivity;

public class InAppReviewManager {
    private static final String TAG = "InAppReviewManager";
    /**
     * Created lazily on the first request and reused after that.
     */
    private static ReviewManager reviewManager;
    /**
     * Set only by a successful request and cleared after each launch; whenever it is non-null,
     * reviewManager is non-null too, which launchReviewFlow relies on.
     */
    private static ReviewInfo reviewInfo;
    private static boolean shouldLaunchReview;

    public static void requestReviewInfo(){
        Log.d(TAG, "requestReviewInfo initiated");
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            Log.d(TAG, "requestReviewInfo activity is null");
            return;
        }
        if (reviewManager == null)
            reviewManager = ReviewManagerFactory.create(activity);
        // Reset before the asynchronous request, so a flag left from an earlier call is cleared
        // until this request finishes.
        shouldLaunchReview = false;
        reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    shouldLaunchReview = true;
                    Log.d(TAG, "requestReviewFlow success");
                    reviewInfo = task.getResult();
                    if(shouldLaunchReview) launchReviewFlow();
                } else {
                    shouldLaunchReview = false;
                    Log.d(TAG, "requestReviewFlow failed");
                }
            }
        });
    }

    public static void launchReviewFlow() {
        Log.d(TAG, "launchReviewFlow initiated");
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            Log.d(TAG, "launchReviewFlow activity is null");
            return;
        }
        // With no stored ReviewInfo nothing is shown; requestReviewInfo has to succeed first.
        if (reviewInfo == null) {
            Log.d(TAG, "launchReviewFlow reviewInfo is null");
            shouldLaunchReview = true;
            return;
        }
        Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
        flow.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d(TAG, "LaunchReview Failed");
            }
        });
        // This listener runs once the flow task finishes, including after the failure listener has
        // fired.
        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.d(TAG, "LaunchReview SUCCESS");
            }
        });
        // Clearing here makes each ReviewInfo single-use; the listeners above run later, after
        // this reset.
        reviewInfo = null;
        shouldLaunchReview = false;
    }
}
