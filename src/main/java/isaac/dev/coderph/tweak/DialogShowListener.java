/*
 * Carries the editor's form widgets, the parsed tweak array, the target index, the new-or-edit
 * mode and the store from CustomTweakEditor to the save handler. Once the dialog is on screen, it
 * attaches that handler to the SAVE button. It does no work of its own until onShow, and
 * SaveClickListener later reads all of its fields directly.
 */
package isaac.dev.coderph.tweak;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.widget.Button;
import android.widget.Spinner;

import org.json.JSONArray;

class DialogShowListener implements DialogInterface.OnShowListener {
    final CustomTweakEditor editor;
    final AppCompatEditText nameInput;
    final AppCompatEditText infoInput;
    final AppCompatEditText frontQueryInput;
    final AppCompatEditText backQueryInput;
    final AppCompatEditText httpPayloadInput;
    final AppCompatEditText sslPayloadInput;
    final AppCompatEditText sniInput;
    final AppCompatEditText directInput;
    final AppCompatEditText proxyInput;
    final Spinner modeSpinner;
    final AppCompatCheckBox defaultProxyBox;
    /**
     * 0 makes a save append a new tweak; any other value makes it replace the element at index.
     */
    final int mode;
    /**
     * The same array object the editor parsed, so writes made by the save handler change it for
     * both classes.
     */
    final JSONArray tweaks;
    /**
     * Array index of the tweak being edited; the save handler ignores it when mode is 0.
     */
    final int index;
    final PrefStore prefStore;

    DialogShowListener(final CustomTweakEditor editor,
                       final AppCompatEditText nameInput,
                       final AppCompatEditText infoInput,
                       final AppCompatEditText frontQueryInput,
                       final AppCompatEditText backQueryInput,
                       final AppCompatEditText httpPayloadInput,
                       final AppCompatEditText sslPayloadInput,
                       final AppCompatEditText sniInput,
                       final AppCompatEditText directInput,
                       final AppCompatEditText proxyInput,
                       final Spinner modeSpinner,
                       final AppCompatCheckBox defaultProxyCheck,
                       final int mode,
                       final JSONArray tweakConf,
                       final int position,
                       final PrefStore prefStore) {
        this.editor = editor;
        this.nameInput = nameInput;
        this.infoInput = infoInput;
        this.frontQueryInput = frontQueryInput;
        this.backQueryInput = backQueryInput;
        this.httpPayloadInput = httpPayloadInput;
        this.sslPayloadInput = sslPayloadInput;
        this.sniInput = sniInput;
        this.directInput = directInput;
        this.proxyInput = proxyInput;
        this.modeSpinner = modeSpinner;
        this.defaultProxyBox = defaultProxyCheck;
        this.mode = mode;
        this.tweaks = tweakConf;
        this.index = position;
        this.prefStore = prefStore;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        // getButton returns the button only once the dialog exists and is shown, which is why the
        // handler is attached here. Setting the button's click listener directly replaces
        // AlertDialog's own handling, so the dialog no longer closes by itself on SAVE.
        Button btnSave = editor.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnSave.setOnClickListener(new SaveClickListener(this));
    }
}
