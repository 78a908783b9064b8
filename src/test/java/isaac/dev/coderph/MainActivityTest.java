/*
 * Runs MainActivity under Robolectric and drives the Custom Tweaks form as a user would: it seeds
 * the "CustomNetwork" preference, builds the activity, then finds views by walking the view tree,
 * clicks buttons and presses dialog buttons. Each test then checks the stored JSON, the list
 * adapter, the latest toast or the latest dialog. Seeding must happen before start builds the
 * activity, because onCreate loads the list at once, and idle must run after each click so that
 * posted work such as showing dialogs completes before the checks.
 */
package isaac.dev.coderph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.pub.isvdev.myvipplus.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the Custom Tweaks form, run from MainActivity as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Two entries whose VPNMod values 0 and 3 let tests check that a tweak's mode is restored and
     * kept.
     */
    private static final String TWO_TWEAKS = "[" + tweak("First", 0) + "," + tweak("Second", 3) + "]";
    private MainActivity activity;

    private static String tweak(String name, int vpnMod) {
        // Built by concatenation without escaping, so names must not contain quotes or
        // backslashes; Sni becomes "sni." plus the name, which the edit test checks.
        return "{\"Name\":\"" + name + "\",\"Info\":\"i\",\"FrontQuery\":\"f\",\"BackQuery\":\"b\","
                + "\"HttpPayload\":\"h\",\"SslPayload\":\"s\",\"Sni\":\"sni." + name + "\","
                + "\"Direct\":\"d\",\"DefaultProxy\":true,\"CustomProxy\":\"\",\"VPNMod\":" + vpnMod + "}";
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String stored() {
        // Null, not "[]", while nothing has ever been saved, so tests can tell a rejected save
        // from an empty array.
        return prefs().getString("CustomNetwork", null);
    }

    private ListView start(String stored) {
        if (stored != null) {
            // commit writes synchronously, so the value is present when onCreate reads it on the
            // next line.
            prefs().edit().putString("CustomNetwork", stored).commit();
        }
        // setup runs the activity through create, start and resume, so the list is already filled
        // on return.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return find(activity.getWindow().getDecorView(), ListView.class).get(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first with each parent before its children, so index 0 is the first match in layout
     * order.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private Dialog openNew() {
        // Index 0 is Add Tweak because it is added to the layout before the list.
        find(activity.getWindow().getDecorView(), Button.class).get(0).performClick();
        idle();
        // Stays null when no dialog has been shown, which the test for bad stored text relies on.
        return ShadowDialog.getLatestDialog();
    }

    private static TextInputLayout row(Dialog dialog, String hint) {
        for (TextInputLayout layout : find(dialog.getWindow().getDecorView(), TextInputLayout.class)) {
            // String.valueOf turns a missing hint into the text "null" rather than throwing.
            if (hint.equals(String.valueOf(layout.getHint()))) {
                return layout;
            }
        }
        throw new AssertionError("no field " + hint);
    }

    private static EditText field(Dialog dialog, String hint) {
        return row(dialog, hint).getEditText();
    }

    private static <T extends View> T first(Dialog dialog, Class<T> type) {
        return find(dialog.getWindow().getDecorView(), type).get(0);
    }

    private static void press(Dialog dialog, int button) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    private static void save(Dialog dialog) {
        press(dialog, Dialog.BUTTON_POSITIVE);
    }

    private static void assertShown(Dialog dialog, boolean http, boolean ssl, boolean sni, boolean direct) {
        assertEquals(http, row(dialog, "HTTP Payload").getVisibility() == View.VISIBLE);
        assertEquals(ssl, row(dialog, "SSL Payload").getVisibility() == View.VISIBLE);
        assertEquals(sni, row(dialog, "SNI Hostname").getVisibility() == View.VISIBLE);
        assertEquals(direct, row(dialog, "OpenVPN Header").getVisibility() == View.VISIBLE);
    }

    @Test
    public void startShowsSavedTweakNames() {
        ListView list = start(TWO_TWEAKS);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("First", list.getAdapter().getItem(0));
        assertEquals("Second", list.getAdapter().getItem(1));
    }

    @Test
    public void addTweakAppendsEntryAndReloadsList() throws Exception {
        ListView list = start(TWO_TWEAKS);
        Dialog dialog = openNew();
        field(dialog, "Tweak Name").setText("Third");
        save(dialog);
        JSONArray tweaks = new JSONArray(stored());
        assertEquals(3, tweaks.length());
        assertEquals("Third", tweaks.getJSONObject(2).getString("Name"));
        assertTrue(tweaks.getJSONObject(2).getBoolean("DefaultProxy"));
        assertEquals("Third", list.getAdapter().getItem(2));
        assertEquals("Tweaks Added Successfully.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tappedRowOpensItsFieldsAndSaveReplacesItInPlace() throws Exception {
        ListView list = start(TWO_TWEAKS);
        // Position 1 is the "Second" row, so the form should open with that entry's values.
        list.performItemClick(null, 1, 1);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Second", field(dialog, "Tweak Name").getText().toString());
        assertEquals("sni.Second", field(dialog, "SNI Hostname").getText().toString());
        // The spinner position equals the stored VPNMod, here 3.
        assertEquals(3, first(dialog, Spinner.class).getSelectedItemPosition());
        // Mode 3 shows only the SSL Payload and SNI Hostname rows.
        assertShown(dialog, false, true, true, false);
        field(dialog, "Tweak Name").setText("Renamed");
        save(dialog);
        JSONArray tweaks = new JSONArray(stored());
        assertEquals(2, tweaks.length());
        assertEquals("First", tweaks.getJSONObject(0).getString("Name"));
        assertEquals("Renamed", tweaks.getJSONObject(1).getString("Name"));
        // Saving an edit keeps the mode and changes only the typed fields.
        assertEquals(3, tweaks.getJSONObject(1).getInt("VPNMod"));
        assertEquals("Renamed", list.getAdapter().getItem(1));
    }

    @Test
    public void protocolModeShowsItsOwnRowsOnNewTweak() {
        start(null);
        Dialog dialog = openNew();
        Spinner modes = first(dialog, Spinner.class);
        // Six modes in all; a new tweak starts with only the OpenVPN Header row visible.
        assertEquals(6, modes.getCount());
        assertShown(dialog, false, false, false, true);
        AppCompatCheckBox defaultProxy = first(dialog, AppCompatCheckBox.class);
        // Mode 5 shows the HTTP, SSL and SNI rows and leaves Default Proxy enabled; mode 1 below
        // shows only SNI and disables that checkbox.
        modes.setSelection(5);
        idle();
        assertShown(dialog, true, true, true, false);
        assertTrue(defaultProxy.isEnabled());
        modes.setSelection(1);
        idle();
        assertShown(dialog, false, false, true, false);
        assertFalse(defaultProxy.isEnabled());
    }

    @Test
    public void defaultProxyUncheckedNeedsCustomProxy() throws Exception {
        start(null);
        Dialog dialog = openNew();
        EditText proxy = field(dialog, "Custom Proxy (host:port)");
        // The proxy field stays disabled while Default Proxy is checked, as it is on a new tweak.
        assertFalse(proxy.isEnabled());
        first(dialog, AppCompatCheckBox.class).performClick();
        assertTrue(proxy.isEnabled());
        field(dialog, "Tweak Name").setText("Proxied");
        save(dialog);
        // An empty custom proxy blocks the save: the form stays open and stored stays null until a
        // host:port is typed.
        assertEquals("Custom Squid is empty!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(stored());
        proxy.setText("proxy.example:8080");
        save(dialog);
        JSONObject saved = new JSONArray(stored()).getJSONObject(0);
        assertFalse(saved.getBoolean("DefaultProxy"));
        assertEquals("proxy.example:8080", saved.getString("CustomProxy"));
    }

    @Test
    public void saveWithoutNameKeepsFormOpen() {
        start(null);
        Dialog dialog = openNew();
        save(dialog);
        assertEquals("Tweak Name is empty!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(stored());
    }

    private static void assertPreview(Dialog form, String hint, String typed, String title, String sent) {
        field(form, hint).setText(typed);
        // The preview icon is the first ImageView inside that field's TextInputLayout.
        find(row(form, hint), ImageView.class).get(0).performClick();
        idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        // alertTitle comes from the app's generated R, where the support dialog's title lives.
        assertEquals(title, ((TextView) preview.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(sent, ((TextView) preview.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void payloadIconShowsPayloadAsSent() {
        start(null);
        Dialog form = openNew();
        // Mode 2 is selected before the HTTP Payload row is used.
        first(form, Spinner.class).setSelection(2);
        idle();
        assertPreview(form, "HTTP Payload", "GET / HTTP/1.1[crlf]Host: a.example[crlf][crlf]",
                "Payload Preview", "GET / HTTP/1.1\r\nHost: a.example\r\n\r\n");
    }

    @Test
    public void headerIconShowsHeaderAsSent() {
        start(null);
        // The new form's starting mode already shows the header row, so no mode change is needed.
        assertPreview(openNew(), "OpenVPN Header", "CONNECT [host_port][lf]X: y",
                "Header Preview", "CONNECT [host_port]\nX: y");
    }

    @Test
    public void cancelClosesFormAndStoresNothing() {
        start(TWO_TWEAKS);
        Dialog dialog = openNew();
        field(dialog, "Tweak Name").setText("Dropped");
        press(dialog, Dialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // Stored text still equals the seed exactly, so cancel wrote nothing.
        assertEquals(TWO_TWEAKS, stored());
    }

    @Test
    public void preferenceOneShowsArrayInsteadOfStoring() throws Exception {
        start(TWO_TWEAKS);
        // Set after start so that only the save is affected, not the initial load.
        prefs().edit().putBoolean("1", true).commit();
        Dialog dialog = openNew();
        field(dialog, "Tweak Name").setText("Shown");
        save(dialog);
        Dialog message = ShadowDialog.getLatestDialog();
        // The message text must parse as the full array, the two seeded entries plus the new one.
        JSONArray shown = new JSONArray(((TextView) message.findViewById(android.R.id.message)).getText().toString());
        assertEquals(3, shown.length());
        assertEquals("Shown", shown.getJSONObject(2).getString("Name"));
        assertEquals(TWO_TWEAKS, stored());
    }

    @Test
    public void storedTextNotAnArrayGivesErrorAndNoForm() {
        // A JSON object rather than an array, which both the list load and the form reject.
        start("{\"Name\":\"x\"}");
        // Clears the toast that onCreate's failed reload already showed, so the one checked next
        // comes from opening the form.
        ShadowToast.reset();
        assertNull(openNew());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
    }
}
