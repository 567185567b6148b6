/*
 * Shows one of four child views (landing, loading, content or empty) through a ViewFlipper, each
 * child inflated from a layout id given as an XML attribute. The constructor reads the four layout
 * ids. onFinishInflate inflates and adds the children in that order and records where each one
 * sits. showContent and showEmpty post a switch to the stored index, so callers on other threads,
 * such as search callbacks, can use them.
 */
package com.zalrefen.sing.searchImage.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import com.zalrefen.sing.R;

public class StateView extends ViewFlipper {
     private View emptyView;
     private View loadingView;
     private View contentView;
     private View landingView;
     /**
      * These are child positions from indexOfChild, which gives -1 for a view that is not yet a
      * child.
      */
     private int emptyIndex;
     private int contentIndex;
     private int loadingIndex;
     private int landingIndex;
     private boolean hasAttributes;
     private int emptyLayoutRes;
     private int loadingLayoutRes;
     private int contentLayoutRes;
     private int landingLayoutRes;

    public StateView(Context context, AttributeSet attr) {
        super(context, attr);
        this.readAttributes(context, attr);
    }

    /**
     * Inflates with attachToRoot false, so the view gets layout params from this parent but is
     * added explicitly. The indexes are refreshed after each add.
     */
    private View inflateChild(int layoutRes) {
        View view = LayoutInflater.from(this.getContext()).inflate(layoutRes, this, false);
        this.addView(view);
        this.updateChildIndexes();
        return view;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        this.hasAttributes = attrs != null;
        if (attrs != null) {
            // A missing attribute yields resource id 0.
            TypedArray attributes = this.getContext().getApplicationContext().obtainStyledAttributes(attrs, R.styleable.STATE_VIEW);
            this.landingLayoutRes = attributes.getResourceId(R.styleable.STATE_VIEW_landingLayout, 0);
            this.loadingLayoutRes = attributes.getResourceId(R.styleable.STATE_VIEW_loadingLayout, 0);
            this.contentLayoutRes = attributes.getResourceId(R.styleable.STATE_VIEW_contentLayout, 0);
            this.emptyLayoutRes = attributes.getResourceId(R.styleable.STATE_VIEW_emptyLayout, 0);
            // The TypedArray is recycled once the four ids have been copied into fields.
            attributes.recycle();
        }
    }
    protected void updateChildIndexes() {
        // Indexes are looked up, not hard-coded, because any children declared in XML come first
        // and shift them. With no such children, landing ends at 0, loading at 1, content at 2 and
        // empty at 3.
        this.landingIndex = this.indexOfChild(this.landingView);
        this.loadingIndex = this.indexOfChild(this.loadingView);
        this.contentIndex = this.indexOfChild(this.contentView);
        this.emptyIndex = this.indexOfChild(this.emptyView);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.landingView = this.inflateChild(this.landingLayoutRes);
        this.loadingView = this.inflateChild(this.loadingLayoutRes);
        this.contentView = this.inflateChild(this.contentLayoutRes);
        this.emptyView = this.inflateChild(this.emptyLayoutRes);
        this.updateChildIndexes();
    }

    public void showContent() {
        // The switch is queued on the view's UI thread, so it runs later and in order with other
        // posted switches; the last one posted wins.
        this.post(new Runnable() {
            @Override
            public void run() {
                StateView.this.setDisplayedChild(StateView.this.contentIndex);
            }
        });
    }

    public void showEmpty() {
        this.post(new Runnable() {
            @Override
            public void run() {
                StateView.this.setDisplayedChild(StateView.this.emptyIndex);
            }
        });
    }

    public View getContentView() {
        return contentView;
    }

    public View getEmptyView() {
        return emptyView;
    }

    public View getLandingView() {
        return landingView;
    }

    public View getLoadingView() {
        return loadingView;
    }
}
