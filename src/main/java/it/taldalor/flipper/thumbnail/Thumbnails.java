/*
 * Shows a horizontal strip of page thumbnails for the Timone passed in the "timone" extra and
 * reports back which one was tapped. The current and bookmark pages arrive as int extras that
 * default to -1, and they are handed to ThumbnailAdapter as positions. A tap returns RESULT_OK
 * with OSELECTED_PAGE set to the tapped position plus one. Tapping the surrounding container or
 * pressing back just finishes the activity.
 */
package it.taldalor.flipper.thumbnail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.valvatec.rest.model.timone.Timone;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.AnimationUtils;

public class Thumbnails extends Activity
{

    public static final int REQUEST_CODE = 100;
    public static final String TAG = "Thumbnails";
    public static final String IPAGINE = "pagine";
    public static final String ICURRENT_PAGE = "current_page";
    public static final String IBOOKMARK_PAGE = "bookmark_page";
    public static final String OSELECTED_PAGE = "selected_page";


    public Thumbnails()
    {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_sfogliatore_thumbnails);
        super.onCreate(savedInstanceState);

        // Tapping the container closes the screen without setting a result.
        findViewById(R.id.container_thumbnail).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        Timone timone = (Timone) getIntent().getSerializableExtra("timone");
        final int currentPage = getIntent().getIntExtra(ICURRENT_PAGE, -1);
        final int bookmark_page = getIntent().getIntExtra(IBOOKMARK_PAGE, -1);
        final RecyclerView recyclerView = findViewById(R.id.thumbnail_container);
        final ThumbnailAdapter adapter = new ThumbnailAdapter(timone);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setSelected_page(currentPage);
        adapter.setBookmark_page(bookmark_page);
        recyclerView.setAdapter(adapter);

        // After 100 ms the selection is applied again and the adapter is fully rebound so the
        // highlight is drawn; the list is then faded in and scrolled until the current position is
        // on screen.
        recyclerView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.setSelected_page(currentPage);
                adapter.notifyDataSetChanged();
                recyclerView.postInvalidate();
                AnimationUtils.fadeIn(recyclerView);
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.scrollToPosition(currentPage);
            }
        }, 100L);

        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent();
                // Positions are zero-based, so tapping the third thumbnail (position 2) returns 3.
                intent.putExtra(OSELECTED_PAGE, position + 1);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Finishes without calling setResult, so the caller receives the default cancelled result.
        finish();
    }
}
