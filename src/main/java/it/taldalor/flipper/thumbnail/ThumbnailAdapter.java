/*
 * Feeds a RecyclerView with one thumbnail cell per page of a Timone. Cells alternate between two
 * inflated layouts by position parity. Each cell shows the page number, a bitmap decoded from the
 * page's thumbnail file, a highlight when its position equals the selected page and a bookmark
 * icon when it equals the bookmark page. The selected and bookmark positions are plain fields read
 * only while binding, so a caller that changes them must rebind, for example with
 * notifyDataSetChanged. Taps are forwarded to an AdapterView.OnItemClickListener with a null
 * parent.
 */
package it.taldalor.flipper.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.valvatec.rest.model.timone.Page;
import it.valvatec.rest.model.timone.Timone;
import it.taldalor.sfogliatore.R;
import it.taldalor.utility.DSLog;

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * Receives taps; while it is null, clicks on cells do nothing.
     */
    private android.widget.AdapterView.OnItemClickListener onItemClickListener;
    private Timone            timone;
    private int               selected_page = 0;
    /**
     * -1 matches no adapter position, so no bookmark icon is shown until a real position is set.
     */
    private int               bookmark_page = -1;


    public void setSelected_page(int selected_page)
    {
        this.selected_page = selected_page;
    }

    public void setBookmark_page(int bookmark_page)
    {
        this.bookmark_page = bookmark_page;
    }

    public Object getItem(int i)
    {
        // The modulo wraps the index into the page list: with 10 pages, index 12 yields the page
        // at index 2.
        return timone.getPages().get(i % timone.getPages().size());
    }

    public ThumbnailAdapter(Timone timone)
    {
        this.timone = timone;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type 1 comes from even positions (see getItemViewType), so position 0 uses the
        // right-hand layout and position 1 the left-hand one.
        if (viewType == 1)
        {
            v = inflater.inflate(R.layout.activity_sfogliatore_thumbnail_right, parent, false);
        }
        else
        {
            v = inflater.inflate(R.layout.activity_sfogliatore_thumbnail_left, parent, false);
        }

        RecyclerView.ViewHolder vh = new TagHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        TagHolder tagHolder = (TagHolder) holder;
        Page page = (Page) getItem(position);
        tagHolder.textView.setText(String.valueOf(page.getPage().intValue()));

        String path_folder = timone.getPathFolderVersion(tagHolder.itemView.getContext());
        String path_image  = page.getPathThumbnail(path_folder);
        DSLog.v("NetworkUtility: ------", "Thumb " + position + " PATH: " + path_image);
        // Decodes the whole file synchronously on the binding thread; a missing or undecodable
        // file gives a null bitmap, which leaves the image empty.
        Bitmap bm1 = BitmapFactory.decodeFile(path_image);
        tagHolder.imageView.setImageBitmap(bm1);
        // Compared with the adapter position, not with the page number shown in the label.
        if (selected_page == position)
        {
            tagHolder.textView.setBackgroundColor(Color.parseColor("#5d82b0"));
        }
        else
        {
            tagHolder.textView.setBackgroundColor(Color.parseColor("#99333333"));
        }
        if (position == bookmark_page)
        {
            tagHolder.imagebookmark.setVisibility(View.VISIBLE);
        }
        else
        {
            tagHolder.imagebookmark.setVisibility(View.GONE);
        }


        tagHolder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read at click time through getAdapterPosition, so it reflects
                // moves made since binding; the id equals the position because getItemId returns
                // it.
                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(null, v, tagHolder.getAdapterPosition(), tagHolder.getItemId());
            }
        });
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position % 2 == 0)
        {
            return 1;
        }
        return 2;
    }

    @Override
    public int getItemCount()
    {
        // A null Timone yields an empty list rather than a dereference of null.
        return timone != null ? timone.getPages().size() : 0;
    }


    private class TagHolder extends RecyclerView.ViewHolder
    {

        ImageView imageView;
        TextView  textView;
        ImageView imagebookmark;
        public int orientation = 0;


        TagHolder(View view)
        {
            super(view);

            imageView = view.findViewById(R.id.thumbnail_image);
            textView = view.findViewById(R.id.thumbnail_text);
            imagebookmark = view.findViewById(R.id.image_bookmark);
        }


    }


    public void setOnItemClickListener(android.widget.AdapterView.OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
	public long getItemId(int position)
    {
        return position;
    }
}
