package app.slider;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.melledor.iptvloaderfree.R;

/**
 * Channel card dialog opened from the main screen's search for a locked (VOD) channel. It pages
 * through the channels of the group "gruppo" with a SliderAdapter, starting at card "rowSelected";
 * "numeroPagina" is the 1-based pager page the group belongs to. The adapter's close button calls
 * dismiss().
 */
public class ChannelOptionsDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_dialog_fragment_slider, container, false);
        Bundle args = getArguments();
        String group = args.getString("gruppo");
        int row = args.getInt("rowSelected");
        int page = args.getInt("numeroPagina");
        ViewPager slider = view.findViewById(R.id.viewPagerSlider);
        slider.setAdapter(new SliderAdapter(getContext(), group, page, getActivity(), this));
        slider.setCurrentItem(row);
        return view;
    }
}
