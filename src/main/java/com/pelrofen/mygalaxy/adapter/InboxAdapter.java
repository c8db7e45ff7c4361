/*
 * Binds a list of Favourite articles to inbox cards in a RecyclerView and passes taps to an
 * ArticleClickListener. Each holder's root, share and favourite views use this adapter as their
 * click listener. onBindViewHolder stores the bound article in each of their tags, so onClick
 * tells the article from the tag and the control from the view id. The adapter keeps the caller's
 * list by reference, so changes to messages appear after the usual RecyclerView notify calls.
 */
package com.pelrofen.mygalaxy.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.model.Favourite;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.util.DeviceUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public final class InboxAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Callbacks the hosting screen implements. Analytics are already tracked before each call.
     */
    public interface ArticleClickListener {
        void onFavouriteClicked(Favourite article);

        void onShareClicked(String shareUrl);

        void onArticleClicked(String messageId, String title, String date);
    }

    private Context context;
    /**
     * Public and shared with the caller. getItemCount and onBindViewHolder read it directly, so it
     * must not be null.
     */
    public List<Favourite> messages;
    private ArticleClickListener listener;

    public InboxAdapter(Context context, List<Favourite> articles, ArticleClickListener listener) {
        super();
        this.context = context;
        messages = articles;
        this.listener = listener;
    }

    @Override
    public final int getItemCount() {
        return messages.size();
    }

    /**
     * Click listeners are attached once per created holder rather than on every bind; the article
     * comes from the tag at click time.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_inbox_message, parent, false);
        InboxViewHolder viewHolder = new InboxViewHolder(view);
        viewHolder.itemView.setOnClickListener(this);
        viewHolder.shareButton.setOnClickListener(this);
        viewHolder.favouriteButton.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        InboxViewHolder holder = (InboxViewHolder) viewHolder;
        Favourite article = messages.get(position);

        String imageUrl = article.imageUrl;
        RequestCreator requestCreator;
        if (!TextUtils.isEmpty(imageUrl)) {
            // A URL of only whitespace is not empty to TextUtils but makes this throw, so feed
            // data must not hold blank image URLs.
            // The same gradient serves as the placeholder while loading and as the image shown on
            // failure.
            requestCreator = Picasso.with(context).load(imageUrl)
                    .placeholder(R.drawable.img_feed_gradientpattern)
                    .error(R.drawable.img_feed_gradientpattern);
        } else {
            requestCreator = Picasso.with(context).load(R.drawable.img_feed_gradientpattern);
        }
        // Binding a new request to the same ImageView replaces any earlier Picasso request on a
        // recycled holder; no completion callback is used.
        requestCreator.into(holder.imageView, null);

        holder.titleView.setText(article.title);
        holder.descView.setText(article.description);
        // Tags are reset on every bind so a recycled holder reports the article it now shows, not
        // the one it showed before.
        holder.itemView.setTag(article);
        holder.favouriteButton.setTag(article);
        holder.shareButton.setTag(article);

        // darkText picks a dark-on-light style, favourite the filled heart; a filled heart looks
        // the same on either background.
        if (article.darkText) {
            if (article.favourite) {
                holder.favouriteButton.setImageResource(R.drawable.ic_feed_b_heart);
            } else {
                holder.favouriteButton.setImageResource(R.drawable.ic_feed_black_heart);
            }
        } else {
            if (article.favourite) {
                holder.favouriteButton.setImageResource(R.drawable.ic_feed_b_heart);
            } else {
                holder.favouriteButton.setImageResource(R.drawable.ic_feed_w_heart);
            }
        }
        // The share icon, text and divider all follow darkText: black on a light image, white
        // otherwise.
        holder.shareButton.setImageResource(article.darkText ? R.drawable.ic_feed_black_share : R.drawable.ic_feed_w_share);
        holder.titleView.setTextColor(article.darkText ? Color.BLACK : Color.WHITE);
        holder.descView.setTextColor(article.darkText ? Color.BLACK : Color.WHITE);
        holder.dividerView.setBackgroundColor(article.darkText ? Color.BLACK : Color.WHITE);

        // Unseen articles get the new-feature corner badge; all others get the standard corner.
        if(article.unseen) {
            holder.cornerImage.setImageDrawable(context.getResources().getDrawable(R.drawable.img_feature_new_rightcorner));
        } else {
            holder.cornerImage.setImageDrawable(context.getResources().getDrawable(R.drawable.img_global_rightcorner));
        }

    }

    @Override
    public final void onClick(View view) {
        // The tag is the article set in onBindViewHolder. A view id not matched below is ignored.
        Favourite selectedArticle = (Favourite) view.getTag();
        switch (view.getId()) {
            case R.id.inbox_favourite:
                if (selectedArticle.spotlight) {
                    AnalyticsTracker.trackSpotlightContentTileSave();
                } else {
                    AnalyticsTracker.trackContentTileSave();
                }
                listener.onFavouriteClicked(selectedArticle);
                break;
            case R.id.inbox_share:
                if (selectedArticle.spotlight) {
                    AnalyticsTracker.trackSpotlightContentTileShare();
                } else {
                    AnalyticsTracker.trackContentTileShare();
                }
                listener.onShareClicked(selectedArticle.shareUrl);
                break;
            case R.id.inbox_root_view:
                // Marks the message read.
                selectedArticle.message.b();
                // After marking the message read, the update-required flag is set. The sent date
                // is formatted by DeviceUtils before it reaches the listener.
                AppPreferences.setUpdateRequired(true);
                if (selectedArticle.spotlight) {
                    AnalyticsTracker.trackSpotlightContentTile();
                } else {
                    AnalyticsTracker.trackContentTile();
                }
                listener.onArticleClicked(selectedArticle.id
                        , selectedArticle.title
                        , DeviceUtils.formatDate(selectedArticle.sentDate));
                break;
        }
    }

    /**
     * Looks up each card's child views once, so binding does no findViewById calls.
     */
    public static final class InboxViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds the same view passed to the ViewHolder constructor and hides the superclass's
         * itemView field.
         */
        public View itemView;
        public ImageView imageView;
        public ImageView shareButton;
        public ImageView favouriteButton;
        public FrameLayout dividerView;
        public TextView titleView;
        public TextView descView;
        public ImageView cornerImage;

        public InboxViewHolder(final View itemView) {
            super(itemView);

            this.itemView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.inbox_title);
            descView = (TextView) itemView.findViewById(R.id.inbox_desc);
            imageView = (ImageView) itemView.findViewById(R.id.inbox_image);
            shareButton = (ImageView) itemView.findViewById(R.id.inbox_share);
            dividerView = (FrameLayout) itemView.findViewById(R.id.inbox_divider);
            favouriteButton = (ImageView) itemView.findViewById(R.id.inbox_favourite);
            cornerImage = (ImageView) itemView.findViewById(R.id.image_view_right_corner);
        }

    }

}
