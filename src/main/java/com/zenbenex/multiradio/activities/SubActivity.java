package com.zenbenex.multiradio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Shows one fragment, named by its class, under a given title and icon.
 */
public class SubActivity extends AppCompatActivity {
    private static final String EXTRA_FRAGMENT = "fragment";
    private static final String EXTRA_TAG = "tag";
    private static final String EXTRA_ARGS = "args";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_ICON = "icon";

    public static void startSubActivity(Activity activity, String fragmentClassName, String tag,
                                        Bundle args, int titleRes, int iconRes) {
        Intent intent = new Intent(activity, SubActivity.class)
                .putExtra(EXTRA_FRAGMENT, fragmentClassName)
                .putExtra(EXTRA_TAG, tag)
                .putExtra(EXTRA_ARGS, args)
                .putExtra(EXTRA_TITLE, titleRes)
                .putExtra(EXTRA_ICON, iconRes);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getIntExtra(EXTRA_TITLE, 0));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(intent.getIntExtra(EXTRA_ICON, 0));
        }
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), intent.getStringExtra(EXTRA_FRAGMENT));
            fragment.setArguments(intent.getBundleExtra(EXTRA_ARGS));
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, intent.getStringExtra(EXTRA_TAG))
                    .commit();
        }
    }
}
