/*
 * Builds the home list from the class names in R.array.home_classes: each name that loads as a
 * class becomes a row, titled through ActivityIdResolver, and a tap opens that class through
 * ActivityLauncher. The screens field and the title list grow in step, so a row's position indexes
 * both. The overridden hooks mark this screen as the top of the app, with no parent and no custom
 * window colour.
 */
package net.mivorio.dev24266.app205691;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: lists the screens that nothing else opens, by their titles, and opens the
 * tapped one. Up from every screen comes back here ({@code R.array.activity_000_classes}).
 */
public class Activity000 extends MivorioActivity {

    /**
     * Loaded classes in row order; row p opens screens.get(p).
     */
    private final List<Class<?>> screens = new ArrayList<Class<?>>();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        List<String> titles = new ArrayList<String>();
        String[] classNames = getResources().getStringArray(R.array.home_classes);
        for (int i = 0; i < classNames.length; i++) {
            try {
                // forName runs first, so a missing class throws before its title is added and
                // titles and screens keep the same length. The title is looked up by i, the index
                // in home_classes, not by row: if entry 1 is missing, entry 2 becomes row 1 but
                // keeps the title of index 2.
                screens.add(Class.forName(classNames[i]));
                titles.add(ActivityIdResolver.resolve(this, i));
            } catch (ClassNotFoundException e) {
                // A screen that is not part of this build is not listed.
            }
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityLauncher.launch(Activity000.this, new Intent(Activity000.this, screens.get(position)));
            }
        });
    }
}
