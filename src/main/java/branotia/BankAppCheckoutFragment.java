/*
 * Offers a checkout screen where the user pays through a bank app or continues with net banking.
 * On creation it starts loader 12 with event type ENTRY, which builds a payload and fetches
 * bank-app checkout credentials off the main thread. The loader's result fills bankAppEncKey and
 * aggregatorId. The pay button sets payRequested, and event 1255 fires only once both the request
 * and the credentials exist, so whichever arrives last triggers it. The close and net-banking
 * buttons report event 1256 with an action string, and failures show dialogs built from
 * errorMessage.
 */
package branotia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.drabedor.android.twofa.R;
import com.drabedor.android.twofa.model.DrabedorButton;
import com.drabedor.android.twofa.model.DrabedorTextView;

import org.json.JSONObject;

import java.util.Map;

public class BankAppCheckoutFragment extends BaseFragment {


    public static final String TAG = BankAppCheckoutFragment.class.getSimpleName() + "-Drabedor";

   public boolean payRequested = false;
   /**
    * Set true when loader 12 finishes and reset only when a success map arrives, so after a failed
    * or null response it stays true and the pay button shows an error instead of waiting.
    */
   public boolean credentialsPending = false;
   public String errorMessage = null;
   public String bankAppEncKey;
   public String aggregatorId;


   /**
    * Packs the session under "CONFIG" and the id under "session_id" in the arguments bundle.
    */
   public static BankAppCheckoutFragment newInstance(CheckoutSession checkoutSession, String session_id) {
       BankAppCheckoutFragment instance = new BankAppCheckoutFragment();
       Bundle args = new Bundle();
       args.putSerializable("CONFIG",checkoutSession);
       args.putString("session_id",session_id);
       instance.setArguments(args);
       return instance;
   }
   /**
    * Reports the action as event 1256 and does nothing when no listener is attached.
    */
   public final void notifyResult(String action) {
       if (eventListener != null) {
           eventListener.onEvent(1256,action);
       }
   }

    /**
     * Called from two places, after credentials load and on a pay click. If the user taps before
     * the load, a progress dialog appears, and the later load completion fires 1255; if the load
     * finishes first, the tap fires it directly.
     */
    public final void notifyPaymentRequest() {
        if (payRequested) {
            if (DrabedorHelper.isNotEmpty(aggregatorId)
                    && DrabedorHelper.isNotEmpty(bankAppEncKey)) {
                if (eventListener != null) {
                    eventListener.onEvent(1255, new CheckoutData(aggregatorId, bankAppEncKey));
                }
            }
        }
    }


    @Override
    public void handleError(int code, Object message) {
        // Codes 1, 3000 and 4500 are exactly the error codes the loader's failure path can hand to
        // its dialog. They report BANK_APP_CHECKOUT_FAILED with errorMessage and close the
        // activity; other codes go to the base class.
        switch (code) {

            case 1:
            case 3000:
            case 4500:
                DrabedorHelper.dispatchRequest(session.getResultCallback(),
                        new SessionInfo(AuthAction.BANK_LOGIN_DRABEDOR_ENABLED,ErrorCode.BANK_APP_CHECKOUT_FAILED,errorMessage),
                        session.isMessageMode(),
                        session.getMessageCode());

                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
            default:
                super.handleError(code, message);

        }

    }


    /**
     * Runs when loader 12 loads; any other id, an empty event_type or a missing listener returns
     * null, which leaves credentialsPending true in onLoadFinished.
     */
    public final PinLoader.PinLoaderFactory<ValueHolder> loaderFactory = new PinLoader.PinLoaderFactory<ValueHolder>() {

        @Override
        public ValueHolder create(Context context, int id, Bundle extras) {
            ValueHolder valueHolder = null;
            if (id == 12) {

                        String action_type = null;
                        if (extras != null) {
                            action_type = extras.getString("event_type", null);
                        }
                        if (DrabedorHelper.isNotEmpty(action_type) && eventListener != null) {

                            // The screen name is fixed, and the action comes from the extras,
                            // "ENTRY" for the load started in onCreate.
                            JSONObject payload = PayloadBuilder.buildPayload(getActivity(),
                                    prefs,
                                    session,
                                    sessionId,
                                    transactionId,
                                    "NB_LANDING_SCREEN",
                                    action_type,
                                    null,
                                    true);
                            valueHolder = apiClient.bankCheckoutCredentials(serverUrl, payload);
                    }
            }
            return valueHolder;
        }

    };

    public final LoaderManager.LoaderCallbacks<ValueHolder> loaderCallbacks = new LoaderManager.LoaderCallbacks<ValueHolder>() {
        @Override
        @SuppressLint("StaticFieldLeak")
        public Loader<ValueHolder> onCreateLoader(int id, Bundle args) {
            return new PinLoader<ValueHolder>(getActivity(), id, args, loaderFactory);
        }

        @Override
        public void onLoadFinished(Loader<ValueHolder> loader, ValueHolder responseValue) {

            // Hidden first so the spinner shown by a pay click goes away whatever the outcome.
            hideProgress();

            // A detached fragment has no activity for dialogs or events, so the result is dropped.
            if (getActivity() == null) {
                return;
            }

            int loaderId = loader.getId();
            if (loaderId == 12) {
                credentialsPending = true;
                if (responseValue != null) {
                    int status = responseValue.getKind();

                    Log.i(TAG, "in onLoadFinished() GET BANK_APP_CHECKOUT_CRED STATUS: " + status);
                    // Status 0 is the success path; a missing key yields null, and
                    // notifyPaymentRequest's non-empty checks then keep 1255 from firing.
                    if (status == 0) {

                        Map map = (Map) responseValue.getValue();
                        if (map != null) {
                            credentialsPending = false;
                            bankAppEncKey = (String) map.get("bank_app_checkout_enc_key");
                            aggregatorId = (String) map.get("bank_app_checkout_aggregator_id");
                            notifyPaymentRequest();
                        }
                    } else {



                        // Starts at 1 and only a status-1 error with code 4500 or 3000 overrides
                        // it. For example, status 1 with code 3000 passes 3000, while status 1
                        // with code 500 or any other status passes 1.
                        int error_code = 1;

                        if (status == 1) {
                            ErrorInfo errorInfo = responseValue.getError();
                            if (errorInfo != null
                                    && (errorInfo.getErrorCode() == 4500
                                    || errorInfo.getErrorCode() == 3000)) {
                                error_code = errorInfo.getErrorCode();
                            }
                        }
                        DialogHelper.showMessageDialogCancelable(getActivity(),getString(R.string.branotia_alert_title)
                                ,errorMessage,resultListener,true, error_code);
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<ValueHolder> loader) {
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        {

            Bundle extras = new Bundle();
            extras.putString("event_type", "ENTRY");
            // initLoader reuses an existing loader 12 if the manager already holds one; forceLoad
            // then starts a fresh fetch either way.
            loaderManager.initLoader(12, extras, loaderCallbacks).forceLoad();
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getContext() == null) {
            return null;
        }
        View root = inflater.inflate(R.layout.mk_fragment_checkout, container, false);

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.my_toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.mk_checkout_bg_color));
        // Built here and read later by the error dialogs and handleError, so those paths see it
        // only after the view has been created.
        errorMessage = getString(R.string.branotia_ultra_checkout_error, getString(R.string.branotia_icici_imobile));

        DrabedorTextView txtViewTitle = (DrabedorTextView) root.findViewById(R.id.txttitlepay);

        txtViewTitle.setVisibility(View.GONE);


        Button btnClose = (Button) root.findViewById(R.id.btnClose);

        ImageView titleImageView;

        titleImageView=(ImageView)root.findViewById(R.id.titleImageView);
        {

            // The image key is the bank code's enum name in lower case after the "co_title_"
            // prefix.
            loadImage(titleImageView,"co_title_"+session.getBankCode().name().toLowerCase(),1);
            titleImageView.setVisibility(View.VISIBLE);

        }


        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyResult("SCREEN_CLOSED_EVENT");
            }
        });


        DrabedorButton btnIMobile = (DrabedorButton) root.findViewById(R.id.btnPayIMobile);
        btnIMobile.setText(getString(R.string.branotia_lbl_pay_bank_app, getString(R.string.branotia_icici_imobile)));
        btnIMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Credentials already failed, so the user gets the error at once rather than a
                // spinner that no load will clear.
                if (credentialsPending) {

                    DialogHelper.showDialog(getActivity(), getString(R.string.branotia_error_title),
                            errorMessage, null, null, null, true, true, true, null);

                } else {
                    // Recorded so that a load finishing later still triggers the payment event.
                    payRequested = true;
                    // Wait for the credentials to load before requesting payment
                    if (DrabedorHelper.isBlank(bankAppEncKey)) {
                        showProgress(getString(R.string.branotia_progress_message_1));
                    } else {
                        notifyPaymentRequest();
                    }
                }
            }
        });


        DrabedorButton btnContinueNetBanking = (DrabedorButton) root.findViewById(R.id.btnContinueNetBanking);

        btnContinueNetBanking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyResult("NET_BANKING");
            }
        });


        return root;
    }


}
