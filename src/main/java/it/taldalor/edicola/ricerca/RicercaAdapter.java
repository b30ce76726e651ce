/*
 * Shows search results in a RecyclerView. Each row has an edition-and-page caption, a text snippet
 * with its first <mark>-tagged run painted yellow, and an image loaded with Glide. The adapter
 * holds the result list. setNewList swaps that list without notifying the RecyclerView, so the
 * caller has to trigger the redraw. A tap on a row reads the item at the holder's adapter position
 * and passes its newspaper, edition, issue, issue description and page to the
 * ListItemClickListener given at construction.
 */
package it.taldalor.edicola.ricerca;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import it.valvatec.rest.model.ricerca.RicercaItem;
import it.taldalor.edicola.R;

import java.util.ArrayList;

public class RicercaAdapter extends RecyclerView.Adapter<RicercaAdapter.RicercaViewHolder> {

    /**
     * Context given at construction, not the parent's; holders use it for their Glide loads.
     */
    private Context context;
    /**
     * Can be null, and getItemCount then reports zero rows; every bind and click indexes straight
     * into it.
     */
    private ArrayList<RicercaItem> mArrayList;
    private final ListItemClickListener mOnClickListener;

    public RicercaAdapter(Context context, ArrayList<RicercaItem> mArray, ListItemClickListener listener) {
        this.context = context;
        this.mArrayList = mArray;
        mOnClickListener = listener;
    }

    @Override
    public RicercaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int layoutIdForListItem = R.layout.fragment_ricerca_item_list;
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(layoutIdForListItem, parent, false);
        RicercaViewHolder viewHolder = new RicercaViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RicercaViewHolder viewHolder, int position) {
        // getItemViewType is not overridden in this class, so the RecyclerView default of 0
        // applies and every row is bound.
        if (viewHolder.getItemViewType() == 0) {
            viewHolder.bind(position);

        }

    }

    @Override
    public int getItemCount() {
        if (mArrayList != null) {
            return mArrayList.size();
        }
        return 0;
    }

    /**
     * Only the reference is replaced, and no notify method is called here, so the list on screen
     * stays the same until the caller notifies the adapter.
     */
    public void setNewList(ArrayList<RicercaItem> mArray) {
        this.mArrayList = mArray;
    }

    class RicercaViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{

        public final TextView mDataTextView;
        public final TextView mDescTextView;
        public final ImageView mImageView;

        public RicercaViewHolder(View itemView) {
            super(itemView);


            mDataTextView = itemView.findViewById(R.id.text_data_item_list);
            mDescTextView = itemView.findViewById(R.id.text_desc_ricerca_item_list);
            mImageView = itemView.findViewById(R.id.img_ricerca_item_list);
            itemView.setOnClickListener(this);

        }

        /**
         * @param listIndex Position of the item in the list
         */
        void bind(int listIndex) {
            // The caption is built only when both the edition description and the page are
            // present, e.g. "Nazionale" and 12 give "Nazionale - pag 12". Otherwise it is cleared
            // so a recycled row does not keep stale text.
            if (mArrayList.get(listIndex).getEditionDescr()!=null
                    &&mArrayList.get(listIndex).getPage()!=null) {
                String text = mArrayList.get(listIndex).getEditionDescr()+ " - pag "
                        +mArrayList.get(listIndex).getPage();

                mDataTextView.setText(text);
            } else {
                mDataTextView.setText("");
            }

            // Only the first highlighted content fragment is shown. Its newlines are removed and
            // its ends trimmed before the mark tags are parsed; a missing highlight clears the
            // field.
            if (mArrayList.get(listIndex).getHighlight() !=null) {
                if(mArrayList.get(listIndex).getHighlight().getAttrContent() != null) {

                    String text = mArrayList.get(listIndex).getHighlight().getAttrContent().get(0);
                    text = text.replaceAll("\n", "").trim();

                    highlight(mDescTextView, text);

                } else {
                    mDescTextView.setText("");
                }
            } else {
                mDescTextView.setText("");
            }

            try {

                // The image request carries a custom User-Agent header. Placeholder and error both
                // show the bundled logo, and DiskCacheStrategy.ALL caches both the source and the
                // transformed image.
                GlideUrl urlLogo = new GlideUrl(mArrayList.get(listIndex).getImage(), new LazyHeaders.Builder()
                        .addHeader("User-Agent", "it.edidomus")
                        .build());
                Glide
                        .with(context)
                        .load(urlLogo)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.logo)
                        .dontAnimate()
                        .error(R.drawable.logo)
                        .into(mImageView);


            } catch (Exception e) {

                // Runs if building or starting the remote request throws, for example on a null
                // image URL; the local logo needs no disk cache.
                Glide
                        .with(context)
                        .load(R.drawable.logo)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.logo)
                        .into(mImageView);
            }

        }

        /**
         * Only the first <mark> and the first </mark> after it count; text without <mark> is shown
         * unchanged. Example: "ab<mark>cd</mark>e<mark>f" shows "abcdef" with indices 2 to 4
         * highlighted. Later tags are stripped and not highlighted. When no closing tag follows,
         * everything after <mark> is highlighted.
         */
        private void highlight(TextView textView, String search) {

            int startIndex = 0;
            int endIndex = 0;

            String[] strArray = search.split("<mark>", 2);
            if (strArray.length < 2) {
                textView.setText(search);
                return;
            }
            String before = strArray[0];
            String[] str = strArray[1].split("</mark>", 2);
            String marked = str[0];

            if(str.length > 1) {
                String after = str[1].replace("<mark>", "").replace("</mark>", "");

                Spannable spanText = new SpannableString(before + marked + after);

                startIndex = before.length();
                endIndex = startIndex + marked.length();

                spanText.setSpan(new BackgroundColorSpan(Color.YELLOW), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spanText);

            } else {
                Spannable spanText = new SpannableString(before + marked);

                startIndex = before.length();
                endIndex = startIndex + marked.length();

                spanText.setSpan(new BackgroundColorSpan(Color.YELLOW), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spanText);
            }

        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current index in mArrayList, which can differ
            // from the position passed to bind once the list has shifted.
            String edition = mArrayList.get(getAdapterPosition()).getEdition();
            String ticker = mArrayList.get(getAdapterPosition()).getNewspaper();
            String issueId = mArrayList.get(getAdapterPosition()).getIssue();
            String descr = mArrayList.get(getAdapterPosition()).getIssueDescr();
            // Page is the same value shown in the caption and is passed on as an int.
            int page = mArrayList.get(getAdapterPosition()).getPage();

            mOnClickListener.onListItemClick(ticker, edition, issueId, descr, page);
        }
    }

    /**
     * Implemented by the list's host to open the tapped issue at the given page.
     */
    public interface ListItemClickListener {
        void onListItemClick(String ticker, String edition, String issueId, String description, int page);
    }

}
