/*
 * Fragment for the newsstand screen: a ViewPager of newsstand items, a left list of the issues of
 * the first item, and a right list of related issues that depends on the pager page and on the
 * selected issue. The "is_allegati" argument switches both the data and the rules to the
 * attachment items. init reads the application data, restores the pager page and issue index, and
 * wires the pager and the left list together; configureRightList rebuilds the right list every
 * time the pager settles and on some left-list clicks. When the right list ends up empty, the
 * pager is slid into its space and the promo is hidden. A configuration change re-inflates the
 * layout and runs init again with the current page and issue kept.
 */
package it.taldalor.edicola.edicola;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import it.valvatec.rest.model.edicola.Edition;
import it.valvatec.rest.model.edicola.Issue;
import it.valvatec.rest.model.edicola.NewsstandItem;
import it.valvatec.webtrekk.WebtrekkManager;
import it.taldalor.edicola.R;
import it.taldalor.edicola.edicola.list.EdicolaList;
import it.taldalor.edicola.edicola.pager.EdicolaPagerAdapter;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.edicola.main.EdicolaContainer;
import it.taldalor.utility.AnimationUtils;
import it.taldalor.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class Edicola extends Fragment implements 
        ViewPager.OnPageChangeListener {

    private static final String TAG = "Edicola";
    /**
     * Static and reassigned in every init; configureRightList reads the title labels from it
     * through Edicola.prefs.
     */
    public static SharedPreferences prefs;
    private View convertView;
    private EdicolaList mEdicolaList;
    private EdicolaList mEdicolaListRight;
    private EdicolaPagerAdapter mEdicolaAdapter;
    private ViewPager mEdicolaPager;
    /**
     * Page index and selected issue index that init applies; they come from the saved bundle or
     * from onConfigurationChanged.
     */
    int pagerPosition = 0;
    private int currentIssueIndex = 0;
    /**
     * Records whether pagerContainer is shifted, so that the shift back to 0 is animated only when
     * a shift was made.
     */
    private boolean pagerTranslated = false;
    private List<NewsstandItem> items;
    private TextView labelTitle;
    private Bundle savedInstanceState;
    private Boolean isAllegati = false;
    private float density;
    private ImageView promoView;
    private ImageView promoBottomView;
    private RelativeLayout pagerContainer;

    /**
     * Width in dp; it is multiplied by the screen density before being used as a translation.
     */
    private final int RIGHT_CONTAINER_WIDTH = 110;


    /**
     * The host activity must be an EdicolaContainer, or these casts throw.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((EdicolaContainer) getActivity()).visualizzaArchivio();
        ((EdicolaContainer) getActivity()).visualizzaProfilo();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            convertView = inflater.inflate(R.layout.fragment_edicola_portrait, null);
        else
            convertView = inflater.inflate(R.layout.fragment_edicola_landscape, null);

        this.savedInstanceState = savedInstanceState;
        init();

        return convertView;
    }

    private void init() {

        // getArguments() must not be null here; when the key is absent, getBoolean returns false.
        isAllegati = getArguments().getBoolean("is_allegati");

        prefs = requireActivity().getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);


        ApplicationDS application = ((ApplicationDS) getActivity().getApplication());

        if (savedInstanceState != null) {

            pagerPosition = savedInstanceState.getInt("pageItem", 0);
            currentIssueIndex = savedInstanceState.getInt("issueIndex", 0);
        }


        density = getResources().getDisplayMetrics().density;

        pagerContainer = convertView.findViewById(R.id.pager_container);


        promoView = convertView.findViewById(R.id.webview_promo);
        promoView.setBackgroundColor(0xffb8b8b8);

        promoBottomView = convertView.findViewById(R.id.webview_promo_bottom);
        promoBottomView.setBackgroundColor(0xffb8b8b8);

        // The promo images are loaded with Glide and not stored in its disk cache; with no promo
        // URL, the view is hidden.
        if (application.getPromo() != null) {
            Glide.with(convertView.getContext())
                    .load(application.getPromo())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(promoView);
        } else
            promoView.setVisibility(View.GONE);

        if (application.getPromoBottom() != null) {
            Glide.with(convertView.getContext())
                    .load(application.getPromoBottom())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(promoBottomView);
        } else
            promoBottomView.setVisibility(View.GONE);


        mEdicolaPager = convertView.findViewById(R.id.edicola_pager);

        labelTitle = convertView.findViewById(R.id.label_title_edicola);


        // The fragment itself handles pager events, so settling on a page triggers
        // configureRightList through onPageScrollStateChanged.
        mEdicolaPager.addOnPageChangeListener(this);


        List<Issue> issuesForItemEdicola = new ArrayList<>();

        if (isAllegati) {
            items = new ArrayList<>(application.getAllegatiItems());
            if (items.size() > 0 && items.get(0).getEditions().size() > 0) {

                // Every edition of the first item is scanned and no loop is broken, so if several
                // editions are described "Allegati" the last one supplies the left list.
                for (int i = 0; i < items.get(0).getEditions().size(); i++) {

                    if (items.get(0).getEditions().get(i).getEditionDescription().equals("Allegati")) {
                        issuesForItemEdicola = items.get(0).getEditions().get(i).getIssues();
                    }
                }


            }

        } else {
            // The items are copied, so the adapter does not hold (and drop items from) the
            // application's own list.
            items = new ArrayList<>(application.getEdicolaItems());
            if (items.size() > 0 && items.get(0).getEditions().size() > 0 && items.get(0).getEditions().get(0).getIssues() != null)
                issuesForItemEdicola = items.get(0).getEditions().get(0).getIssues();

        }


        mEdicolaAdapter = new EdicolaPagerAdapter(items, getContext(), isAllegati);


        // The restored issue index is set on the adapter before it is attached and before the
        // pager moves to the restored page.
        mEdicolaAdapter.setCurrentIssueIndex(currentIssueIndex, false);

        mEdicolaPager.setAdapter(mEdicolaAdapter);

        mEdicolaPager.setCurrentItem(pagerPosition);


        // The dots indicator is wired only when Utility does not report a normal screen size.
        if (!Utility.isNormalScreen(getActivity())) {
            DotsIndicator dotsIndicator = convertView.findViewById(R.id.dots_indicator);
            dotsIndicator.setViewPager(mEdicolaPager);

        }

        // The left list is built with false and the restored bundle, while the right list is built
        // with true and null.
        mEdicolaList = new EdicolaList(convertView, issuesForItemEdicola, false, savedInstanceState);
        // Highlight and scroll position are both set from the same index, so the left list and the
        // pager show the same issue.
        mEdicolaList.mListAdapter.setSelected(currentIssueIndex);// comunica alla lista di aggiornare l'issue selezionato
        mEdicolaList.listView.scrollToPosition(currentIssueIndex);

        mEdicolaList.setEdicolaListClickListener(new EdicolaList.OnEdicolaListClick() {

            @Override
            public void click(int position) {
                // If the pager is already on page 0, no scroll happens, so the right list is
                // rebuilt here directly; otherwise the scroll to page 0 ends in the idle state,
                // where onPageScrollStateChanged rebuilds it.
                mEdicolaAdapter.setCurrentIssueIndex(position, true);// invia al pager la posizione dell'issue selezionato
                if (isAllegati)
                    mEdicolaPager.setCurrentItem(0, true);

                else {
                    if (mEdicolaPager.getCurrentItem() == 0)
                        configureRightList();
                    else {
                        mEdicolaPager.setCurrentItem(0, true);

                    }
                }

            }
        });

        // Builds the right list for the restored page once the left list is in place.
        configureRightList();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // salvo la posizione del pager e dell'issue
        pagerPosition = mEdicolaPager.getCurrentItem();
        // Read before re-inflating, because init() starts from these fields and would otherwise
        // reset to the first page and issue; the older stored bundle must not overwrite them.
        currentIssueIndex = mEdicolaAdapter.getCurrentIssueIndex();
        savedInstanceState = null;

        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            convertView = mInflater.inflate(R.layout.fragment_edicola_portrait, null);
        } else {
            convertView = mInflater.inflate(R.layout.fragment_edicola_landscape, null);
        }

        // The fragment's root view must be a ViewGroup, because its children are swapped for the
        // new layout before init looks views up in it.
        ViewGroup parent = (ViewGroup) getView();

        parent.removeAllViews();

        parent.addView(convertView);
        init();
    }

    /**
     * The list depends on the current pager page and on the adapter's current issue index; it is
     * rebuilt from nothing on each call.
     */
    private void configureRightList() {

        final List<Issue> issuesForItemRight = new ArrayList<>();

        // In attachments mode this branch only tracks the cover; the list stays empty, so it
        // always takes the empty branch below.
        if (isAllegati) {

            Issue issue = null;

            // Any exception from the lookup or the tracking call is caught, so that building the
            // list and the layout still runs.
            try {
                for (int i = 0; i < items.get(mEdicolaPager.getCurrentItem()).getEditions().size(); i++) {

                    if (items.get(mEdicolaPager.getCurrentItem()).getEditions().get(i).getEditionDescription().equals("Allegati")) {

                        issue = items.get(mEdicolaPager.getCurrentItem()).getEditions().get(i).getIssues().get(mEdicolaAdapter.getCurrentIssueIndex());

                    }
                }
                WebtrekkManager.getInstance(getActivity()).trackCoverPage(issue.getNewspaper(), issue.getIssue(), issue.getIssueDescription(), "Edicola");

            } catch (Exception ex) {
            }

        } else {
            try {
                Issue issue = items.get(mEdicolaPager.getCurrentItem()).getEditions().get(0).getIssues().get(mEdicolaAdapter.getCurrentIssueIndex());
                WebtrekkManager.getInstance(getActivity()).trackCoverPage(issue.getNewspaper(), issue.getIssue(), issue.getIssueDescription(), "Edicola");

            } catch (Exception ex) {
            }


            // The title comes from preferences: page 0 uses label_testata, and other pages use
            // their item's name ("Speciali"/"Speciale" or "Collane"); any other name leaves the
            // label unchanged, and a missing key gives "".
            if (mEdicolaPager.getCurrentItem() == 0)
                labelTitle.setText(Edicola.prefs.getString("label_testata", ""));
            else if (items.get(mEdicolaPager.getCurrentItem()).getName().equals("Speciali") || items.get(mEdicolaPager.getCurrentItem()).getName().equals("Speciale")) {

                labelTitle.setText(Edicola.prefs.getString("label_speciale", ""));
            } else if (items.get(mEdicolaPager.getCurrentItem()).getName().equals("Collane")) {
                labelTitle.setText(Edicola.prefs.getString("label_collana", ""));
            }


            if (mEdicolaPager.getCurrentItem() == 0) {


                String issueDescription = null;
                // On page 0 the right list gathers issues from the attachments edition, item 1 and
                // item 2 whose description equals that of the selected issue; with none, it stays empty.
                if (items.size() > 0 && items.get(0).getEditions().get(0).getIssues().size() > mEdicolaAdapter.getCurrentIssueIndex())
                    issueDescription = items.get(0).getEditions().get(0).getIssues().get(mEdicolaAdapter.getCurrentIssueIndex()).getIssueDescription();


                // Item 0's second edition counts only when its description is "Allegati".
                if (items.size() > 0 && items.get(0).getEditions().size() > 1 && items.get(0).getEditions().get(1) != null && items.get(0).getEditions().get(1).getEditionDescription().equals("Allegati")) {
                    for (Issue issue : items.get(0).getEditions().get(1).getIssues()) {
                        if (issue.getIssueDescription().equals(issueDescription))
                            issuesForItemRight.add(issue);
                    }
                }


                // Every edition of item 1 is searched, but only the first edition of item 2.
                if (items.size() > 1 && items.get(1).getEditions().size() > 0) {
                    for (Edition edition : items.get(1).getEditions()) {
                        for (Issue issue : edition.getIssues()) {
                            if (issue.getIssueDescription().equals(issueDescription))
                                issuesForItemRight.add(issue);
                        }
                    }
                }


                if (items.size() > 2 && items.get(2).getEditions().size() > 0) {
                    for (Issue issue : items.get(2).getEditions().get(0).getIssues()) {
                        if (issue.getIssueDescription().equals(issueDescription))
                            issuesForItemRight.add(issue);
                    }
                }


            } else if (mEdicolaPager.getCurrentItem() == 1) {

                // On page 1 the list holds the issues of item 1's first edition without its first
                // issue; for example, 5 issues give 4 rows.
                if (items.size() > 1 && items.get(1).getEditions() != null) {
                    issuesForItemRight.addAll(items.get(1).getEditions().get(0).getIssues());

                    if (issuesForItemRight.size() > 0)
                        issuesForItemRight.remove(0);
                }

            }

        }


        // A new EdicolaList is built over the same convertView on every call, replacing the
        // previous right-list wrapper.
        mEdicolaListRight = new EdicolaList(convertView, issuesForItemRight, true, null);

        mEdicolaListRight.setEdicolaListClickListener(new EdicolaList.OnEdicolaListClick() {


            @Override
            public void click(int position) {


                // position indexes the list captured when this listener was made, which is the
                // same list the right-list view shows.
                final Issue issue = issuesForItemRight.get(position);

                ((EdicolaContainer) getActivity()).apriIssue(issue, 0);
            }


        });


        if (issuesForItemRight.size() == 0) {

            AnimationUtils.fadeOutAndGoneView(promoView);

            mEdicolaListRight.hideRightList();

            // Example: at density 2.0 the pager slides 110 × 2 = 220 pixels to the right, into the
            // space left by the hidden list.
            pagerContainer.animate().translationX(RIGHT_CONTAINER_WIDTH * density).setDuration(300);
            pagerTranslated = true;

        } else {

            if (pagerTranslated) {

                pagerContainer.animate().translationX(0).setDuration(300);
                pagerTranslated = false;
            }
            // The promo stays hidden when none is configured.
            if (((ApplicationDS) getActivity().getApplication()).getPromo() != null)
                AnimationUtils.fadeInAndVisibleView(promoView);
            mEdicolaListRight.showRightList();

        }

    }

    @Override
    public void onPageScrollStateChanged(int scrollState) {

        // The idle state follows both swipes and programmatic setCurrentItem calls, so the right
        // list is rebuilt after every scroll.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {

            configureRightList();

        }

    }

    /**
     * Offset at the last alpha change; it only moves when the offset has changed by more than
     * 0.05.
     */
    private float pagerLastOffsetX = 0;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // On page 2 the right list's alpha is left alone.
        if (mEdicolaPager.getCurrentItem() != 2) {

            float alpha = 1;

            // Example: last offset 0 and offset 0.3 counts as moving forward, so alpha is 0.7;
            // then 0.2 (a step of 0.1) counts as moving back, so alpha is 0.2; a step of 0.05 or
            // less keeps alpha at 1, and nothing is set.
            if (positionOffset > 0 && positionOffset < 1) {
                if (Math.abs(positionOffset - pagerLastOffsetX) > 0.05) {
                    if (positionOffset > pagerLastOffsetX)
                        alpha = 1 - positionOffset;
                    else
                        alpha = positionOffset;

                    pagerLastOffsetX = positionOffset;
                }

            }

            if (alpha < 1)
                mEdicolaListRight.listView.setAlpha(alpha);

        }

    }

    @Override
    public void onPageSelected(int position) {


    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mEdicolaList != null)
            mEdicolaList.onSaveInstanceState(outState);

        // These keys are the ones init reads when restoring.
        outState.putInt("pageItem", mEdicolaPager.getCurrentItem());
        outState.putInt("issueIndex", mEdicolaAdapter.getCurrentIssueIndex());
    }

    /**
     * The host activity must be an EdicolaContainer; every resume refreshes its menu, archive,
     * profile and menu buttons.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((EdicolaContainer) getActivity()).visualizzaMenu();
        ((EdicolaContainer) getActivity()).visualizzaArchivio();
        ((EdicolaContainer) getActivity()).visualizzaProfilo();
        ((EdicolaContainer) getActivity()).refreshMenuButtons();
    }


}
