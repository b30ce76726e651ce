/*
 * Supplies a ListView with prebuilt news rows. Each row is a three-column LinearLayout whose
 * columns hold up to two news slots. When the list is set, every item gets its row built in
 * advance and cached by position, and its layout type (FULL, 3LEFT or 3RIGHT) is written back into
 * the NewsData. getView then ignores convertView and returns the cached row after filling a title
 * and a Glide-loaded image into one of its slots. The left, right and count fields are shared
 * state: row building uses them to alternate layouts, and filling reuses count to choose the slot.
 */
package it.taldalor.news;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import it.valvatec.rest.model.news.NewsData;
import it.taldalor.news.model.NewsItemArticle;
import it.taldalor.utility.DSLog;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsAdapter extends BaseAdapter
{

    private final String TAG = "NewsAdapterH";
    private ArrayList<NewsData> items;
    /**
     * Layout state for createViews: left or right says which three-item layout comes next, and
     * count tracks the rows built in it. fillView reuses count as its slot cursor, so both phases
     * share this value.
     */
    private boolean left, right;
    private int count;
    /**
     * Prebuilt rows keyed by position; fillView reads from here, so every position below getCount
     * needs an entry.
     */
    private HashMap<Integer, View> views_holder;
    private Context context;
    private String[]               types = {"FULL", "2LEFT", "2RIGHT", "3LEFT", "3RIGHT", "3RIGHT-HALF", "3LEFT-HALF", "3LEFT-MIDDLE", "3RIGHT-MIDDLE", "5LEFT", "5RIGHT", "HALF"};


    public NewsAdapter(Context context, ArrayList<NewsData> list)
    {
        this.context = context;
        // The map must exist before setItems runs, because setItems clears it first.
        views_holder = new HashMap<Integer, View>();
        setItems(list);
    }


    private View createView(Context context)
    {
        // Inflated without a parent; the holder is stored as the row's tag so that createViews and
        // fillView can retrieve it.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_news_container_item, null);
        Holder holder = new Holder();

        holder.col1 = view.findViewById(R.id.col1_news);
        holder.col2 = view.findViewById(R.id.col2_news);
        holder.col3 = view.findViewById(R.id.col3_news);

        holder.col1_news1 = view.findViewById(R.id.col1_news1);
        holder.col1_news2 = view.findViewById(R.id.col1_news2);

        // Every slot holds the same child ids, so children are looked up inside the slot; a lookup
        // on the whole row would return only the first match.
        holder.col1_news1_imageview = holder.col1_news1.findViewById(R.id.imageview_news);
        holder.col1_news1_descrizione = holder.col1_news1.findViewById(R.id.descrizione_news);
        holder.col1_news1_titolo = holder.col1_news1.findViewById(R.id.titolo_news);

        holder.col1_news2_imageview = holder.col1_news2.findViewById(R.id.imageview_news);
        holder.col1_news2_descrizione = holder.col1_news2.findViewById(R.id.descrizione_news);
        holder.col1_news2_titolo = holder.col1_news2.findViewById(R.id.titolo_news);

        holder.col2_news1 = view.findViewById(R.id.col2_news1);
        holder.col2_news2 = view.findViewById(R.id.col2_news2);
        holder.col2_news1_imageview = holder.col2_news1.findViewById(R.id.imageview_news);
        holder.col2_news1_descrizione = holder.col2_news1.findViewById(R.id.descrizione_news);
        holder.col2_news1_titolo = holder.col2_news1.findViewById(R.id.titolo_news);

        holder.col2_news2_imageview = holder.col2_news2.findViewById(R.id.imageview_news);
        holder.col2_news2_descrizione = holder.col2_news2.findViewById(R.id.descrizione_news);
        holder.col2_news2_titolo = holder.col2_news2.findViewById(R.id.titolo_news);

        holder.col3_news1 = view.findViewById(R.id.col3_news1);
        holder.col3_news2 = view.findViewById(R.id.col3_news2);

        holder.col3_news1_imageview = holder.col3_news1.findViewById(R.id.imageview_news);
        holder.col3_news1_descrizione = holder.col3_news1.findViewById(R.id.descrizione_news);
        holder.col3_news1_titolo = holder.col3_news1.findViewById(R.id.titolo_news);

        holder.col3_news2_imageview = holder.col3_news2.findViewById(R.id.imageview_news);
        holder.col3_news2_descrizione = holder.col3_news2.findViewById(R.id.descrizione_news);
        holder.col3_news2_titolo = holder.col3_news2.findViewById(R.id.titolo_news);

        holder.container = view.findViewById(R.id.container_news);


        view.setTag(holder);
        return view;
    }


    /**
     * Builds the row for pos and picks its layout from the left/right/count state, which setItems
     * resets before its loop. Traced from the reset: pos 0 is FULL and sets left; pos 1 is 3LEFT
     * and count goes from 0 to 1; pos 2 is 3LEFT, finds count 1, switches to right and leaves
     * count at 1; pos 3 is 3RIGHT and switches back. From then on the rows alternate, giving FULL,
     * 3LEFT, 3LEFT, 3RIGHT, 3LEFT, 3RIGHT.
     */
    private View createViews(Context context, int pos)
    {

        View view = createView(context);
        Holder holder = (Holder) view.getTag();

        if (pos == 0)
        {

            // With a weight sum of 3 and col1 weighted 3, the only visible column spans the full
            // width.
            holder.container.setWeightSum(3);

            setWeight(holder.col1, 3);
            setWeight(holder.col1_news1, 2);


            holder.col1.setVisibility(View.VISIBLE);
            holder.col2.setVisibility(View.GONE);
            holder.col3.setVisibility(View.GONE);

            holder.col1_news1.setVisibility(View.VISIBLE);
            holder.col1_news2.setVisibility(View.GONE);



            // The type is written into the caller's NewsData so that fillView can later pick the
            // matching slots.
            items.get(pos).setType("FULL");
            left = true;


        }
        else if ((left == true) && (count < 2))
        {

            // col1 takes 2 of 3 parts for one large item, and col2 takes 1 part for two stacked
            // items.
            holder.container.setWeightSum(3);
            setWeight(holder.col1, 2);
            setWeight(holder.col1_news1, 2);

            setWeight(holder.col2, 1);
            setWeight(holder.col2_news1, 1);
            setWeight(holder.col2_news2, 1);

            holder.col1.setVisibility(View.VISIBLE);
            holder.col2.setVisibility(View.VISIBLE);
            holder.col3.setVisibility(View.GONE);

            holder.col1_news1.setVisibility(View.VISIBLE);
            holder.col1_news2.setVisibility(View.GONE);

            holder.col2_news1.setVisibility(View.VISIBLE);
            holder.col2_news2.setVisibility(View.VISIBLE);

            // count is reset to 0 and then incremented below, so the next row starts with count 1.
            if (count == 1)
            {

                left = false;
                count = 0;
                right = true;
            }

            count++;

            items.get(pos).setType("3LEFT");
        }
        else if ((right == true) && (count < 2))
        {

            // Mirror of the 3LEFT layout: col1 takes 1 of 3 parts with two stacked items, and col2
            // takes 2 parts with one item.
            holder.container.setWeightSum(3);
            setWeight(holder.col1, 1);
            setWeight(holder.col1_news1, 1);
            setWeight(holder.col1_news2, 1);

            setWeight(holder.col2, 2);
            setWeight(holder.col2_news1, 2);

            holder.col1.setVisibility(View.VISIBLE);
            holder.col2.setVisibility(View.VISIBLE);
            holder.col3.setVisibility(View.GONE);

            holder.col1_news1.setVisibility(View.VISIBLE);
            holder.col1_news2.setVisibility(View.VISIBLE);

            holder.col2_news1.setVisibility(View.VISIBLE);
            holder.col2_news2.setVisibility(View.GONE);

            if (count == 1)
            {

                left = true;
                count = 0;
                right = false;
            }

            count++;

            items.get(pos).setType("3RIGHT");
        }
        else
        {
            // Reached only when neither flag is set with count below 2; the row keeps its inflated
            // visibility and no type is written.
            DSLog.e(TAG, "###############################################");
            DSLog.e(TAG, "LAYOUT NON TROVATO " + pos);
            DSLog.e(TAG, "###############################################");
        }


        return view;
    }


    @Override
    public int getCount()
    {
        return items.size();
    }


    @Override
    public NewsData getItem(int i)
    {
        return items.get(i);
    }


    @Override
    public long getItemId(int i)
    {
        return i;
    }

    /**
     * Replaces the list and prebuilds one row per item; the constructor builds its rows here too.
     */
    public void setItems(ArrayList<NewsData> news_items)
    {
        // No notifyDataSetChanged is issued here, so an attached ListView must be told separately.
        this.items = news_items;
        views_holder.clear();
        // Resetting the layout state makes every new list start with FULL at position 0.
        left = false;
        right = false;
        count = 0;
        for (int i = 0; i < items.size(); i++)
        {
            View views = createViews(context, i);
            views_holder.put(i, views);
            DSLog.e(TAG, "Creata view - VIEWS: " + views);
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {

        final Context context = parent.getContext();

        NewsData item = getItem(pos);

        // convertView is ignored; the cached row for pos is always returned, so rows are never
        // recycled across positions.
        return fillView(item, context, pos);
    }


    /**
     * Attaches a click listener that plays a fade-out animation on the clicked view.
     */
    private void apriArticolo(View view, final NewsItemArticle item)
    {
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.abc_fade_out));

            }
        });
    }


    /**
     * Fills one slot of the cached row for pos. The slot depends on the item's stored type and on
     * the shared count, not on pos. For 3LEFT, count 0 fills col1's first slot, 1 fills col2's
     * first and 2 fills col2's second, after which count wraps to 0. 3RIGHT fills col1's first,
     * col1's second and then col2's first in the same way. FULL always uses col1's first slot and
     * leaves count unchanged.
     */
    private View fillView(NewsData item, Context context, int pos)
    {

        View views = views_holder.get(pos);
        Holder holder = (Holder) views.getTag();
        DSLog.e(TAG, "POSITION: " + pos + " NEWS: " + item.getType());

        // A type other than the three that createViews writes matches no branch, and the row is
        // returned unfilled.
        if (item.getType().equals("FULL"))
        {

            setTitle(holder.col1_news1_titolo, item.getTitle());

            // getEnclosure() is dereferenced directly, so every item must carry an enclosure.
            setImage(context, holder.col1_news1_imageview, item.getEnclosure().getUrl());
        }
        else if (item.getType().equals("3LEFT"))
        {

            if (count == 0)
            {

                setTitle(holder.col1_news1_titolo, item.getTitle());

                setImage(context, holder.col1_news1_imageview, item.getEnclosure().getUrl());


                count++;
            }
            else
            {
                if (count == 1)
                {

                    setTitle(holder.col2_news1_titolo, item.getTitle());

                    setImage(context, holder.col2_news1_imageview, item.getEnclosure().getUrl());

                    count++;
                }
                else
                {
                    if (count == 2)
                    {

                        setTitle(holder.col2_news2_titolo, item.getTitle());

                        setImage(context, holder.col2_news2_imageview, item.getEnclosure().getUrl());


                        count = 0;
                    }
                }
            }
        }
        else if (item.getType().equals("3RIGHT"))
        {

            if (count == 0)
            {

                setTitle(holder.col1_news1_titolo, item.getTitle());

                setImage(context, holder.col1_news1_imageview, item.getEnclosure().getUrl());


                count++;
            }
            else
            {
                if (count == 1)
                {

                    setTitle(holder.col1_news2_titolo, item.getTitle());

                    setImage(context, holder.col1_news2_imageview, item.getEnclosure().getUrl());

                    count++;
                }
                else
                {
                    if (count == 2)
                    {

                        setTitle(holder.col2_news1_titolo, item.getTitle());

                        setImage(context, holder.col2_news1_imageview, item.getEnclosure().getUrl());


                        count = 0;
                    }
                }
            }
        }
        return views;
    }


    /**
     * Shows the article category as text on its category colour and puts the TextView in the
     * selected state.
     */
    private void setSezione(TextView tx, NewsItemArticle item)
    {
        tx.setText(item.getCategory());
        tx.setBackgroundColor(item.getCategoryColor());
        tx.setSelected(true);
    }


    private void setTitle(TextView tx, String titolo)
    {
        // The title is parsed as HTML, so its tags and entities are rendered rather than shown
        // literally.
        tx.setText(Html.fromHtml(titolo));
    }


    private void setImage(Context context, ImageView iv, final String src)
    {
        // Glide loads the URL asynchronously and sets the image on iv once it is ready.
        Glide.with(context).load(src).into(iv);
    }


    /**
     * Requires the view to sit in a LinearLayout, because its layout params are cast to
     * LinearLayout.LayoutParams; setting them again applies the new weight on the next layout
     * pass.
     */
    private void setWeight(View view, int weight)
    {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }


    /**
     * Cached references to a row's container, its three columns, their six slots and the slots'
     * child views, set once in createView so that filling a row needs no further lookups.
     */
    class Holder
    {
        private LinearLayout col1, col2, col3, col1_news1, col1_news2, col2_news1, col2_news2, col3_news1, col3_news2, container;
        private ImageView    col1_news1_imageview, col1_news2_imageview, col2_news1_imageview, col2_news2_imageview, col3_news1_imageview, col3_news2_imageview;
        private TextView     col1_news1_sezione, col1_news2_sezione, col2_news1_sezione, col2_news2_sezione, col3_news1_sezione, col3_news2_sezione;
        private TextView     col1_news1_titolo, col1_news2_titolo, col2_news1_titolo, col2_news2_titolo, col3_news1_titolo, col3_news2_titolo;
        private TextView     col1_news1_descrizione, col1_news2_descrizione, col2_news1_descrizione, col2_news2_descrizione, col3_news1_descrizione, col3_news2_descrizione;

    }
}
