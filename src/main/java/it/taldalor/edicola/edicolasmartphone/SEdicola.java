/*
 * Shows one newspaper's issues as swipeable cover pages, with a row of dot indicators under them.
 * When the view is built, the fragment reads "newspaper_position" and "is_allegati" from its
 * arguments. It then picks an issue list from the newsstand items held by the application object
 * and sets a title from shared preferences. openEdition hands that list to a new
 * SEdicolaPagerAdapter and builds the dots. Page changes come back through the ViewPager listener:
 * onPageSelected records mSelectedPosition, repaints the dots and reports a cover-page view, and
 * an idle scroll state asks the adapter to refresh that page.
 */
package it.taldalor.edicola.edicolasmartphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import it.valvatec.rest.model.edicola.Edition;
import it.valvatec.rest.model.edicola.Issue;
import it.valvatec.rest.model.edicola.NewsstandItem;
import it.valvatec.webtrekk.WebtrekkManager;
import it.taldalor.edicola.R;
import it.taldalor.edicola.edicolasmartphone.pager.SEdicolaPagerAdapter;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.main.EdicolaContainer;

import java.util.ArrayList;
import java.util.List;

public class SEdicola extends Fragment implements ViewPager.OnPageChangeListener {

    private SEdicolaPagerAdapter mEdicolaAdapter;
    private List<Issue> items;
    private Context context;
    private View convertView;
    private static final String TAG = "EdicolaSmartphone";
    private ViewPager mEdicolaPager;
    /**
     * Index of the page on screen, shared by openEdition, the dot builder and the page listener;
     * it is restored into the pager whenever the adapter is replaced.
     */
    private int mSelectedPosition = 0;
    private Bundle arguments;
    /**
     * Static and reassigned on every getView, so it holds the "MySharedPref" preferences fetched
     * by the most recently built instance.
     */
    public static SharedPreferences prefs;
    private LinearLayout issue_selector_container;
    /**
     * Dot views keyed by page index, filled by initIssueSelector and repainted by
     * setSelectedPallino.
     */
    private SparseArray<ImageView> pallini = new SparseArray<>();
    private TextView labelTitle;
    /**
     * Both values come from the fragment arguments in getView: newspaper_position indexes the
     * application's newsstand list, and isAllegati switches to the attachment edition instead.
     */
    private int newspaper_position = 0;
    private Boolean isAllegati = false;

    public SEdicola() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ((EdicolaContainer) getActivity()).visualizzaProfilo();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The argument bundle is passed in the savedInstanceState slot; getView rereads
        // getArguments() itself in any case.
        return getView(inflater, container, getArguments());
    }

    public View getView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        prefs = this.requireActivity().getSharedPreferences(
                "MySharedPref", Context.MODE_PRIVATE);
        this.context = container.getContext();

        // Inflated with no parent, so layout attributes on the root of fragment_edicola are not
        // resolved against container.
        convertView = inflater.inflate(R.layout.fragment_edicola, null);
        mEdicolaPager = convertView.findViewById(R.id.edicola_pager);
        labelTitle = convertView.findViewById(R.id.label_title_edicola);
        mEdicolaPager.addOnPageChangeListener(this);
        issue_selector_container = convertView.findViewById(R.id.issue_selector_container);
        arguments = this.getArguments();
        // Arguments are required, since a null bundle throws here, outside the try below; missing
        // keys read as 0 and false.
        newspaper_position = arguments.getInt("newspaper_position");
        isAllegati = arguments.getBoolean("is_allegati");


        try {
            List<NewsstandItem> edicolaItems = ((ApplicationDS) this.getActivity().getApplication()).getEdicolaItems();
            // Attachment mode always searches the first newsstand item and takes the issues of the
            // edition described as "Allegati". If several match, the last one wins; if none match,
            // items keeps its earlier value.
            if (isAllegati){
                if (edicolaItems!=null && edicolaItems.size()>0) {
                    for (int i = 0; i < edicolaItems.get(0).getEditions().size(); i++) {
                        if (edicolaItems.get(0).getEditions().get(i).getEditionDescription().equals("Allegati"))
                            items = edicolaItems.get(0).getEditions().get(i).getIssues();
                    }
                }
            }else{
                // Position 0 uses the stored "label_testata". Other positions use "label_speciale"
                // for items named "Speciali" or "Speciale", and "label_collana" for "Collane".
                if (newspaper_position==0){
                    labelTitle.setText(prefs.getString("label_testata", ""));
                }else if (edicolaItems != null && edicolaItems.size() > newspaper_position){
                    // A null or short list leaves the title as it is.
                    if (edicolaItems.get(newspaper_position).getName().equals("Speciali") || edicolaItems.get(newspaper_position).getName().equals("Speciale"))
                        labelTitle.setText(prefs.getString("label_speciale", ""));
                    else if (edicolaItems.get(newspaper_position).getName().equals("Collane"))
                        labelTitle.setText(prefs.getString("label_collana", ""));
                }

                // Each missing level (list, item, editions, or the first edition's issues) gives
                // an empty list instead of null, so the pager and dots see zero pages. Only the
                // first edition of the chosen newspaper is shown.
                if (edicolaItems==null || edicolaItems.size()<=newspaper_position || edicolaItems.get(newspaper_position).getEditions()==null
                        || edicolaItems.get(newspaper_position).getEditions().size()<=0 || edicolaItems.get(newspaper_position).getEditions().get(0).getIssues()==null)
                    items = new ArrayList<Issue>();
                else
                    items = edicolaItems.get(newspaper_position).getEditions().get(0).getIssues();
            }
            // Called inside the try, so a failure while choosing the list or building the pager is
            // printed and the inflated view is still returned.
            openEdition();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Each time the fragment resumes, the menu is shown again and its buttons are refreshed on the
     * EdicolaContainer host.
     */
    public void onResume() {
        super.onResume();
        ((EdicolaContainer) getActivity()).visualizzaMenu();
        ((EdicolaContainer) getActivity()).refreshMenuButtons();
    }

    /**
     * Only IndexOutOfBoundsException is handled here; other exceptions reach getView's handler.
     */
    private void openEdition() {
        try {
            // Keeps the page the pager was showing, so replacing the adapter does not jump back to
            // the first issue; a freshly inflated pager (no adapter yet) keeps the remembered one.
            if (mEdicolaPager != null && mEdicolaPager.getAdapter() != null)
                mSelectedPosition = mEdicolaPager.getCurrentItem();
            mEdicolaAdapter = new SEdicolaPagerAdapter(items, context);
            mEdicolaPager.setAdapter(mEdicolaAdapter);
            // ViewPager clamps this index to the new page count, so a remembered position past the
            // end of a shorter list lands on the last page.
            mEdicolaPager.setCurrentItem(mSelectedPosition);
            initIssueSelector();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void initIssueSelector() {
        // Dots are built only for two or more issues; otherwise the container is left as it is.
        if (items.size() > 1) {
            // Clears the previous dots first, so calling this again does not stack a second row.
            issue_selector_container.removeAllViews();
            for (int i = 0; i < items.size(); i++) {
                ImageView pallino = new ImageView(issue_selector_container.getContext());
                if (i == mSelectedPosition)
                    pallino.setImageResource(R.drawable.pallino_bianco_pieno);
                else {
                    pallino.setImageResource(R.drawable.pallino_bianco);
                }
                // Copied to a final local so each listener keeps its own index: tapping the third
                // dot calls setCurrentItem(2, true), which in turn fires onPageSelected(2).
                final int position = i;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The left margin comes from R.dimen.pallino_margin, truncated to whole pixels.
                params.setMargins((int) context.getResources().getDimension(R.dimen.pallino_margin), 0, 0, 0);
                pallino.setLayoutParams(params);
                issue_selector_container.addView(pallino);
                pallino.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mEdicolaPager.setCurrentItem(position, true);
                    }
                });
                pallini.put(i, pallino);
            }


        }


    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Refreshes the page only once a swipe has settled, using the index onPageSelected stored,
        // rather than during the drag.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            mEdicolaAdapter.initItem(mSelectedPosition);
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mSelectedPosition = position;
        // arguments is the bundle returned by getArguments, so "selected_position" is stored with
        // the fragment's own arguments. A bundle created here lives only in this field.
        if (arguments == null)
            arguments = new Bundle();
        arguments.putInt("selected_position", mSelectedPosition);
        setSelectedPallino(position);

        // The tracking report is best-effort: an out-of-range index or a tracker error is
        // swallowed, so selecting a page never fails.
        try {
            Issue issue = items.get(mSelectedPosition);
            WebtrekkManager
                    .getInstance(getActivity())
                    .trackCoverPage(issue.getNewspaper(), issue.getIssue(), issue.getIssueDescription(), "Edicola");
        } catch (Exception e) {

        }
    }

    /**
     * Resets every stored dot to pallino_bianco, then sets pallino_bianco_pieno on the one at
     * position if it exists. With fewer than two issues no dots exist and nothing changes.
     */
    private void setSelectedPallino(int position) {
        for (int i = 0; i < pallini.size(); i++) {
            pallini.get(pallini.keyAt(i)).setImageResource(R.drawable.pallino_bianco);
        }
        if (pallini.get(position) != null)
            pallini.get(position).setImageResource(R.drawable.pallino_bianco_pieno);

    }
}
