/*
 * Shows short toasts through the Context it was built with, so callers pass only the text.
 */
package host;

import android.content.Context;
import android.widget.Toast;

public final class ToastHost {

    public final Context context;

    public ToastHost(Context context) {
        this.context = context;
    }

    public final void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
