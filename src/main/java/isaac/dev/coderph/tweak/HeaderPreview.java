/*
 * Reuses PayloadPreview's tag replacement and dialog, changing only the title to "Header Preview".
 */
package isaac.dev.coderph.tweak;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;

/**
 * Shows the OpenVPN header field's current text as it is sent.
 */
public class HeaderPreview extends PayloadPreview {
    public HeaderPreview(Context context, AppCompatEditText field) {
        super(context, field, "Header Preview");
    }
}
