/*
 * Builds the start screen in code: an Add Tweak button above a list of tweak names read as a JSON
 * array from the "CustomNetwork" preference through PrefStore. Both controls open the Custom
 * Tweaks form through openEditor. A new tweak uses position 0 and mode 0, and a tapped row uses
 * its index and mode 1. The static activity field lets the form call reloadNetworks and showToast
 * without a reference, so onCreate must have run before either is called.
 */
package isaac.dev.coderph;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import isaac.dev.coderph.tweak.CustomTweakEditor;
import isaac.dev.coderph.tweak.PrefStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's start: the saved tweaks' names and an "Add Tweak" button. Tapping a row edits that
 * tweak.
 */
public class MainActivity extends AppCompatActivity {
    // The running activity, for the static calls that the Custom Tweaks form makes after a save.
    private static MainActivity activity;
    private ArrayAdapter<String> networksAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before reloadNetworks on the last line of onCreate, which reads the static
        // field rather than this.
        activity = this;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        //Add
        Button addButton = new Button(this);
        addButton.setText("Add Tweak");
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 with mode 0 opens an empty form; the tests expect its save to append
                // a new entry at the end of the stored array.
                openEditor(0, 0);
            }
        });
        //Tweaks
        networksAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        ListView networksList = new ListView(this);
        networksList.setAdapter(networksAdapter);
        networksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row index i is also the tweak's index in the stored array, because
                // reloadNetworks adds names in array order; tapping the second row passes 1, 1.
                openEditor(i, 1);
            }
        });
        linearLayout.addView(addButton);
        linearLayout.addView(networksList);
        setContentView(linearLayout);
        reloadNetworks();
    }

    private void openEditor(int position, int mode) {
        try {
            new CustomTweakEditor(this, position, mode).show();
        } catch (JSONException e) {
            showToast("Error: " + e.getMessage());
        }
    }

    /**
     * Reads the stored array again and shows each tweak's name.
     */
    public static void reloadNetworks() {
        // Cleared first so that repeated reloads after each save do not append duplicate names.
        activity.networksAdapter.clear();
        try {
            // With nothing stored, load returns "[]" and the list stays empty; stored text that is
            // not an array throws here and is reported as a toast.
            JSONArray tweakConf = new JSONArray(new PrefStore(activity, "CustomNetwork").load());
            for (int i = 0; i < tweakConf.length(); i++) {
                // Entries are read in order, so if one lacks "Name" the names before it stay
                // listed and the rest are skipped by the exception.
                activity.networksAdapter.add(tweakConf.getJSONObject(i).getString("Name"));
            }
        } catch (JSONException e) {
            showToast("Error: " + e.getMessage());
        }
    }

    public static void showToast(String message) {
        // Shows over whichever MainActivity last ran onCreate, since it uses the static field.
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
