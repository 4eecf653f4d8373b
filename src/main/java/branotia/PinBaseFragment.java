/*
 * Shared base for PIN screens. bindButtons sets the title and screen name, wires the close and
 * forgot-PIN buttons, then lets the subclass set up its views, and onForgotPinStatus handles the
 * answer to a forgot-PIN request.
 */
package branotia;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.drabedor.android.twofa.StringResourceIds;
import com.drabedor.android.twofa.ViewIds;
import com.drabedor.android.twofa.model.DrabedorButton;

public abstract class PinBaseFragment extends BaseFragment {

    public void onForgotPinStatus(int status, int errorCode, String tag) {
        Log.i(tag, "in onLoadFinished() FORGOT_PIN STATUS : " + status);
        // Status 0 clears the session preferences and ends the flow as cancelled with code 5501,
        // status 1 shows a server error, and any other status does nothing.
        if (status == 0) {
            DrabedorHelper.clearSessionPrefs(prefs);
            //sending failure status..
            CallbackManager.getInstance().sendToSecondaryAndFinish(getActivity(), sessionId, "CANCELLED", "SDK", 5501,
                    getString(StringResourceIds.branotia_forgot_pin_reason));
        } else if (status == 1) {
            showServerErrorDialog(errorCode, false);
        }

    }

    public void bindButtons(View v, String title, String screenName) {
        this.screenName = screenName;
        setToolbarTitle(v, title);
        Button closeButton = v.findViewById(ViewIds.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing ends the flow as cancelled with code 5500.
                CallbackManager.getInstance().sendToSecondaryAndFinish(getActivity(), sessionId, "CANCELLED", "SDK", 5500, getString(StringResourceIds.branotia_op_screen_close));
            }
        });
        DrabedorButton forgotPin = v.findViewById(ViewIds.btnForgotPin);
        forgotPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a confirmation is shown here; the answer goes to resultListener tagged with
                // request code 100.
                DialogHelper.showDialog(getActivity(), getString(StringResourceIds.branotia_forgot_pin_title),
                        getString(StringResourceIds.branotia_forgot_message_1, displayName),
                        getString(StringResourceIds.branotia_confirm), getString(StringResourceIds.branotia_cancel),
                        resultListener, 100);
            }
        });
        // Runs after the shared buttons are bound.
        setupViews(v);
    }
}
