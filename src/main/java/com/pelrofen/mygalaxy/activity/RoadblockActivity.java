/*
 * Gate screen that starts a RoadblockPresenter on launch and routes the user onward from there. It
 * passes itself to the presenter as the RoadblockCallback, whose methods show and hide progress,
 * show the error view or open the next screen. A deep-link string from the launching intent's
 * extras, or else the intent's URI path, decides where openNextScreen goes. Tapping the
 * no-internet view restarts the presenter, views are looked up once and cached, and the
 * presenter's subscriptions are cleared in onDestroy.
 */
package com.pelrofen.mygalaxy.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelrofen.mygalaxy.MyGalaxyApplication;
import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.callback.RoadblockCallback;
import com.pelrofen.mygalaxy.network.NetworkManager;
import com.pelrofen.mygalaxy.network.RoadblockPresenter;
import com.pelrofen.mygalaxy.util.ErrorDialogs;
import com.pelrofen.mygalaxy.view.MyGalaxyProgressView;

import java.util.HashMap;

public final class RoadblockActivity extends ToolbarActivity implements RoadblockCallback {
   public static final Companion companion = new Companion((byte) 0);
   private RoadblockPresenter presenter;
   /**
    * Article deep-link value from the EXTRA_DEEP_BUNDLE extra; when set, it takes precedence over
    * the intent's URI path.
    */
   private String deepLinkData;
   /**
    * Maps view ids to views; created on first use by findCachedView.
    */
   private HashMap viewCache;

   protected final void onCreate(Bundle savedInstance) {
      super.onCreate(savedInstance);
      if(this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("EXTRA_DEEP_BUNDLE")) {
         this.deepLinkData = this.getIntent().getExtras().getString("EXTRA_DEEP_BUNDLE");
      }

      this.setContentView(R.layout.activity_roadblock);
      this.findCachedView(R.id.noInternetView).setOnClickListener(new View.OnClickListener() {
         public final void onClick(View v) {
            RoadblockPresenter presenter = RoadblockActivity.getPresenter(RoadblockActivity.this);
            if(presenter != null) {
               presenter.start();
            }

         }
      });
      NetworkManager networkManager = MyGalaxyApplication.getInstance().getNetworkManager();
      this.presenter = new RoadblockPresenter(this, networkManager, this);
      this.presenter.start();

   }

   protected final void onDestroy() {
      RoadblockPresenter presenter = this.presenter;
      if(presenter != null) {
         // Drops the presenter's subscriptions before the activity is destroyed.
         presenter.subscriptions.clear();
      }

      super.onDestroy();
   }

   public final void showProgress() {
      ((MyGalaxyProgressView)this.findCachedView(R.id.roadblockProgress)).show();
   }

   public final void hideProgress() {
      ((MyGalaxyProgressView)this.findCachedView(R.id.roadblockProgress)).hide();
   }

   /**
    * Chooses the destination in priority order: the article from the extra, then the URI path, and
    * otherwise the startup screen.
    */
   public final void openNextScreen() {
      Intent intent;
      if(this.deepLinkData != null) {
         intent = ArticleActivity.createIntent(this, this.deepLinkData);
      } else if(this.getDeepLinkPath() != null) {
         intent = ParseDeepLinkActivity.newIntent(this, this.getDeepLinkPath());
      } else {
         intent = new Intent(this, StartupActivity.class);
      }

      this.launchAndFinish(intent);
   }

   public final void openUnsupportedSplash() {
      // This hides the retry view before leaving the screen.
      this.findCachedView(R.id.noInternetView).setVisibility(View.GONE);
      this.launchAndFinish(new Intent(this, SplashUnsupportedActivity.class));
   }

   public final void openSupportedSplash() {
      this.findCachedView(R.id.noInternetView).setVisibility(View.GONE);
      this.launchAndFinish(new Intent(this, SplashSupportedActivity.class));
   }

   public final void showError() {
      // This shows the retry view, which restarts the presenter when tapped.
      this.findCachedView(R.id.noInternetView).setVisibility(View.VISIBLE);
      ErrorDialogs.showErrorImage((ImageView)this.findCachedView(R.id.error_image));
   }

   private final String getDeepLinkPath() {
      String path = null;
      if(this.getIntent() != null && this.getIntent().getData() != null && this.getIntent().getData().getPath() != null) {
         Uri data = this.getIntent().getData();
         path = data.getPath();
      }

      return path;
   }

   /**
    * The current screen is finished first, and then the next one is started.
    */
   private final void launchAndFinish(Intent nextIntent) {
      this.finish();
      // Together with overridePendingTransition(0, 0), this flag makes the switch instant.
      nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      this.startActivity(nextIntent);
      this.overridePendingTransition(0, 0);
   }

   /**
    * Looks each id up once with findViewById and returns the cached view on later calls.
    */
   private View findCachedView(int viewId) {
      if(this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(Integer.valueOf(viewId));
      if(view == null) {
         view = this.findViewById(viewId);
         this.viewCache.put(Integer.valueOf(viewId), view);
      }

      return view;
   }

   /**
    * Static accessor used by the retry listener; it returns null until onCreate has created the
    * presenter.
    */
   public static final RoadblockPresenter getPresenter(RoadblockActivity activity) {
      return activity.presenter;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(byte unused) {
         this();
      }
   }
}
