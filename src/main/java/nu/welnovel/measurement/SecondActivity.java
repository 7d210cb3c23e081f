/*
 * Secondary screen that shows a banner and hosts one fragment chosen by the "fragment" intent
 * extra: "group" opens the group editor and "measured" opens the measurement list built from the
 * unit extras. Picking a measurement returns its row id to the calling activity as a RESULT_OK
 * result and closes this screen.
 */
package nu.welnovel.measurement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.ads.AdHelper;
import app.ads.AdType;
import nu.welnovel.measurement.group.editor.GroupEditorFragment;
import nu.welnovel.measurement.screen.MeasureListFragment;
import nu.welnovel.measurement.util.MeasureUnit;

public class SecondActivity extends AppCompatActivity {
    /**
     * Sends the chosen row id back under the "rowId" extra and finishes, so the caller receives it
     * in its activity result.
     */
    private final MeasureListFragment.MeasureSelectionListener selectionListener = new MeasureListFragment.MeasureSelectionListener() {
        @Override
        public void onMeasureSelected(int rowId) {
            Intent intent = new Intent();
            intent.putExtra("rowId", rowId);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private void setupToolbar() {
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        setupToolbar();

        // A banner failure is only printed, so the screen still opens without an ad.
        try {
            FrameLayout adLayout = findViewById(R.id.flAds);
            String id = "ca-app-pub-0000000000000000/0000000000";
            AdHelper.loadBanner(AdType.BANNER, adLayout, id, getWindowManager());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        String type = intent.getStringExtra("fragment");
        // With no "fragment" extra the screen closes at once, although the banner load above has
        // already started. An unrecognised value adds no fragment and leaves the content area
        // empty.
        if (type == null) {
            finish();
        } else {
            // Fragments are added only on a fresh start; after recreation the fragment manager
            // restores the fragment already in the container.
            if (savedInstanceState == null) {
                if (type.equals("group")) {
                    GroupEditorFragment fragment = GroupEditorFragment.newInstance();
                    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                    trans.add(R.id.contentContainer, fragment);
                    trans.commit();
                } else if (type.equals("measured")) {
                    // The two unit strings are passed as given, and the two enum extras are cast
                    // to MeasureUnit.
                    MeasureListFragment fragment = MeasureListFragment.newInstance(
                            getIntent().getStringExtra("unitArea"),
                            getIntent().getStringExtra("unitDistance"),
                            (MeasureUnit) getIntent().getSerializableExtra("areaUnitEnum"),
                            (MeasureUnit) getIntent().getSerializableExtra("distanceUnitEnum")
                    );
                    fragment.setListener(selectionListener);

                    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                    trans.add(R.id.contentContainer, fragment);
                    trans.commit();
                }
            } else if (getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof MeasureListFragment) {
                // A restored list does not keep its listener, so it is given it again.
                ((MeasureListFragment) getSupportFragmentManager().findFragmentById(R.id.contentContainer)).setListener(selectionListener);
            }
        }
    }

    /**
     * Every item, including the Up arrow enabled in setupToolbar, is left to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }
}
