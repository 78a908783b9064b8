/*
 * Builds, in code, a scrollable form inside a non-cancelable AlertDialog that creates or edits one
 * entry of a JSON array of tweak settings, which a PrefStore named CustomNetwork loads. The
 * constructor parses that array, creates every input, and wires a protocol-mode spinner. The
 * spinner's selection shows or hides the payload, SNI and header sections and turns the proxy
 * controls on or off. With mode 0 the form starts blank with the default-proxy box checked; any
 * other mode fills it from the array element at position. Saving is left to a DialogShowListener,
 * which receives the widgets, the parsed array, the index and the store; callers then only need
 * show() and dismiss().
 */
package isaac.dev.coderph.tweak;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import app.pub.isvdev.myvipplus.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomTweakEditor {
    private AlertDialog.Builder dialogBuilder;
    /**
     * Package-private so the show listener can fetch the SAVE button from it; assigned only at the
     * end of the constructor, after every view has been built.
     */
    AlertDialog dialog;
    private Context context;
    /**
     * Spinner labels in a fixed order: an entry's position is the integer saved as VPNMod and read
     * back when editing, so reordering or inserting entries would change the meaning of every
     * stored tweak.
     */
    private ArrayList<String> protocolModes = new ArrayList<String>();

    /**
     * position is read only when mode is not 0 and must index an object in the stored array.
     * getJSONObject, getString, getInt and getBoolean throw JSONException for an out-of-range
     * index or a missing key, and the constructor passes that on. prefStore.load() must also
     * return text that parses as a JSON array, or the constructor throws before any view is built.
     */
    public CustomTweakEditor(final Context context, final int position, final int mode) throws JSONException {
        this.context = context;
        final PrefStore prefStore = new PrefStore(context, "CustomNetwork");
        // Parsed once here; this same array object is later handed to the save handler and changed
        // in place there.
        JSONArray tweakConf = new JSONArray(prefStore.load());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        ScrollView scrollView = new ScrollView(context);
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(30, 0, 30, 0);
        linearLayout.setLayoutParams(params);
        //Name
        TextInputLayout nameInputLayout = new TextInputLayout(context);
        final AppCompatEditText nameInput = new AppCompatEditText(context);
        nameInput.setHint("Tweak Name");
        nameInput.setSingleLine(true);
        //Desc
        TextInputLayout infoInputLayout = new TextInputLayout(context);
        final AppCompatEditText infoInput = new AppCompatEditText(context);
        infoInput.setHint("Tweak Info");
        infoInput.setSingleLine(true);
        //Front
        TextInputLayout frontQueryInputLayout = new TextInputLayout(context);
        final AppCompatEditText frontQueryInput = new AppCompatEditText(context);
        frontQueryInput.setHint("Front Query");
        frontQueryInput.setSingleLine(true);
        //Back
        TextInputLayout backQueryInputLayout = new TextInputLayout(context);
        final AppCompatEditText backQueryInput = new AppCompatEditText(context);
        backQueryInput.setHint("Back Query");
        backQueryInput.setSingleLine(true);
        //Http Payload
        final TextInputLayout httpPayloadInputLayout = new TextInputLayout(context);
        final AppCompatEditText httpPayloadInput = new AppCompatEditText(context);
        // TextInputLayout is a LinearLayout, so switching it to horizontal puts the payload field
        // and its help icon in one row instead of stacking them.
        httpPayloadInputLayout.setOrientation(LinearLayout.HORIZONTAL);
        httpPayloadInput.setHint("HTTP Payload");
        httpPayloadInput.setMaxLines(4);
        httpPayloadInput.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView httpHelp = new ImageView(context);
        httpHelp.setPadding(0, 50, 0, 0);
        httpHelp.setImageResource(R.drawable.et);
        httpHelp.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 6));
        // The preview gets the payload field itself rather than a snapshot of its text, so it
        // works on whatever the field holds when the icon is tapped.
        httpHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PayloadPreview(context, httpPayloadInput).show();
            }
        });
        //SSL Payload
        final TextInputLayout sslInputLayout = new TextInputLayout(context);
        final AppCompatEditText sslPayloadInput = new AppCompatEditText(context);
        sslInputLayout.setOrientation(LinearLayout.HORIZONTAL);
        sslPayloadInput.setHint("SSL Payload");
        sslPayloadInput.setMaxLines(4);
        sslPayloadInput.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView sslHelp = new ImageView(context);
        sslHelp.setPadding(0, 50, 0, 0);
        sslHelp.setImageResource(R.drawable.et);
        sslHelp.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 6));
        // Same pattern as the HTTP help icon, but bound to the SSL payload field.
        sslHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PayloadPreview(context, sslPayloadInput).show();
            }
        });
        //SNI
        final TextInputLayout sniInputLayout = new TextInputLayout(context);
        final AppCompatEditText sniInput = new AppCompatEditText(context);
        sniInput.setHint("SNI Hostname");
        sniInput.setSingleLine(true);
        //OPENVPN
        final TextInputLayout directInputLayout = new TextInputLayout(context);
        final AppCompatEditText directInput = new AppCompatEditText(context);
        // Horizontal for the same reason as the payload rows: the header field and its help icon
        // share one row.
        directInputLayout.setOrientation(LinearLayout.HORIZONTAL);
        directInput.setHint("OpenVPN Header");
        directInput.setMaxLines(5);
        directInput.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView openvpnHelp = new ImageView(context);
        openvpnHelp.setPadding(0, 50, 0, 0);
        openvpnHelp.setImageResource(R.drawable.et);
        openvpnHelp.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 6));
        // Opens a HeaderPreview rather than a PayloadPreview, bound to the OpenVPN header field.
        openvpnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new HeaderPreview(context, directInput).show();
            }
        });
        //Default Proxy
        final AppCompatCheckBox defProxyCheck = new AppCompatCheckBox(context);
        defProxyCheck.setText("Use default server and squid port");
        //Squid
        final TextInputLayout squidInputLayout = new TextInputLayout(context);
        final AppCompatEditText proxyInput = new AppCompatEditText(context);
        proxyInput.setHint("Custom Proxy (host:port)");
        // Checking the box disables the custom proxy section and unchecking enables it. The
        // listener also runs for the programmatic setChecked calls further down whenever they
        // change the state, and that sets the section's initial state.
        defProxyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    squidInputLayout.setEnabled(false);
                }else{
                    squidInputLayout.setEnabled(true);
                }
            }
        });
        //Protocol-Mode
        protocolModes.add("Direct Connection");
        protocolModes.add("Direct SSL/TLS");
        protocolModes.add("HTTP Proxy");
        protocolModes.add("SSL/TLS Payload");
        protocolModes.add("SSL/TLS Proxy");
        protocolModes.add("SSL/TLS Proxy + HTTP Proxy");
        TextInputLayout protoModeInputLayout = new TextInputLayout(context);
        final Spinner modeSpinner = new Spinner(context);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item, protocolModes);
        modeSpinner.setAdapter(modeAdapter);
        // Each index shows and enables only the sections its protocol mode uses and hides the
        // rest: 0 shows the OpenVPN header, 1 only SNI, 2 only the HTTP payload, 3 and 4 the SSL
        // payload plus SNI, and 5 both payloads plus SNI. Modes 1 and 3 also disable the
        // default-proxy box and the proxy section. The other modes enable the box and let its
        // checked state decide the proxy section; for example, index 2 with the box checked leaves
        // the proxy section disabled. The edit branch below repeats the same table, so any change
        // here must be made there too.
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {//direct
                    httpPayloadInputLayout.setVisibility(View.GONE);
                    httpPayloadInputLayout.setEnabled(false);
                    sslInputLayout.setVisibility(View.GONE);
                    sslInputLayout.setEnabled(false);
                    sniInputLayout.setVisibility(View.GONE);
                    sniInputLayout.setEnabled(false);
                    directInputLayout.setVisibility(View.VISIBLE);
                    directInputLayout.setEnabled(true);
                    defProxyCheck.setEnabled(true);
                    // Re-reads the box because the proxy section may have been disabled by a
                    // previous mode 1 or 3 selection and must now follow the checkbox again.
                    if (defProxyCheck.isChecked()) {
                        squidInputLayout.setEnabled(false);
                    } else {
                        squidInputLayout.setEnabled(true);
                    }
                }else if (i == 1) {//SSL/TLS
                    httpPayloadInputLayout.setVisibility(View.GONE);
                    httpPayloadInputLayout.setEnabled(false);
                    sslInputLayout.setVisibility(View.GONE);
                    sslInputLayout.setEnabled(false);
                    sniInputLayout.setVisibility(View.VISIBLE);
                    sniInputLayout.setEnabled(true);
                    directInputLayout.setVisibility(View.GONE);
                    directInputLayout.setEnabled(false);
                    defProxyCheck.setEnabled(false);
                    squidInputLayout.setEnabled(false);
                }else if (i == 2) {//HTTP Proxy
                    httpPayloadInputLayout.setVisibility(View.VISIBLE);
                    httpPayloadInputLayout.setEnabled(true);
                    sslInputLayout.setVisibility(View.GONE);
                    sslInputLayout.setEnabled(false);
                    sniInputLayout.setVisibility(View.GONE);
                    sniInputLayout.setEnabled(false);
                    directInputLayout.setVisibility(View.GONE);
                    directInputLayout.setEnabled(false);
                    defProxyCheck.setEnabled(true);
                    if (defProxyCheck.isChecked()) {
                        squidInputLayout.setEnabled(false);
                    } else {
                        squidInputLayout.setEnabled(true);
                    }
                }else if (i == 3) {//SSL/TLS Payload
                    httpPayloadInputLayout.setVisibility(View.GONE);
                    httpPayloadInputLayout.setEnabled(false);
                    sslInputLayout.setVisibility(View.VISIBLE);
                    sslInputLayout.setEnabled(true);
                    sniInputLayout.setVisibility(View.VISIBLE);
                    sniInputLayout.setEnabled(true);
                    directInputLayout.setVisibility(View.GONE);
                    directInputLayout.setEnabled(false);
                    defProxyCheck.setEnabled(false);
                    squidInputLayout.setEnabled(false);
                }else if (i == 4) {//SSL/TLS Proxy
                    httpPayloadInputLayout.setVisibility(View.GONE);
                    httpPayloadInputLayout.setEnabled(false);
                    sslInputLayout.setVisibility(View.VISIBLE);
                    sslInputLayout.setEnabled(true);
                    sniInputLayout.setVisibility(View.VISIBLE);
                    sniInputLayout.setEnabled(true);
                    directInputLayout.setVisibility(View.GONE);
                    directInputLayout.setEnabled(false);
                    defProxyCheck.setEnabled(true);
                    if (defProxyCheck.isChecked()) {
                        squidInputLayout.setEnabled(false);
                    } else {
                        squidInputLayout.setEnabled(true);
                    }
                } else if (i == 5) {//SSL/TLS Proxy + HTTP Proxy
                    httpPayloadInputLayout.setVisibility(View.VISIBLE);
                    httpPayloadInputLayout.setEnabled(true);
                    sslInputLayout.setVisibility(View.VISIBLE);
                    sslInputLayout.setEnabled(true);
                    sniInputLayout.setVisibility(View.VISIBLE);
                    sniInputLayout.setEnabled(true);
                    directInputLayout.setVisibility(View.GONE);
                    directInputLayout.setEnabled(false);
                    defProxyCheck.setEnabled(true);
                    if (defProxyCheck.isChecked()) {
                        squidInputLayout.setEnabled(false);
                    } else {
                        squidInputLayout.setEnabled(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The spinner sits in its own TextInputLayout so that it lines up with the text rows.
        protoModeInputLayout.addView(modeSpinner);
        //---Input layouts
        nameInputLayout.addView(nameInput);
        infoInputLayout.addView(infoInput);
        frontQueryInputLayout.addView(frontQueryInput);
        backQueryInputLayout.addView(backQueryInput);
        httpPayloadInputLayout.addView(httpPayloadInput);
        httpPayloadInputLayout.addView(httpHelp);
        sslInputLayout.addView(sslPayloadInput);
        sslInputLayout.addView(sslHelp);
        sniInputLayout.addView(sniInput);
        directInputLayout.addView(directInput);
        directInputLayout.addView(openvpnHelp);
        squidInputLayout.addView(proxyInput);
        //---Main
        linearLayout.addView(protoModeInputLayout);
        linearLayout.addView(nameInputLayout);
        linearLayout.addView(infoInputLayout);
        linearLayout.addView(frontQueryInputLayout);
        linearLayout.addView(backQueryInputLayout);
        linearLayout.addView(httpPayloadInputLayout);
        linearLayout.addView(sslInputLayout);
        linearLayout.addView(sniInputLayout);
        linearLayout.addView(directInputLayout);
        linearLayout.addView(defProxyCheck);
        linearLayout.addView(squidInputLayout);
        // A ScrollView takes a single direct child, so every row goes into linearLayout first and
        // only that layout goes into the scroll view.
        scrollView.addView(linearLayout);
        //---New tweak (mode 0) or edit of an existing one
        if (mode == 0) {
            // This changes the box from unchecked to checked, so the listener above fires and
            // disables the proxy section; the field itself is also disabled directly on the next
            // line.
            defProxyCheck.setChecked(true);
            proxyInput.setEnabled(false);
        } else {
            // Every field is filled from this element. A field hidden by the stored mode still
            // gets its text, so switching modes in the form brings that text back into view.
            JSONObject tweak = tweakConf.getJSONObject(position);

            nameInput.setText(tweak.getString("Name"));
            infoInput.setText(tweak.getString("Info"));
            frontQueryInput.setText(tweak.getString("FrontQuery"));
            backQueryInput.setText(tweak.getString("BackQuery"));
            httpPayloadInput.setText(tweak.getString("HttpPayload"));
            sslPayloadInput.setText(tweak.getString("SslPayload"));
            sniInput.setText(tweak.getString("Sni"));
            directInput.setText(tweak.getString("Direct"));
            // Only records the stored mode in the spinner. The visibility block below applies the
            // matching layout at once instead of waiting for the selection listener.
            modeSpinner.setSelection(tweak.getInt("VPNMod"));

            // A stored false leaves the box unchecked, so the listener does not fire; the enabled
            // state of the field is set explicitly below instead.
            defProxyCheck.setChecked(tweak.getBoolean("DefaultProxy"));
            // Both branches load CustomProxy and differ only in whether the field can be edited,
            // so a stored custom proxy stays visible but read-only while the default proxy is in
            // use.
            if (tweak.getBoolean("DefaultProxy")) {
                proxyInput.setText(tweak.getString("CustomProxy"));
                proxyInput.setEnabled(false);
            } else {
                proxyInput.setText(tweak.getString("CustomProxy"));
                proxyInput.setEnabled(true);
            }
            //defaults
            modeSpinner.setEnabled(true);
            frontQueryInputLayout.setEnabled(true);
            backQueryInputLayout.setEnabled(true);

            //protocol-mode tasks
            if (tweak.getInt("VPNMod") == 0) {//direct
                httpPayloadInputLayout.setVisibility(View.GONE);
                httpPayloadInputLayout.setEnabled(false);
                sslInputLayout.setVisibility(View.GONE);
                sslInputLayout.setEnabled(false);
                sniInputLayout.setVisibility(View.GONE);
                sniInputLayout.setEnabled(false);
                directInputLayout.setVisibility(View.VISIBLE);
                directInputLayout.setEnabled(true);
                defProxyCheck.setEnabled(true);
                if (defProxyCheck.isChecked()) {
                    squidInputLayout.setEnabled(false);
                } else {
                    squidInputLayout.setEnabled(true);
                }
            } else if (tweak.getInt("VPNMod") == 1) {//SSL/TLS
                httpPayloadInputLayout.setVisibility(View.GONE);
                httpPayloadInputLayout.setEnabled(false);
                sslInputLayout.setVisibility(View.GONE);
                sslInputLayout.setEnabled(false);
                sniInputLayout.setVisibility(View.VISIBLE);
                sniInputLayout.setEnabled(true);
                directInputLayout.setVisibility(View.GONE);
                directInputLayout.setEnabled(false);
                defProxyCheck.setEnabled(false);
                squidInputLayout.setEnabled(false);
            } else if (tweak.getInt("VPNMod") == 2) {//HTTP Proxy
                httpPayloadInputLayout.setVisibility(View.VISIBLE);
                httpPayloadInputLayout.setEnabled(true);
                sslInputLayout.setVisibility(View.GONE);
                sslInputLayout.setEnabled(false);
                sniInputLayout.setVisibility(View.GONE);
                sniInputLayout.setEnabled(false);
                directInputLayout.setVisibility(View.GONE);
                directInputLayout.setEnabled(false);
                defProxyCheck.setEnabled(true);
                if (defProxyCheck.isChecked()) {
                    squidInputLayout.setEnabled(false);
                } else {
                    squidInputLayout.setEnabled(true);
                }
            } else if (tweak.getInt("VPNMod") == 3) {//SSL/TLS Payload
                httpPayloadInputLayout.setVisibility(View.GONE);
                httpPayloadInputLayout.setEnabled(false);
                sslInputLayout.setVisibility(View.VISIBLE);
                sslInputLayout.setEnabled(true);
                sniInputLayout.setVisibility(View.VISIBLE);
                sniInputLayout.setEnabled(true);
                directInputLayout.setVisibility(View.GONE);
                directInputLayout.setEnabled(false);
                defProxyCheck.setEnabled(false);
                squidInputLayout.setEnabled(false);
            } else if (tweak.getInt("VPNMod") == 4) {//SSL/TLS Proxy
                httpPayloadInputLayout.setVisibility(View.GONE);
                httpPayloadInputLayout.setEnabled(false);
                sslInputLayout.setVisibility(View.VISIBLE);
                sslInputLayout.setEnabled(true);
                sniInputLayout.setVisibility(View.VISIBLE);
                sniInputLayout.setEnabled(true);
                directInputLayout.setVisibility(View.GONE);
                directInputLayout.setEnabled(false);
                defProxyCheck.setEnabled(true);
                if (defProxyCheck.isChecked()) {
                    squidInputLayout.setEnabled(false);
                } else {
                    squidInputLayout.setEnabled(true);
                }
            } else if (tweak.getInt("VPNMod") == 5) {//SSL/TLS Proxy + HTTP Proxy
                httpPayloadInputLayout.setVisibility(View.VISIBLE);
                httpPayloadInputLayout.setEnabled(true);
                sslInputLayout.setVisibility(View.VISIBLE);
                sslInputLayout.setEnabled(true);
                sniInputLayout.setVisibility(View.VISIBLE);
                sniInputLayout.setEnabled(true);
                directInputLayout.setVisibility(View.GONE);
                directInputLayout.setEnabled(false);
                defProxyCheck.setEnabled(true);
                if (defProxyCheck.isChecked()) {
                    squidInputLayout.setEnabled(false);
                } else {
                    squidInputLayout.setEnabled(true);
                }
            }
        }

        // setCancelable(false) turns off dismissal by back press or outside tap, so the dialog
        // closes only through CANCEL or a successful save.
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setIcon(R.drawable.icon);
        dialogBuilder.setTitle("Custom Tweaks");
        dialogBuilder.setView(scrollView);
        dialogBuilder.setCancelable(false);
        // A null listener here because the real handler is attached once the dialog is shown.
        // Attached that way, the button no longer dismisses the dialog automatically, so the
        // dialog stays open when validation fails.
        dialogBuilder.setPositiveButton("SAVE", null);
        dialogBuilder.setNegativeButton("CANCEL", null);
        dialog = dialogBuilder.create();
        // Passes the widgets, the mode, the array parsed at the top of this constructor, the index
        // and the store, so a save writes back into that same array.
        dialog.setOnShowListener(new DialogShowListener(this, nameInput, infoInput,
                frontQueryInput, backQueryInput, httpPayloadInput, sslPayloadInput,
                sniInput, directInput, proxyInput, modeSpinner, defProxyCheck, mode,
                tweakConf, position, prefStore));
    }

    /**
     * Long-duration toast on the editor's context; the save handler uses it for validation and
     * error messages.
     */
    final void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called by the save handler after a successful save; the CANCEL button closes the dialog
     * through AlertDialog's own handling.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * The constructor only builds the dialog; it is not displayed until this is called.
     */
    public void show() {
        dialog.show();
    }
}
