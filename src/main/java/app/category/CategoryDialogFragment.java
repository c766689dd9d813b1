package app.category;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melledor.iptvloaderfree.MainActivity;
import com.melledor.iptvloaderfree.R;

import app.config.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * Category picker of the main screen. It lists the live, VOD and series category names that
 * CategoryLoadTask put in AppState.liveCategoryNames, hiddenNames and recentNames, each list under its
 * heading; when all three are empty (a playlist without player_api) it lists every tab name. A tap
 * on a name that is a pager tab (AppState.categoryNames) moves the main pager there and closes the
 * dialog.
 */
public class CategoryDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_category, container, false);
        ListView listView = view.findViewById(R.id.listaCategorie);
        final ArrayList<String> rows = new ArrayList<>();
        final ArrayList<Integer> headings = new ArrayList<>();
        addSection(rows, headings, getString(R.string.categorie_live), AppState.liveCategoryNames);
        addSection(rows, headings, getString(R.string.categorie_vod), AppState.vodCategoryNames);
        addSection(rows, headings, getString(R.string.categorie_serie), AppState.seriesCategoryNames);
        if (rows.isEmpty() && AppState.categoryNames != null) {
            rows.addAll(AppState.categoryNames);
        }
        listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.spinner_item, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // headings in bold capitals, so they do not read as names
                TextView row = (TextView) super.getView(position, convertView, parent);
                boolean heading = headings.contains(position);
                row.setTypeface(null, heading ? Typeface.BOLD : Typeface.NORMAL);
                row.setAllCaps(heading);
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                int tab = AppState.categoryNames == null ? -1 : AppState.categoryNames.indexOf(rows.get(position));
                if (tab > -1 && getActivity() instanceof MainActivity) {
                    MainActivity main = (MainActivity) getActivity();
                    if (main.viewPager != null) {
                        main.viewPager.setCurrentItem(tab);
                    }
                    main.dismissDialogFragment();
                }
            }
        });
        return view;
    }

    private static void addSection(List<String> rows, List<Integer> headings, String heading, List<String> names) {
        if (names != null && names.size() > 0) {
            headings.add(rows.size());
            rows.add(heading);
            rows.addAll(names);
        }
    }
}
