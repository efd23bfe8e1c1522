package com.teltator.utils.ads;

/**
 * Keeps the outcome of a loader's current load, the ad or the failure, until a callback fetches
 * it. Each outcome is handed out once.
 */
abstract class BaseNativeLoader<T> {

    interface LoadCallback<T> {
        void onLoaded(T ad);

        void onFailed();
    }

    private boolean loading;
    private T loadedAd;
    private boolean failed;
    private LoadCallback<T> callback;

    /**
     * The callback gets the loaded ad or the failure now, or when the current load ends.
     */
    public void fetchNativeAd(LoadCallback<T> callback) {
        this.callback = callback;
        deliver();
    }

    /**
     * True while a load runs or its outcome waits to be fetched.
     */
    private boolean isBusy() {
        return loading || loadedAd != null || failed;
    }

    /**
     * Marks a new load as running; false, and nothing is marked, while the loader is busy.
     */
    protected boolean startLoad() {
        if (isBusy()) {
            return false;
        }
        loading = true;
        return true;
    }

    protected void onAdLoaded(T ad) {
        loading = false;
        loadedAd = ad;
        deliver();
    }

    protected void onAdFailed() {
        loading = false;
        failed = true;
        deliver();
    }

    private void deliver() {
        LoadCallback<T> target = callback;
        if (target == null) {
            return;
        }
        if (loadedAd != null) {
            T ad = loadedAd;
            loadedAd = null;
            callback = null;
            target.onLoaded(ad);
        } else if (failed) {
            failed = false;
            callback = null;
            target.onFailed();
        }
    }
}
