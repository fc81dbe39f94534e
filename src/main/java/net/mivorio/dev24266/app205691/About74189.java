/*
 * Builds an about screen from string resources: the name, title and description text views, and
 * five link icons. An icon is shown and given a click listener only when its URL resource is not
 * empty, and each tap goes through openUrl. openUrl sends deep links and ordinary URLs down
 * different launch paths and shows a toast when the launch fails. A content ad is loaded into the
 * same container in onCreate and again in onDelayedAdLoad. Checks on whether the parent is
 * reachable go through one static helper shared by every instance.
 */
package net.mivorio.dev24266.app205691;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About74189 extends MivorioActivity {

    /**
     * Static, so one helper instance serves every instance of this activity.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * The value -1 marks the index as not yet resolved. onCreate fills it in once and never
     * overwrites a value that is already set.
     */
    int parentIndex = -1;

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "About";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev24266.app205691.R.string.About74189_activity_title);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected boolean isParentReachable() {
        // Passes this activity and the fixed "material" key to the shared helper and returns
        // whatever it decides.
        return parentChecker.isParentReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string array resource, so changing them
        // means changing resources, not code.
        return getResources().getStringArray(net.mivorio.dev24266.app205691.R.array.activity_000_classes);
    }

    protected void setContentView() {
        setContentView(net.mivorio.dev24266.app205691.R.layout.about_us_main);
    }


    private int savedIndex = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ThemeHelper.applyTheme(this);

        // The resolver is called only while the index is still -1, so an index that is already set
        // survives this call.
        if (parentIndex == -1)
            parentIndex = ActivityIdResolver.resolve(this);

        setToolbarTitle(net.mivorio.dev24266.app205691.R.string.About74189_activity_title);

        TextView textView;
        String viewString;

        textView = (TextView) findViewById(net.mivorio.dev24266.app205691.R.id.name);
        if (null != textView) {
            viewString = getString(net.mivorio.dev24266.app205691.R.string.About74189_name);
            // An empty resource leaves the view untouched, with the layout's own text and
            // visibility. Only a non-empty string sets the text and forces the view visible.
            if (!viewString.equals("")) {
                textView.setText(viewString);
                textView.setVisibility(View.VISIBLE);
            }
        }

        textView = (TextView) findViewById(net.mivorio.dev24266.app205691.R.id.title);
        if (null != textView) {
            viewString = getString(net.mivorio.dev24266.app205691.R.string.About74189_title);
            if (!viewString.equals("")) {
                textView.setText(viewString);
                textView.setVisibility(View.VISIBLE);
            }
        }

        textView = (TextView) findViewById(net.mivorio.dev24266.app205691.R.id.description);
        if (null != textView) {
            viewString = getString(net.mivorio.dev24266.app205691.R.string.About74189_description);
            if (!viewString.equals("")) {
                // The description is parsed as HTML, so markup in the resource shows as styled
                // text rather than literal tags.
                textView.setText(Html.fromHtml(viewString));
                textView.setVisibility(View.VISIBLE);
            }
        }

        // The enclosing layout is made visible only by an icon whose URL is non-empty. For
        // example, if only the website string is set, the layout and the website icon become
        // visible and the other four icons keep their layout visibility. If all five URLs are
        // empty, the layout is never touched.
        RelativeLayout buttonLayout = (RelativeLayout) findViewById(net.mivorio.dev24266.app205691.R.id.buttonLayout);
        if (null != buttonLayout) {

            ImageView imageView;

            imageView = (ImageView) findViewById(net.mivorio.dev24266.app205691.R.id.aboutUsFacebook);
            if (null != imageView) {
                // Declared final so the anonymous click listener can capture it. Each icon block
                // declares its own url, so every listener keeps its own value.
                final String url = getString(net.mivorio.dev24266.app205691.R.string.About74189_facebook);
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }

            imageView = (ImageView) findViewById(net.mivorio.dev24266.app205691.R.id.aboutUsTwitter);
            if (null != imageView) {
                final String url = getString(net.mivorio.dev24266.app205691.R.string.About74189_twitter);
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }

            imageView = (ImageView) findViewById(net.mivorio.dev24266.app205691.R.id.aboutUsLinkedIn);
            if (null != imageView) {
                final String url = getString(net.mivorio.dev24266.app205691.R.string.About74189_linkedin);
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }

            imageView = (ImageView) findViewById(net.mivorio.dev24266.app205691.R.id.aboutUsGooglePlus);
            if (null != imageView) {
                final String url = getString(net.mivorio.dev24266.app205691.R.string.About74189_googleplus);
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }

            imageView = (ImageView) findViewById(net.mivorio.dev24266.app205691.R.id.aboutUsWebsite);
            if (null != imageView) {
                final String url = getString(net.mivorio.dev24266.app205691.R.string.About74189_website);
                if (!url.equals("")) {
                    buttonLayout.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openUrl(url);
                        }
                    });
                }
            }
        }

        // Content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(net.mivorio.dev24266.app205691.R.id.contentAdLayout);
        // Passes the container even when findViewById returned null, because there is no null
        // check here.
        AdLoader.loadAd(this, contentAdLayout);
    }

    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onDelayedAdLoad() {

        // The superclass handling runs first, and then the ad is loaded into the same container
        // that onCreate used.
        super.onDelayedAdLoad();

        // Content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(net.mivorio.dev24266.app205691.R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public final void openUrl(String url) {

        // Parses the string and asks UrlLauncher whether it is a deep link. That answer decides
        // which launch path is used and how a failure is reported.
        if (!UrlLauncher.isDeepLink(Uri.parse(url))) {
            try {
                // Failure on this path is signalled only by ActivityNotFoundException. Any other
                // exception from the launch propagates to the caller.
                UrlLauncher.openUrl(this, url);
            } catch (ActivityNotFoundException e) {
                // Uses a fixed message that does not include the URL.
                Toast.makeText(this, net.mivorio.dev24266.app205691.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        } else {
            // On the deep-link path the launcher reports failure by returning false rather than by
            // throwing.
            if (!UrlLauncher.openUri(this, Uri.parse(url))) {
                // The failed URL is formatted into the message through the resource's format
                // argument.
                Toast.makeText(this, getString(net.mivorio.dev24266.app205691.R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
