// Stand-in for the safe-toast widget: a Toast whose show() never throws (e.g. on a dead window).
package support.widget.toast.safe;

import android.content.Context;
import android.widget.Toast;

public class SafeToast extends Toast {
    public SafeToast(Context context) {
        super(context);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        SafeToast toast = new SafeToast(context);
        Toast plain = Toast.makeText(context, text, duration);
        // Older targets render text toasts through a view; newer ones keep only the text.
        if (plain.getView() != null) {
            toast.setView(plain.getView());
        } else {
            toast.setText(text);
        }
        toast.setDuration(duration);
        return toast;
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
