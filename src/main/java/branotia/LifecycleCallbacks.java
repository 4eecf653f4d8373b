package branotia;

import android.content.Intent;
import android.os.Bundle;

/**
 * The activity lifecycle that DrabedorSDKActivity forwards to its flow helper, with its events.
 */
public interface LifecycleCallbacks extends EventListener {
    void onCreate(EventListener activity, Object savedInstanceState);

    void onResume(EventListener activity);

    void onPause();

    void onDestroy();

    void onBackPressed();

    Object onActivityResult(int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState);
}
