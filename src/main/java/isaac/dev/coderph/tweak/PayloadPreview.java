/*
 * Turns a text field's typed markers into real line breaks and shows the result in an OK-only
 * dialog titled by the caller. The public constructor fixes the title to "Payload Preview", while
 * the package-private one lets HeaderPreview supply its own. Nothing is stored; the field is read
 * only when show runs.
 */
package isaac.dev.coderph.tweak;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;

/**
 * Shows a payload field's current text as it is sent: [crlf], [cr] and [lf] become the line breaks
 * they stand for. HeaderPreview shows the OpenVPN header the same way under its own title.
 */
public class PayloadPreview {
    private final Context context;
    private final AppCompatEditText field;
    private final String title;

    public PayloadPreview(Context context, AppCompatEditText field) {
        this(context, field, "Payload Preview");
    }

    /**
     * Package-private, so only classes in this package, such as HeaderPreview, can choose the
     * title.
     */
    PayloadPreview(Context context, AppCompatEditText field, String title) {
        this.context = context;
        this.field = field;
        this.title = title;
    }

    /**
     * Reads the field at tap time, so the preview shows what is typed now.
     */
    public void show() {
        // For example, "GET / HTTP/1.1[crlf]Host: a[crlf][crlf]" becomes "GET / HTTP/1.1\r\nHost:
        // a\r\n\r\n"; other bracketed tags such as [host_port] are left as typed.
        String sent = field.getText().toString()
                .replace("[crlf]", "\r\n")
                .replace("[cr]", "\r")
                .replace("[lf]", "\n");
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(sent)
                .setPositiveButton("OK", null)
                .show();
    }
}
