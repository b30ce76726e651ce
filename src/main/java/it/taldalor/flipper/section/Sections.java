/*
 * Activity that lists the unique sections of the Timone passed in its intent and returns a
 * selected page number as its result. Tapping a section sets the result, then either shows that
 * section's articles, loaded from SQLite, or finishes. The back icon returns from the article list
 * to the section list, and the close button or system back finishes the activity with an exit
 * animation.
 */
package it.taldalor.flipper.section;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.db.models.Article;
import it.db.models.Section;
import it.valvatec.rest.model.timone.Page;
import it.valvatec.rest.model.timone.Timone;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.SQLiteTimoneHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class Sections extends Activity implements SectionAdapter.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "Section";
    /**
     * Intent extra key under which the selected page number is returned.
     */
    public static final String OSELECTED_PAGE = "selected_page";
    public static final int REQUEST_CODE = 108;

    private RecyclerView mSectionList;
    private Timone timone;
    private SectionAdapter sectionAdapter;
    private ImageView section_back;
    private ImageView btn_close;
    /**
     * Articles from the edition's SQLite file, filtered by section id when a section is tapped.
     */
    private ArrayList<Article> articleList = new ArrayList<>();

    /**
     * Deduplicated section list, kept so the back icon can restore it.
     */
    private ArrayList<Section> newList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section);
        mSectionList = findViewById(R.id.section_list);
        section_back = findViewById(R.id.section_back);
        btn_close = findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);
        section_back = findViewById(R.id.section_back);
        section_back.setOnClickListener(this);

        mSectionList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        mSectionList.setLayoutManager(layoutManager);

        // The Timone extra is required; if it is null, the loop below throws NullPointerException.
        timone = (Timone) getIntent().getSerializableExtra("timone");

        ArrayList<Section> result_sections = new ArrayList<>();


        for (Page p:timone.getPages()){

            // Pages whose section description is a single space are treated as having no section.
            if(!p.getSectionDescription().equals(" ")){

                Section s = new Section(p.getSection(),p.getSectionDescription(),p.getPage());
                result_sections.add(s);

            }
        }

        newList = getAllUniqueSections(result_sections);

        sectionAdapter = new SectionAdapter(newList,this);
        mSectionList.setAdapter(sectionAdapter);

        overridePendingTransition(R.anim.move_in_bottom, R.anim.move_in_bottom);

        // Articles are read synchronously on the UI thread from the database in the Timone's
        // version folder.
        articleList = SQLiteTimoneHelper.getArticlesItems(timone.getPathSQLite(timone.getPathFolderVersion(getApplicationContext())));

    }


    @Override
    public void onBackPressed() {

        // Routes back through chiudiMaschera so leaving also plays the exit animation.
        chiudiMaschera();
    }

    private void chiudiMaschera(){
        finish();
        overridePendingTransition(R.anim.move_out_left, R.anim.move_out_left);
    }

    /**
     * Keeps the first section seen for each name, in input order. Example: names A, B, A, C give
     * A, B, C, and A keeps the first page's values. The contains lookup is linear per element.
     */
    private ArrayList<Section> getAllUniqueSections(ArrayList<Section> currentSectionList){

        ArrayList<Section> uniqueList = new ArrayList<>();
        ArrayList<String> sectionNameList = new ArrayList<>();

        Iterator<Section> sectionIterator = currentSectionList.iterator();
        Section section;

        while(sectionIterator.hasNext()){
            section = sectionIterator.next();
            if(!sectionNameList.contains(section.getSectionName())){
                sectionNameList.add(section.getSectionName());
                uniqueList.add(section);
            }
        }

        return uniqueList;

    }

    @Override
    public void onItemClick(int item, int sectionId) {
        Intent intent = new Intent();
        // The page is sent as item + 1, so a section on page 4 returns 5.
        intent.putExtra(OSELECTED_PAGE, item+1);
        setResult(RESULT_OK, intent);

        ArrayList<Section> sectionLookup = new ArrayList<>();

        for(int i=0;i<articleList.size();i++){

            // The id is matched as text, so section 12 matches "12" but not "012".
            if(articleList.get(i).getSectionId().equals(String.valueOf(sectionId))){
                // Each matching article becomes a Section row with its headline as the name; a
                // non-numeric page makes Integer.valueOf throw NumberFormatException.
                Section s = new Section(Integer.valueOf(articleList.get(i).getSectionId()),
                        articleList.get(i).getHeadline(),Integer.valueOf(articleList.get(i).getPage()));
                sectionLookup.add(s);

            }
        }

        // Drill-down goes only one level: once the back icon is visible, a tap on an article row
        // finishes with that article's page as the result.
        if(sectionLookup.size()>0 && section_back.getVisibility() == View.GONE){
            section_back.setVisibility(View.VISIBLE);
            sectionAdapter = new SectionAdapter(sectionLookup, this);
            mSectionList.setAdapter(sectionAdapter);
        } else {
            // The result was already set above, so finishing here still returns the page, but
            // without the exit animation.
            finish();
        }

    }

    @Override
    public void onClick(View view) {

        // A new adapter restores the section list, which also replays the row animations.
        if (view.getId() == R.id.section_back){
            section_back.setVisibility(View.GONE);
            sectionAdapter = new SectionAdapter(newList,this);
            mSectionList.setAdapter(sectionAdapter);
        }

        if(view.getId() == R.id.btn_close) {
            Animation buttonClick = AnimationUtils.loadAnimation(view.getContext(), R.anim.abc_fade_in);
            view.startAnimation(buttonClick);
            chiudiMaschera();
        }
    }

}
