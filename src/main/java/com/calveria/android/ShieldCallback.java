package com.calveria.android;

/**
 * Receives a Shield answer, or the failure that kept it from coming.
 */
public interface ShieldCallback<T> {
    void onSuccess(T result);

    void onFailure(ShieldException exception);
}
