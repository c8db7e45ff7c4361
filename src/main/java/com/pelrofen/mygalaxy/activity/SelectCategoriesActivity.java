/*
 * Shows six category panels that can each be expanded to show a description and toggled on or off,
 * then persists the choices through CategorySubscriptions. onCreate collects the panel views in a
 * fixed order, and bindCategories pairs them by index with the loaded categories, wiring a
 * selector toggle and an expand handler on each. onClick and collapse share the animating flag and
 * expandedView, so only one panel is open at a time and taps are ignored mid-animation. The
 * continue button and back both go through saveCategories, which also starts MainActivity when the
 * screen was opened with the registration flag.
 */
package com.pelrofen.mygalaxy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.model.Category;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.CategorySubscriptions;

import java.util.ArrayList;
import java.util.List;

public class SelectCategoriesActivity extends ToolbarActivity implements View.OnClickListener {
    public static final String TAG = SelectCategoriesActivity.class.getName();
    /**
     * Intent extra that switches the screen into its registration flow: the toolbar is hidden, all
     * selections are cleared, and MainActivity opens after saving.
     */
    private static final String KEY_FROM_REG = "key_from_reg";

    private boolean fromRegistration;

    private List<Category> categories;
    /**
     * Panel views in the order they are added in onCreate; bindCategories reads them by category
     * index, so this order must match the list from CategorySubscriptions.
     */
    private ArrayList<View> categoryViews = new ArrayList<>();

    private int collapsedHeight;
    private int expandedHeight;

    private Animation fadeIn, fadeOut;

    /**
     * The panel currently open, or null. It is set only when an expanding panel's fade-in ends, so
     * during the animation it still points at the previous panel.
     */
    View expandedView;

    private View continueButton;

    /**
     * Builds an intent that opens the screen outside the registration flow, so the toolbar is
     * shown, current selections are kept and the button shows the save-changes text.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SelectCategoriesActivity.class);
        intent.putExtra(KEY_FROM_REG, false);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_categories);
        // A missing extra reads as false, so only intents that explicitly set it to true get the
        // registration behaviour.
        fromRegistration = getIntent().getBooleanExtra(KEY_FROM_REG,false);
        if (fromRegistration) {
            findViewById(R.id.toolbar).setVisibility(View.GONE);
        } else{
            setupToolbar();
            if(getSupportActionBar() != null) {
                setBackButtonColor(R.color.black);
            }
        }
        expandedHeight = getResources().getDimensionPixelSize(R.dimen.category_expanded_height);
        collapsedHeight = getResources().getDimensionPixelSize(R.dimen.category_collapsed_height);
        // Both animations use this value: 68 dp converted to pixels for this display, e.g. 136 px
        // at a density of 2.0. It replaces the dimension read on the previous line.
        collapsedHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, getResources().getDisplayMetrics()));

        // The fade-in waits 150 ms and then runs for 150 ms, so the corner image finishes
        // appearing as the 300 ms height animation ends; the fade-out starts at once.
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(150);
        fadeIn.setStartOffset(150);
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(150);

        continueButton = findViewById(R.id.button_category_continue);

        categoryViews.add(findViewById(R.id.view_category_family));
        categoryViews.add(findViewById(R.id.view_category_entertainment));
        categoryViews.add(findViewById(R.id.view_category_sport));
        categoryViews.add(findViewById(R.id.view_category_lifestyle));
        categoryViews.add(findViewById(R.id.view_category_business));
        categoryViews.add(findViewById(R.id.view_category_technology));
        // Outside registration the continue button's label is replaced with the save-changes
        // string.
        if(!fromRegistration) {
            ((TextView)continueButton.findViewById(R.id.text_category_continue)).setText(getString(R.string.save_changes));
        }
        bindCategories();
    }

    private void bindCategories() {
        // Each category i is bound to categoryViews.get(i), so a list longer than the six views
        // would throw IndexOutOfBoundsException.
        categories = CategorySubscriptions.getCategories();
        for (int i = 0; i < categories.size(); i++) {
            final Category category = categories.get(i);
            View v = categoryViews.get(i);
            ImageView image = (ImageView)v.findViewById(R.id.image_view_category);
            TextView txtTitle = (TextView)v.findViewById(R.id.text_view_category_title);
            TextView txtDesc = (TextView)v.findViewById(R.id.text_view_category_description);
            ImageView checkBox = (ImageView)v.findViewById(R.id.image_view_category_selector);
            txtTitle.setText(category.nameResId);
            txtDesc.setText(category.descriptionResId);
            image.setImageResource(category.imageResId);
            // Tapping the selector flips the Category's selected field in place and swaps its
            // image; the change is persisted only when saveCategories writes these same list
            // objects.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView clicked = (ImageView)v;
                    if(category.selected) {
                        clicked.setImageResource(category.unselectedImageResId);
                        category.selected = false;
                    } else {
                        clicked.setImageResource(category.selectedImageResId);
                        category.selected = true;
                    }
                    // Runs after the flag has changed, so the tracker sees the new selection
                    // state.
                    AnalyticsTracker.trackCategoryNotification(category);
                }
            });
            // In registration every category starts unselected, discarding any stored selection;
            // otherwise the selector image mirrors the stored state.
            if(fromRegistration) {
                checkBox.setImageResource(category.unselectedImageResId);
                category.selected = false;
            } else {
                checkBox.setImageResource(category.selected ? category.selectedImageResId : category.unselectedImageResId);
            }
            v.setOnClickListener(this);
            // The tag records the next action for onClick: TRUE means the panel is collapsed and a
            // tap should expand it.
            v.setTag(Boolean.TRUE);
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCategories();
            }
        });
    }

    /**
     * Writes the current selections, then continues to MainActivity when in registration; in both
     * cases this activity finishes.
     */
    private void saveCategories() {
        CategorySubscriptions.saveCategories(categories);
        if(fromRegistration) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        saveCategories();
    }

    /**
     * Set while a height animation runs so that onClick drops taps. The listener of whichever
     * animation ends clears it, so when expanding one panel collapses another, the first animation
     * to end clears it.
     */
    boolean animating = false;

    @Override
    public void onClick(final View view) {
        // Taps during an expand or collapse are dropped, not queued.
        if(animating) return;

        final boolean expand = (boolean)view.getTag();

        if(expand) {
            animating = true;

            final HeightAnimation expandAnimation = new HeightAnimation(view,collapsedHeight,expandedHeight,true);
            expandAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            expandAnimation.setDuration(300);
            view.startAnimation(expandAnimation);

            // Flip the tag now so the next tap on this panel collapses it.
            view.setTag(Boolean.FALSE);

            final ImageView chevron = (ImageView)view.findViewById(R.id.image_view_category_dropdown);
            chevron.animate().rotation(180);

            final ImageView rightCorner = (ImageView)view.findViewById(R.id.image_view_categories_right_corner);
            // fadeIn is one shared object, so setting its listener here replaces the one from any
            // earlier expand; the latest panel is the one recorded in expandedView.
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rightCorner.setVisibility(View.VISIBLE);
                    expandedView = view;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            rightCorner.startAnimation(fadeIn);

            // The previously open panel, if any, collapses in parallel, so at most one stays
            // expanded. Example: with sport open, tapping business expands business and collapses
            // sport, and 300 ms later expandedView becomes business.
            if(expandedView != null) {
                collapse(expandedView);
            }


        } else {
            // Tapping the open panel collapses it and clears expandedView immediately.
            collapse(view);
            expandedView = null;
        }
    }

    /**
     * Shrinks a panel back to its collapsed height, rotates the chevron back, fades the corner
     * image out and resets the tag so the next tap expands it again.
     */
    private void collapse(final View view) {
        animating = true;

        final HeightAnimation collapseAnimation = new HeightAnimation(view,collapsedHeight,expandedHeight,false);
        collapseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        collapseAnimation.setDuration(300);
        view.startAnimation(collapseAnimation);

        view.setTag(Boolean.TRUE);

        final ImageView chevron = (ImageView)view.findViewById(R.id.image_view_category_dropdown);
        chevron.animate().rotation(0);

        final ImageView rightCorner = (ImageView)view.findViewById(R.id.image_view_categories_right_corner);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rightCorner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        rightCorner.startAnimation(fadeOut);
    }

    /**
     * Animation that changes a view's layout height on each frame instead of scaling its drawing,
     * so the views below it are laid out again.
     */
    public final class HeightAnimation extends Animation {
        private final int collapsedHeight;
        private final int expandedHeight;
        private final View view;
        private final boolean expanding;

        public HeightAnimation(View v, int collapsedHeight, int expandedHeight, boolean expanding) {
            this.view = v;
            this.expanding = expanding;
            this.collapsedHeight = collapsedHeight;
            this.expandedHeight = expandedHeight;

        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        /**
         * Linear interpolation between the two heights. With collapsed 136 px and expanded 400 px,
         * expanding at time 0.5 gives 136 + 264 × 0.5 = 268 px, and collapsing at 0.25 gives 136 +
         * 264 × 0.75 = 334 px; the int cast truncates fractions.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newHeight;
            if(expanding) {
                newHeight = (int) (collapsedHeight + (expandedHeight - collapsedHeight) * interpolatedTime);
            } else {
                newHeight = (int) (collapsedHeight + (expandedHeight - collapsedHeight) * (1 - interpolatedTime));
            }

            view.getLayoutParams().height = newHeight;
            // Changing the layout params has no visible effect until a layout pass, so one is
            // requested on every frame.
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }


    }
}
