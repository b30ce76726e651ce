package it.taldalor.edicola.archivioarretrati;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import it.valvatec.rest.model.edicola.Issue;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.utility.DSLog;

/**
 * Archive screen: local downloads and online back issues in a ViewPager. The container's local
 * and download buttons switch pages 0 and 1 through mViewPager.
 */
public class ArchivioArretrati extends Fragment {

    private static final String TAG = "ArchivioArretrati";

    public ViewPager mViewPager;
    private ArchivioArretratiAdapter mAdapter;
    private ArchivioArretratiAdapter.Type type = ArchivioArretratiAdapter.Type.BOTH;
    private boolean resumed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_archivioarretrati, container, false);
        mViewPager = (ViewPager) convertView.findViewById(R.id.archivio_pager);

        int selected_group = 0;
        Bundle args = getArguments();
        if (args != null) {
            // TYPE must hold an ArchivioArretratiAdapter.Type. When it is missing, the field keeps
            // BOTH.
            if (args.getSerializable("TYPE") != null)
                type = (ArchivioArretratiAdapter.Type) args.getSerializable("TYPE");
            // The key is optional; without it the first newspaper is selected.
            selected_group = args.getInt("selected_group", 0);
        }
        DSLog.d(TAG, "type: " + type + " selected_group: " + selected_group);

        mAdapter = new ArchivioArretratiAdapter(getActivity(), type, selected_group, new IssueAdapter.IssueClick() {
            @Override
            public void delete(Issue downloadedIssue) {
                // Deletion is confirmed and carried out by ViewArchivioArretrati itself.
            }

            @Override
            public void apriIssue(Issue issue) {
                // Opening needs an EdicolaContainer host. With any other host the click is
                // ignored.
                if (getActivity() instanceof EdicolaContainer)
                    ((EdicolaContainer) getActivity()).apriIssue(issue, 0);
            }
        });
        mViewPager.setAdapter(mAdapter);
        // A new view must not refresh on its first onResume. The flag turns true there, so only
        // later resumes rebuild the pages.
        resumed = false;

        return convertView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This can arrive before onCreateView has built the adapter, hence the null check.
        if (mAdapter != null)
            mAdapter.refreshGridAfterRotation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back (e.g. from reading an issue) the pages are rebuilt, so a newly downloaded
        // issue shows in the local page.
        if (resumed && mAdapter != null)
            mAdapter.notifyDataSetChanged();
        resumed = true;

        // Precondition: the host activity is an EdicolaContainer, or this cast throws
        // ClassCastException.
        EdicolaContainer container = (EdicolaContainer) getActivity();
        // Only the two-page archive shows the local/download switch. Single-type screens hide it.
        if (type == ArchivioArretratiAdapter.Type.BOTH)
            container.visualizzaArchivioLocaleDownload();
        else
            container.nascondiArchivioLocaleDownload();
        // Called after every visibility change so the menu matches the buttons now shown.
        container.refreshMenuButtons();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The local and download buttons belong to this screen only.
        EdicolaContainer container = (EdicolaContainer) getActivity();
        container.nascondiArchivioLocaleDownload();
        container.refreshMenuButtons();
    }
}
