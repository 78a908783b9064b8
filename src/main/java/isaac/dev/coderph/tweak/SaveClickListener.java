/*
 * Handles the SAVE button: reads every form field through the DialogShowListener, validates the
 * name and proxy, and builds a new JSON object for the tweak. It writes that object into the
 * shared array, then persists the whole array or passes it on through PrefStore. Finally it
 * reloads MainActivity's networks and closes the dialog. A failed check or an exception shows a
 * toast and leaves the dialog open for correction.
 */
package isaac.dev.coderph.tweak;

import android.view.View;

import isaac.dev.coderph.MainActivity;

import org.json.JSONObject;

class SaveClickListener implements View.OnClickListener {
    final DialogShowListener listener;

    SaveClickListener(DialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        String name = listener.nameInput.getText().toString();
        String desc = listener.infoInput.getText().toString();
        String front = listener.frontQueryInput.getText().toString();
        String back = listener.backQueryInput.getText().toString();
        String http = listener.httpPayloadInput.getText().toString();
        String ssl = listener.sslPayloadInput.getText().toString();
        String sni = listener.sniInput.getText().toString();
        String openvpn = listener.directInput.getText().toString();
        String squid = listener.proxyInput.getText().toString();
        // The spinner position is saved as VPNMod, so it follows the order of the editor's
        // protocolModes list.
        int mod = listener.modeSpinner.getSelectedItemPosition();
        // Only two checks run. The name must be non-empty, and the proxy must be non-empty
        // whenever the default-proxy box is unchecked. The proxy check follows the box's checked
        // state even in modes 1 and 3, where the box and field are disabled: with the box left
        // unchecked and the field empty, the save is refused.
        if (name.isEmpty()) {
            listener.editor.showToast("Tweak Name is empty!");
        } else if (!listener.defaultProxyBox.isChecked() && squid.isEmpty()) {
            listener.editor.showToast("Custom Squid is empty!");
        } else {
            try {
                // A new object is built on every save, so any keys an edited tweak had that are
                // not written here are dropped. Fields hidden by the current mode are still saved
                // with whatever text they hold.
                JSONObject tweak = new JSONObject();
                tweak.put("Name", name);
                tweak.put("Info", desc);
                tweak.put("FrontQuery", front);
                tweak.put("BackQuery", back);
                tweak.put("HttpPayload", http);
                tweak.put("SslPayload", ssl);
                tweak.put("Sni", sni);
                tweak.put("Direct", openvpn);
                tweak.put("DefaultProxy", listener.defaultProxyBox.isChecked());
                tweak.put("CustomProxy", squid);
                // These four keys get the same fixed values on every save, overwriting whatever an
                // edited tweak had stored.
                tweak.put("useWss", false);
                tweak.put("WssPort", "80");
                tweak.put("UDPMod", false);
                tweak.put("VPNMod", mod);
                tweak.put("CustomTweak", true);
                // Mode 0 appends, so a three-element array gains index 3. Otherwise the element at
                // index is replaced: index 1 swaps out the second tweak. The shared array changes
                // in place before it is persisted.
                if (listener.mode == 0){
                    listener.tweaks.put(tweak);
                }else{
                    listener.tweaks.put(listener.index,tweak);
                }
                // When isEnabled("1") is true, the serialized array goes to showMessage and save
                // is not called.
                if (listener.prefStore.isEnabled("1")) {
                    listener.prefStore.showMessage(listener.tweaks.toString());
                } else {
                    listener.prefStore.save(listener.tweaks.toString());
                }
                // Runs after the array has been handed to PrefStore. The same success text appears
                // for both new and edited tweaks.
                MainActivity.reloadNetworks();
                MainActivity.showToast("Tweaks Added Successfully.");
                listener.editor.dismiss();
            } catch (Exception e) {
                listener.editor.showToast("Error: " + e.getMessage());
            }
        }
    }
}
