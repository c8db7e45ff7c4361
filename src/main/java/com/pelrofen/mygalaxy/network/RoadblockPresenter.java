package com.pelrofen.mygalaxy.network;

import android.content.Context;
import android.os.Build;

import com.pelrofen.mygalaxy.MyGalaxyApplication;
import com.pelrofen.mygalaxy.callback.RoadblockCallback;
import com.pelrofen.mygalaxy.util.DeviceUtils;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Asks the server whether the app is roadblocked for this device and tells the callback which
 * screen comes next. With no connection, or when the request fails, the callback shows the error;
 * start() may then be called again to retry.
 */
public final class RoadblockPresenter {

    /**
     * The owner clears these when it goes away, so no result reaches it afterwards.
     */
    public final CompositeSubscription subscriptions = new CompositeSubscription();

    private final Context context;
    private final NetworkManager networkManager;
    private final RoadblockCallback callback;

    public RoadblockPresenter(Context context, NetworkManager networkManager, RoadblockCallback callback) {
        this.context = context;
        this.networkManager = networkManager;
        this.callback = callback;
    }

    /**
     * Progress is shown first and hidden before any outcome. Each call adds one more request to
     * subscriptions.
     */
    public void start() {
        callback.showProgress();

        if (!networkManager.isConnected()) {
            callback.hideProgress();
            callback.showError();
            return;
        }

        // The application must be MyGalaxyApplication, or this cast throws.
        ApiClient apiClient = ((MyGalaxyApplication) context.getApplicationContext()).apiClient;
        // Request on an io thread, result on the main thread, so the callback can touch views.
        subscriptions.add(apiClient.getRoadblock(DeviceUtils.getManufacturer(), DeviceUtils.getDeviceModel(),
                Build.VERSION.RELEASE, DeviceUtils.getAppVersion(context),
                Schedulers.io(), AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiClient.RoadblockResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure, such as an HTTP error or unreadable JSON, ends the same way
                        // as no connection.
                        callback.hideProgress();
                        callback.showError();
                    }

                    @Override
                    public void onNext(ApiClient.RoadblockResponse response) {
                        callback.hideProgress();
                        // roadblocked is checked first; supported matters only when the app is
                        // roadblocked.
                        if (!response.roadblocked) {
                            callback.openNextScreen();
                        } else if (response.supported) {
                            callback.openSupportedSplash();
                        } else {
                            callback.openUnsupportedSplash();
                        }
                    }
                }));
    }
}
