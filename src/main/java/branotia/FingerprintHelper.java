package branotia;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedor.android.twofa.StringResourceIds;

/**
 * Listens for a fingerprint on the device's sensor and shows the progress in the dialog's icon and status text.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    public interface FingerprintListener {
        void onFingerprintSuccess();

        void onFingerprintError();

        // action 1 replaces the image request of the same view
        void onChildChanged(ImageRequest<? extends View> request, int action);
    }

    public final FingerprintManager fingerprintManager;
    public final ImageView icon;
    public final TextView statusText;
    public final Button cancelButton;
    public final FingerprintListener listener;
    public CancellationSignal cancellationSignal;
    public boolean selfCancelled;

    public FingerprintHelper(FingerprintManager fingerprintManager, ImageView icon, TextView statusText,
                             Button cancelButton, FingerprintListener listener) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.statusText = statusText;
        this.cancelButton = cancelButton;
        this.listener = listener;
    }

    public boolean isFingerprintAuthAvailable() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject, String description) {
        if (!isFingerprintAuthAvailable()) {
            listener.onFingerprintError();
            return;
        }
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        statusText.setText(description);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void showIcon(String fileName) {
        ImageRequest<ImageView> request = new ImageRequest<>(String.valueOf(icon.getId()), fileName, 0, 0, -1);
        request.setTarget(icon);
        listener.onChildChanged(request, 1);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!selfCancelled) {
            statusText.setText(errString);
            showIcon("mk_wrong.png");
            listener.onFingerprintError();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        statusText.setText(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        statusText.setText(statusText.getResources().getString(StringResourceIds.branotia_fingerprint_not_recognized));
        showIcon("mk_wrong.png");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        cancellationSignal = null;
        statusText.setText(statusText.getResources().getString(StringResourceIds.branotia_fingerprint_success));
        showIcon("mk_check.png");
        listener.onFingerprintSuccess();
    }
}
