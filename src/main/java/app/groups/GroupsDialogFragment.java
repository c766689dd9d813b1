/*
 * Builds a title-less dialog with a tab strip bound to a pager of channel groups, then turns the
 * pager to the tab whose title equals the "gruppo" argument. The pages come from
 * ChannelPagerAdapter on the child fragment manager, so they belong to this dialog, and onStart
 * stretches the window to fill the screen once the dialog has one.
 */
package app.groups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.melledor.iptvloaderfree.R;
import com.melledor.iptvloaderfree.adapter.CustomViewPager;

import app.adapters.ChannelPagerAdapter;

/**
 * The groups dialog of the players: a tab per channel group, each page the group's channel list
 * (groups.ChannelListFragment), opened on the group given in the argument "gruppo". Choosing a
 * channel switches the hosting player to it.
 */
public class GroupsDialogFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The title feature is requested here, before the dialog gets its content view.
        if (getDialog() != null) getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_fragment_gruppi, container, false);
        CustomViewPager viewPager = view.findViewById(R.id.viewpager);
        TabLayout tabs = view.findViewById(R.id.tabs);
        ChannelPagerAdapter adapter = new ChannelPagerAdapter(getChildFragmentManager(), getContext());
        viewPager.setAdapter(adapter);
        tabs.setupWithViewPager(viewPager);

        // With no arguments, no "gruppo" or no matching title, the pager stays on its first page.
        String group = getArguments() != null ? getArguments().getString("gruppo") : null;
        for (int i = 0; group != null && i < adapter.getCount(); i++) {
            if (group.equals(String.valueOf(adapter.getPageTitle(i)))) {
                viewPager.setCurrentItem(i);
                break;
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Width and height both match the parent, so the dialog fills the screen.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
