package branotia;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.drabedor.android.twofa.StringResourceIds;
import com.drabedor.android.twofa.ViewIds;

import java.util.ArrayList;

/**
 * Base of the SDK screens: the session values they share, the activity's event channel
 * (progress 1262, images 1250, global session id 1257, internal error 1261), the dialog
 * result dispatch and the server error dialog.
 */
public abstract class BaseFragment extends Fragment implements ScreenEventListener {

    public EncryptedPrefs prefs;
    public EventListener eventListener;
    public LoaderManager loaderManager;
    public DrabedorApiClient apiClient = DrabedorApiClient.getInstance();
    public CheckoutSession session;
    // global session id of the activity (event 1257)
    public String sessionId;
    // the "session_id" argument
    public String transactionId;
    public String serverUrl;
    public String customerId;
    public String accessToken;
    public String screenName;
    // merchant name
    public String displayName;
    public boolean isNetBanking = false;
    public boolean isLoginFlow = false;
    public boolean allowRetry = true;
    public final ArrayList<ImageRequest<? extends View>> imageRequests = new ArrayList<>();

    // dialog results: the tag is the code to handle, or a list whose first element is the code
    public final ResultListener resultListener = new ResultListener() {
        @Override
        public void onResult(int code, Object tag) {
            if (code != 1) {
                return;
            }
            if (tag instanceof Integer) {
                handleError((Integer) tag, null);
            } else if (tag instanceof ArrayList) {
                ArrayList list = (ArrayList) tag;
                handleError((Integer) list.remove(0), list);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EventListener) {
            eventListener = (EventListener) context;
            eventListener.onEvent(1251, this);
            sessionId = (String) eventListener.onEvent(1257, null);
        }
        try {
            prefs = EncryptedPrefs.getInstance(context);
        } catch (Exception e) {
            DrabedorHelper.logException("BaseFragment", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loaderManager = LoaderManager.getInstance(this);
        Bundle args = getArguments();
        if (args != null) {
            session = (CheckoutSession) args.getSerializable("CONFIG");
            transactionId = args.getString("session_id");
        }
        if (prefs != null) {
            serverUrl = DrabedorHelper.getTargetServerUrl(prefs);
            customerId = prefs.getStringOrNull("branotia_customer_id");
            accessToken = prefs.getStringOrNull("branotia_mk_accesstoken_reg");
            displayName = prefs.getString("branotia_merchant_name", "");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        eventListener = null;
    }

    @Override
    public Object onResult(int message, Object data) {
        if (message == 1253 && eventListener != null) {
            // image packs synced: ask again for the images not loaded yet
            for (ImageRequest<? extends View> request : new ArrayList<>(imageRequests)) {
                if (!request.isProcessed()) {
                    eventListener.onEvent(1250, request);
                }
            }
        }
        return null;
    }

    public void handleError(int code, Object data) {
        if (code == 2) {
            // success dialog of an operation closed
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (eventListener != null) {
            eventListener.onEvent(1261, null);
        }
    }

    // error dialog for a server error code; OK hands the code to handleError
    public void showServerErrorDialog(int code, boolean isNetBanking) {
        int message;
        if (code == 2500) {
            message = isNetBanking ? StringResourceIds.branotia_err_2500_net_bank : StringResourceIds.branotia_err_2500;
        } else if (code == 2501) {
            message = StringResourceIds.branotia_err_2501;
        } else if (code == 2510) {
            message = StringResourceIds.branotia_err_2510;
        } else if (code == 2511) {
            message = isNetBanking ? StringResourceIds.branotia_err_2511_net_bank : StringResourceIds.branotia_err_2511;
        } else if (code == 2514) {
            message = isNetBanking ? StringResourceIds.branotia_err_2514_net_bank : StringResourceIds.branotia_err_2514_card;
        } else {
            message = StringResourceIds.branotia_try_again;
        }
        DialogHelper.showMessageDialogCancelable(getActivity(), getString(StringResourceIds.branotia_alert_title),
                getString(message), resultListener, true, code);
    }

    public void loadImage(View view, String fileName, int imageType) {
        if (view != null) {
            ImageRequest<View> request = new ImageRequest<>(String.valueOf(view.getId()), fileName,
                    view.getWidth(), view.getHeight(), -1, imageType, false, null, 0);
            request.setTarget(view);
            startRequest(request, 1);
        }
    }

    // keep 1: ask again when the image packs are synced
    public void startRequest(ImageRequest<? extends View> request, int keep) {
        if (keep == 1) {
            imageRequests.remove(request);
            imageRequests.add(request);
        }
        if (eventListener != null) {
            eventListener.onEvent(1250, request);
        }
    }

    public void setToolbarTitle(View layout, String title) {
        TextView titleView = layout.findViewById(ViewIds.txtTitle);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setupViews(View layout) {
        loadImage(layout.findViewById(ViewIds.imgDrabedor), "mk_drabedor.png", 0);
    }

    public void showProgress(String text) {
        if (eventListener != null) {
            eventListener.onEvent(1262, new String[]{"true", text});
        }
    }

    public void hideProgress() {
        if (eventListener != null) {
            eventListener.onEvent(1262, new String[]{"false", ""});
        }
    }

    public boolean isActive() {
        return isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    /** The wrong-PIN message for the attempts left (sub-codes 2500: one, 2501: two). */
    protected String attemptsLeftText(int subCode) {
        return getString(subCode == 2500 ? StringResourceIds.branotia_err_2521_2500
                : subCode == 2501 ? StringResourceIds.branotia_err_2521_2501
                : StringResourceIds.branotia_err_2521);
    }

    public void resetFlow() {
        hideProgress();
        ConsentBuilder.consentSubmitted = false;
    }
}
