package com.pelrofen.mygalaxy.callback;

/**
 * Receives the steps and the outcome of a roadblock check.
 */
public interface RoadblockCallback {

    /**
     * Shown first on every check, before the connection is tested.
     */
    public void showProgress();

    public void hideProgress();

    public void openNextScreen();

    public void openSupportedSplash();

    public void openUnsupportedSplash();

    /**
     * Called both when there is no connection and when the request fails.
     */
    public void showError();
}
