package branotia;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.drabedor.android.twofa.StringIds;
import com.drabedor.android.twofa.ViewIds;
import com.drabedor.android.twofa.model.DrabedorButton;

public abstract class PinBaseFragment extends BaseFragment {

    public void onForgotPinStatus(int status, int failAttemptsCount, String screenName) {
        Log.i(screenName, "in onLoadFinished() FORGOT_PIN STATUS : " + status);
        if (status == 0) {
            DrabedorHelper.clearSessionPrefs(prefs);
            //sending failure status..
            CallbackManager.getInstance().sendToSecondaryAndFinish(getActivity(), transferId, "CANCELLED", "SDK", 5501,
                    getString(StringIds.branotia_forgot_pin_reason));
        } else if (status == 1) {
            updateFailedAttempts(failAttemptsCount, false);
        }

    }

    public void bindButtons(View v, String title, String lastDigits) {
        this.lastDigits = lastDigits;
        setupHeader(v, title);
        Button closeButton = (Button) v.findViewById(ViewIds.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallbackManager.getInstance().sendToSecondaryAndFinish(getActivity(), transferId, "CANCELLED", "SDK", 5500, getString(StringIds.branotia_op_screen_close));
            }
        });
        DrabedorButton forgotPin = (DrabedorButton) v.findViewById(ViewIds.btnForgotPin);
        forgotPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showDialog(getActivity(), getString(StringIds.branotia_forgot_pin_title),
                        getString(StringIds.branotia_forgot_message_1, phone),
                        getString(StringIds.branotia_confirm), getString(StringIds.branotia_cancel),
                        resultListener, 100);
            }
        });
        setupViews(v);
    }
}
