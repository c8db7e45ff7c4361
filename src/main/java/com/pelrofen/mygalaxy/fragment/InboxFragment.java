/*
 * Headless retained fragment that loads rich push inbox messages, wraps each in a Favourite, and
 * sorts them into latest, support and learn lists served by getArticlesByType. onCreate requests a
 * refresh, and a(boolean), the RichPushManager.a_2 callback, stores the flag and runs loadInbox.
 * loadInbox either schedules a retry on an empty inbox or rebuilds the lists and notifies the host
 * activity through InboxUpdateListener. While resumed, the fragment sits in the manager's b
 * collection. After each rebuild it sets updatePending, so the next onResume notifies the activity
 * once more.
 */
package com.pelrofen.mygalaxy.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.urbanairship.r;
import com.urbanairship.richpush.RichPushManager;

import com.pelrofen.mygalaxy.model.Favourite;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.util.BadgeCounter;
import com.pelrofen.mygalaxy.util.SubscriptionToggle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 *
 * Fragment which is responsible for loading and caching Rich Push messages from Urban Airship.
 * It retains its instance across configuration changes.
 *
 */
public class InboxFragment extends Fragment implements RichPushManager.a_2 {

    public static final String TAG = InboxFragment.class.getName();

    boolean lastRefreshSucceeded;
    private Set<String> deviceTags;

    /**
     * Counts delayed retries made while the inbox is empty. It is capped at 5 in loadInbox and
     * reset to 0 whenever loadInbox stops retrying.
     */
    private int retryCount = 0;

    /**
     * These lists are returned directly by getArticlesByType, so callers hold the same instances,
     * which loadInbox clears and refills in place.
     */
    public ArrayList<Favourite> learnItems = new ArrayList<>();
    public ArrayList<Favourite> supportItems = new ArrayList<>();
    public ArrayList<Favourite> latestItems = new ArrayList<>();

    private boolean updatePending = false;
    private InboxUpdateListener listener;

    public interface InboxUpdateListener {
        public void onInboxUpdated();
    }

    public static void refreshRichPush() {
          r.a().k_2.a(false, null);
    }

    /**
     * Inserts an article in date order.
     * @param articles List of articles
     * @param article Article to be inserted to the list.
     */
    private static void addArticle(List<Favourite> articles, Favourite article) {
        com.urbanairship.richpush.c_2 message = article.message;

        long currentTime = System.currentTimeMillis();
        // An article is dropped when f is non-null and not later than now; an article with null f
        // is always kept.
        boolean hasExpired = message.f != null && (currentTime >= message.f.longValue());

        if (!hasExpired) {
            // Unpinned articles are appended in arrival order. Pinned ones are inserted into a
            // block at the front, so each list is pinned articles followed by unpinned ones.
            if (!article.pinned) {
                articles.add(article);
            } else {
                Calendar articleCalendar = Calendar.getInstance();
                articleCalendar.setTimeInMillis(article.message.e);

                // Insert element in correct position
                boolean done = false;
                int counter = 0;
                // Walks past pinned articles until one has an earlier e value, an unpinned article
                // is reached, or the list ends. Example: inserting pinned 200 into pinned 300, 100
                // stops at index 1, giving 300, 200, 100. A tie moves past the existing item, so
                // equal values keep arrival order.
                while (!done) {
                    if (articles.size() > counter) {
                        Favourite nextArticle = articles.get(counter);
                        Calendar nextArticleCalendar = Calendar.getInstance();
                        nextArticleCalendar.setTimeInMillis(nextArticle.message.e);
                        if (!nextArticle.pinned) {
                            done = true;
                        } else {
                            if (articleCalendar.after(nextArticleCalendar)) {
                                done = true;
                            } else {
                                counter++;
                            }
                        }
                    } else {
                        done = true;
                    }
                }
                articles.add(counter, article);
            }
        }

    }

    public final ArrayList<Favourite> getArticlesByType(String articleType) {
        // Requests a refresh when the stored flag says one is needed, then returns the lists as
        // they stand at this call.
        if (AppPreferences.isUpdateRequired()) {
            refreshRichPush();
        }

        ArrayList<Favourite> results;

        // Unknown types fall back to the latest list, just as empty article types are filed under
        // latest in loadInbox.
        switch (articleType) {
            case "type_latest":
                results = latestItems;
                break;
            case "type_support":
                results = supportItems;
                break;
            case "type_learn":
                results = learnItems;
                break;
            case "type_favourites":
                // A new list on every call. It holds the same Favourite objects as the stored
                // lists, so changing an item's flags still changes the stored article.
                results = new ArrayList<Favourite>();

                for (Favourite article : latestItems) {
                    if (article.favourite) {
                        results.add(article);
                    }
                }
                for (Favourite article : supportItems) {
                    if (article.favourite) {
                        results.add(article);
                    }
                }
                for (Favourite article : learnItems) {
                    if (article.favourite) {
                        results.add(article);
                    }
                }
                break;
            default:
                results = latestItems;
                break;
        }

        return results;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view, so this fragment has no UI and exists only to hold and refresh the
        // data.
        return null;
    }

    @Override
    public final void a(boolean success) {
        // lastRefreshSucceeded is stored before loadInbox runs, and loadInbox rebuilds the lists
        // whatever this flag says.
        lastRefreshSucceeded = success;
        loadInbox();
    }

    public final void loadInbox() {
        // Fires when inbox data has finished updating.
        com.urbanairship.richpush.b_2 freshInbox = r.a().k_2.c();

        // An empty inbox is retried up to 5 times, 1000 ms apart, and the listener is not notified
        // while retrying. The Handler is bound to the calling thread's Looper, so loadInbox must
        // run on a thread that has one.
        if (freshInbox.a().size() == 0 && retryCount < 5) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    r.a().k_2.a(false, null);
                    retryCount++;
                }
            }, 1000);
        } else {

            // After the retries run out with an inbox that is still empty, the current lists are
            // kept, but the listener is still notified below.
            if (freshInbox.a().size() > 0) {

                BadgeCounter badgeCounter = BadgeCounter.getInstance(getActivity());
                // Loading a non-empty inbox resets the stored badge value and the launcher badge
                // to zero.
                AppPreferences.setNotificationBadge(0);
                badgeCounter.updateBadgeCount(0);

                learnItems.clear();
                supportItems.clear();
                latestItems.clear();

                for (com.urbanairship.richpush.c_2 message : freshInbox.a()) {

                    Favourite item = new Favourite(message);
                    // Set items received from a notification as unseen
                    item.unseen = AppPreferences.isArticleUnseen(item.id);

                    // Set favourite flag if article is subscribed to.
                    if (SubscriptionToggle.isSubscribed(item.id)) {
                        item.favourite = true;
                    }

                    // Articles with an empty type go to latest. Types other than latest, support
                    // and learn are not added to any list.
                    if (!item.type.isEmpty()) {
                        switch (item.type) {
                            case "latest":
                                addArticle(latestItems, item);
                                break;
                            case "support":
                                addArticle(supportItems, item);
                                break;
                            case "learn":
                                addArticle(learnItems, item);
                                break;
                            default:
                                new StringBuilder("Unknown article type: ").append(item.type);
                                break;
                        }
                    } else {
                        addArticle(latestItems, item);
                    }
                }

                AppPreferences.markNewInstall();
            }

            retryCount = 0;
            // listener is set in onAttach, so this call expects the fragment to be attached.
            listener.onInboxUpdated();

            // Lets the next onResume replay the notification once, in case the update landed
            // while this fragment was paused.
            updatePending = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (InboxUpdateListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity's name, so a host that does not implement the callback
            // fails at attach time.
            throw new ClassCastException(activity.toString()
                    + " must implement InboxUpdateListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and its lists, across configuration changes, so onCreate and the
        // initial refresh run only once per fragment.
        setRetainInstance(true);
        this.deviceTags = r.a().j.g();

        // Start loading articles from the inbox.
        InboxFragment.refreshRichPush();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remove listener
        RichPushManager richPushManager = r.a().k_2;
        // Locks on b itself while removing, and onResume adds under the same lock, so the add and
        // removal do not overlap on that collection.
        synchronized (richPushManager.b) {
            richPushManager.b.remove(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Add listener
        RichPushManager richPushManager = r.a().k_2;
        synchronized (richPushManager.b) {
            richPushManager.b.add(this);
        }
        // Replays the last update notification once. loadInbox sets this flag after every rebuild,
        // so the first resume after any update notifies the activity again.
        if (updatePending) {
            updatePending = false;
            listener.onInboxUpdated();
        }
    }
}
