/*
 * newInstance() stores the page data in the arguments, and onCreateView() builds the page from
 * them, taking the photo from the shared PhotoHelper cache or letting an ImageLoadTask fill the
 * image later. The caption's visibility is kept both in the arguments and on captionView.
 * setCaptionVisible() records it in the arguments when they exist and touches the view only while
 * one exists, so a page whose view is made later starts in the latest state. onDestroyView() drops
 * the view reference to mark that no view exists.
 */
package net.mivorio.dev24266.app205691;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a photo pager: the asset photo with its title and caption. A long press on the
 * photo opens the screen's context menu.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTION_VISIBLE = "captionVisible";
    private static final long CAPTION_FADE_MS = 300;

    /** Kept only while this instance lives; a fragment restored from state asks for the helper again. */
    private PhotoHelper photoHelper;
    private TextView captionView;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
            boolean captionVisible, PhotoHelper helper) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTION_VISIBLE, captionVisible);
        fragment.setArguments(args);
        fragment.photoHelper = helper;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        captionView = (TextView) view.findViewById(R.id.caption);

        String assetPath = args.getString(ARG_ASSET_PATH);
        if (photoHelper == null) {
            photoHelper = PhotoHelper.getInstance(getActivity());
        }
        // The tag is set before the task can run so its main-thread check finds this path, and a
        // cache hit clears it at once because no load is pending.
        imageView.setTag(assetPath);
        BitmapDrawable drawable = photoHelper.loadDrawable(assetPath, new ImageLoadTask(imageView, assetPath));
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            imageView.setTag(null);
        }
        registerForContextMenu(imageView);

        titleView.setText(args.getString(ARG_TITLE));
        captionView.setText(args.getString(ARG_CAPTION));
        // The first state is applied without a fade, since the view is only now appearing.
        applyCaption(args.getBoolean(ARG_CAPTION_VISIBLE), false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        captionView = null;
    }

    /**
     * Shows or hides the caption; with animate it fades. Pages whose view does not exist yet show
     * the new state once it is made.
     */
    public void setCaptionVisible(boolean visible, boolean animate) {
        Bundle args = getArguments();
        if (args != null) {
            args.putBoolean(ARG_CAPTION_VISIBLE, visible);
        }
        if (captionView != null) {
            applyCaption(visible, animate);
        }
    }

    private void applyCaption(boolean visible, boolean animate) {
        final TextView caption = captionView;
        // An empty caption stays hidden even when asked to show.
        boolean shown = visible && caption.getText().length() > 0;
        // Stops any fade still running so it does not keep changing alpha against the new state.
        caption.animate().cancel();
        if (!animate) {
            // Alpha goes back to 1 in case a fade was stopped halfway.
            caption.setAlpha(1f);
            caption.setVisibility(shown ? View.VISIBLE : View.GONE);
        } else if (shown) {
            caption.setAlpha(0f);
            caption.setVisibility(View.VISIBLE);
            caption.animate().alpha(1f).setDuration(CAPTION_FADE_MS);
        } else {
            // The caption stays visible while it fades out and becomes GONE only at the end, with
            // alpha reset to 1 so a later show without a fade is opaque.
            caption.animate().alpha(0f).setDuration(CAPTION_FADE_MS).withEndAction(new Runnable() {
                public void run() {
                    caption.setVisibility(View.GONE);
                    caption.setAlpha(1f);
                }
            });
        }
    }
}
