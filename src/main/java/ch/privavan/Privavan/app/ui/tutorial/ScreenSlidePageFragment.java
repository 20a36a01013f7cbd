package ch.privavan.Privavan.app.ui.tutorial;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ScreenSlidePageFragment extends Fragment {

    /**
     * Must be set before onCreateView runs, since it names the layout to inflate. It is saved with
     * the fragment's state and read back when the system recreates the fragment.
     */
    private int mLayoutResourceID;

    public void setLayoutResourceID(int layoutResourceID) {
        this.mLayoutResourceID = layoutResourceID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fragment recreated by the system gets its layout back from the saved state.
        if (savedInstanceState != null) {
            mLayoutResourceID = savedInstanceState.getInt("mLayoutResourceID");
        }
        // attachToRoot is false because the container adds the returned view itself.
        return inflater.inflate(mLayoutResourceID, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mLayoutResourceID", mLayoutResourceID);
    }
}
