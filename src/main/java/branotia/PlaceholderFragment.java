package branotia;

import androidx.fragment.app.Fragment;

/**
 * The empty screen the SDK activity shows when a session has no payment action.
 */
public class PlaceholderFragment extends Fragment {
    public static PlaceholderFragment newInstance() {
        return new PlaceholderFragment();
    }
}
