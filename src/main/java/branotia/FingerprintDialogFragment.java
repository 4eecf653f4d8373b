/*
 * Shows a dialog that waits for a fingerprint and reports the outcome to a DialogResultListener,
 * which is set together with the crypto object before the dialog runs. The host activity must
 * implement EventListener: the fragment announces itself to it on attach and forwards image
 * requests to it. onCreateView wires the cancel button and builds the FingerprintHelper, onResume
 * starts listening and onPause stops it, and the helper calls back with success, error or child
 * changes. The succeeded and cancelRequested flags keep onPause from reporting a dismissal after a
 * result has already been reported.
 */
package branotia;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drabedor.android.twofa.LayoutIds;
import com.drabedor.android.twofa.StringResourceIds;
import com.drabedor.android.twofa.ViewIds;

import java.util.ArrayList;

/**
 * A dialog fragment that authenticates the user with a fingerprint.
 */
public class FingerprintDialogFragment extends DialogFragment implements FingerprintHelper.FingerprintListener, DialogEventListener {

    public interface DialogResultListener{
        void onDismissed(Boolean fingerprintFailed, String message);
        void onAuthenticated(boolean verified, final FingerprintManager.CryptoObject cryptoObject);
    }
    public EventListener activityListener;
    public Button cancelButton;
    public String title = null;
    public String statusText = null;
    /**
     * Set only by onFingerprintError and passed to onDismissed, so a plain cancel reports false.
     */
    public Boolean fingerprintFailed = false;
    public Boolean succeeded = false;
    /**
     * Set on error so that onPause does not click cancel a second time.
     */
    public Boolean cancelRequested = false;
    public FingerprintManager.CryptoObject cryptoObject;
    public DialogResultListener listener;
    public FingerprintHelper fingerprintHelper;
    /**
     * Image requests already forwarded to the host. They are matched by equals in updateChildView
     * and replayed on event 1253.
     */
    public ArrayList<ImageRequest<? extends View>> childViews;

    @Override
    public Object dispatchEvent(int eventId, Object data) {
        // Event 1253 replays the pending requests: each non-null entry not yet processed is sent
        // to the host again as event 1250.
        if (eventId == 1253) {
            if (childViews != null) {
                // re-send every child view that has not been processed yet
                for (ImageRequest<? extends View> view : childViews) {
                    if (view != null && !view.isProcessed()) {
                        activityListener.onEvent(1250, view);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onFingerprintError() {
        // Both flags are set before the click, so the cancel handler reports a failure and the
        // later onPause sees a cancel already requested.
        fingerprintFailed = true;
        cancelRequested = true;
        if(DrabedorHelper.isAtLeastMarshmallow()) {
            fingerprintHelper.stopListening();
        }
        // Going through the button reuses its handler, which calls onDismissed and then dismisses
        // the dialog.
        cancelButton.performClick();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void initFingerprintView(View view) {
        // The helper is built only while attached. It receives the cancel button, so this must run
        // after onCreateView has assigned that button.
        if(getActivity() != null){
            fingerprintHelper = new FingerprintHelper(getActivity().getSystemService(FingerprintManager.class),
                    (ImageView) view.findViewById(ViewIds.fingerprint_icon),
                    (TextView) view.findViewById(ViewIds.fingerprint_status),
                    cancelButton, this);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof EventListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement ActivityInteractionListener");
        }
        activityListener = (EventListener) context;
        // Announces this fragment to the host as event 1254 once the listener is known.
        activityListener.onEvent(1254, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the listener, crypto object and request list across
        // configuration changes.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        // A theme of 0 leaves the theme from the first call in place, so only the style switches
        // to no title.
        setStyle(STYLE_NO_TITLE, 0);
        childViews = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(LayoutIds.mk_fingerprint_dialog_container, container, false);

        // A null or empty title or status keeps the layout's own text.
        if (title != null && title.length() > 0) {
            ((TextView) v.findViewById(ViewIds.dialog_title)).setText(title);
        }
        if (statusText != null && statusText.length() > 0) {
            ((TextView) v.findViewById(ViewIds.fingerprint_status)).setText(statusText);
        }
        cancelButton = (Button) v.findViewById(ViewIds.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDismissed(fingerprintFailed, null);
                FingerprintDialogFragment.this.dismiss();
            }
        });
        initFingerprintView(v);
        // Back presses and outside touches cannot close the dialog, so it ends only through the
        // cancel button or a successful match.
        setCancelable(false);
        return v;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        activityListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(DrabedorHelper.isAtLeastMarshmallow()) {
            fingerprintHelper.stopListening();
        }
        // Leaving the screen without a result counts as a cancel, so the caller still gets
        // onDismissed.
        if (!succeeded && !cancelRequested && cancelButton != null) {
            cancelButton.performClick();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(DrabedorHelper.isAtLeastMarshmallow()) {
            // Listening restarts on every resume, pairing with the stop in onPause.
            fingerprintHelper.startListening(cryptoObject, getString(StringResourceIds.branotia_fingerprint_description));
        }
    }
    public final void updateChildView(final ImageRequest<? extends View> view, final int action) {
        if (activityListener != null && view != null) {
            // indexOf uses equals, so an equal request replaces or blocks the new one even when it
            // is a different object.
            int index = childViews.indexOf(view);
            boolean shouldAdd = true;
            if (index != -1) {
                // action 1 replaces the known view, any other action keeps it
                if (action == 1) {
                    // With action 1, the old entry's callback and target are cleared before
                    // removal and the new request goes to the end. For [A, B] and a request equal
                    // to A, the list becomes [B, request]; with another action it stays [A, B].
                    ImageRequest<? extends View> oldView = childViews.get(index);
                    oldView.setCallback(null);
                    oldView.setTarget(null);
                    childViews.remove(index);
                } else {
                    shouldAdd = false;
                }
            }

            if (shouldAdd) {
                childViews.add(view);
            }
            // The request is forwarded as event 1250 whether or not it entered the list.
            activityListener.onEvent(1250, view);
        }
    }
    /*
    * FingerprintListener callbacks
    * */
    @Override
    public void onFingerprintSuccess() {
        // Flagged first so that the onPause following dismissal does not also report a cancel.
        succeeded = true;
        listener.onAuthenticated(true, cryptoObject);
        FingerprintDialogFragment.this.dismiss();
    }

    @Override
    public void onChildChanged(ImageRequest<? extends View> view, int action) {
        updateChildView(view, action);
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setStatusText(String s) {
        this.statusText = s;
    }

    public void setListener(DialogResultListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
