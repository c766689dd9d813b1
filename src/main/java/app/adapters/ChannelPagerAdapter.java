/*
 * Supplies a view pager with one ChannelListFragment per channel category, each titled by its
 * category name. Categories marked protected are left out when the protezioneAbilitata preference
 * is on, which is also the default when the preference is unset.
 */
package app.adapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import groups.ChannelListFragment;
import app.config.AppState;
import app.evsavo.IptvDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class ChannelPagerAdapter extends FragmentStatePagerAdapter {
   
    private Context context;
    private ArrayList<String> protectedGroups;
    LinkedList<String> categoryNames=new LinkedList<>();
    /**
     * Evaluated while categoryNames is still empty, so it starts at 0; the constructor's finally
     * block sets the real page count.
     */
    int count=categoryNames.size();

    private HashMap<Integer, ChannelListFragment> fragments = new HashMap<Integer, ChannelListFragment>();

    public ChannelListFragment getFragment(int key) {
		return getFragments().get(key);
	}
    
    public HashMap<Integer, ChannelListFragment> getFragments() {
		return fragments;
	}
    
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        super.destroyItem(container, position, object);
        // Drops the cached fragment by pager position, the same key getItem uses while the
        // position is below the category count.
        fragments.remove(position);
    }

    
    public ChannelPagerAdapter(FragmentManager fm, Context ctxt) {
        super(fm);
        context=ctxt;

			try {
				if(AppState.categoryNames!=null) {
					// The cast does not copy, so removing protected names below also removes them
					// from AppState.categoryNames.
					categoryNames=(LinkedList<String>)AppState.categoryNames;
					if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("protezioneAbilitata", true)){

							IptvDatabase database = IptvDatabase.getInstance(context);
							try {
								protectedGroups = database.getProtectedSections(AppState.selectedPlaylistId);
								for (String catprotect : protectedGroups) {
									if (categoryNames.contains(catprotect))
										categoryNames.remove(catprotect);
								}
							} catch (Exception e) {}
					}
				}		
			}catch(Exception e){
				
				e.printStackTrace();
			}finally{
				// Runs whether the list was filtered or an exception was thrown, so getCount
				// matches categoryNames as it stands at the end of construction.
				count=categoryNames.size();
			}
   
    }

    @Override
    public Fragment getItem(int position) {            

        // Wraps the position into the category range. With 5 categories, position 7 gives pos 2,
        // and newInstance receives 3.
        int pos=position%(categoryNames.size());
        ChannelListFragment fragment;
        fragment = ChannelListFragment.newInstance(pos + 1);
        getFragments().put(pos, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
    	return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
    	return categoryNames.get(position);
    }
    
    @Override
    public int getItemPosition(Object object) {
    	// POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
    	// all fragments are recreated.
    	return POSITION_NONE;
    }
}
