package branotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Alert dialogs of the SDK screens. The positive button answers the listener with
 * onResult(1, tag), the negative one with onResult(0, tag).
 */
public class DialogHelper {

    public static AlertDialog showMessageDialogCancelable(Activity activity, String title, String message,
                                                          ResultListener listener, boolean cancelable, Object tag) {
        return showDialog(activity, title, message, null, null, listener, cancelable, false, true, tag);
    }

    public static AlertDialog showDialogWithOptions(Activity activity, String title, String message,
                                                    String positive, String negative, ResultListener listener,
                                                    boolean cancelable, boolean cancelOnTouchOutside, Object tag) {
        return showDialog(activity, title, message, positive, negative, listener, cancelable, cancelOnTouchOutside, true, tag);
    }

    public static AlertDialog showDialog(Activity activity, String title, String message,
                                         String positive, String negative, ResultListener listener, Object tag) {
        return showDialog(activity, title, message, positive, negative, listener, true, false, true, tag);
    }

    /** showPositive: an OK button when no positive text is given. */
    public static AlertDialog showDialog(Activity activity, String title, String message,
                                         String positive, String negative, final ResultListener listener,
                                         boolean cancelable, boolean cancelOnTouchOutside, boolean showPositive,
                                         final Object tag) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable);
        if (title != null) {
            builder.setTitle(title);
        }
        if (positive != null || showPositive) {
            builder.setPositiveButton(positive != null ? positive : activity.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (listener != null) {
                                listener.onResult(1, tag);
                            }
                        }
                    });
        }
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onResult(0, tag);
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
        return dialog;
    }
}
