/*
 * Feeds a grid with one cell per issue, treating a null list as empty. The archivio flag, fixed at
 * construction, decides for every cell where the cover comes from and whether the delete button
 * shows. Clicks go to a single IssueClick listener set after construction; while none is set,
 * delete and open clicks are dropped. Cells are reused through a holder kept in the view tag.
 */
package it.taldalor.edicola.archivioarretrati;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import it.valvatec.rest.Params;
import it.valvatec.rest.model.edicola.Issue;
import it.taldalor.edicola.R;

import java.io.File;
import java.util.List;

/**
 * Grid of the issues of one edition. Local issues show the cover stored on disk and a delete
 * button; online issues load the cover from the CDN.
 */
public class IssueAdapter extends BaseAdapter {

    private static final String TAG = "IssueAdapter";

    private List<Issue> issues;
    private boolean archivio;
    private Context context;
    private float density;
    private IssueClick onIssueClickListener;

    public IssueAdapter(List<Issue> issues, boolean archivio, Context context) {
        this.issues = issues;
        this.archivio = archivio;
        this.context = context;
        // Density is read once here; getView uses it to choose the cover size.
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setOnIssueClickListener(IssueClick onIssueClickListener) {
        this.onIssueClickListener = onIssueClickListener;
    }

    @Override
    public int getCount() {
        return issues != null ? issues.size() : 0;
    }

    @Override
    public Issue getItem(int position) {
        // Unlike getCount, this assumes a non-null list; getCount returns 0 for null, so no
        // position is ever asked for.
        return issues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A cell is inflated only when none is offered for reuse, and its child views are looked
        // up once and stored in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_archivioarretrati_issue, parent, false);
            TagHolder holder = new TagHolder();
            holder.image_cover = (ImageView) convertView.findViewById(R.id.item_cover);
            holder.text_description = (TextView) convertView.findViewById(R.id.item_description);
            holder.btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);
        }
        TagHolder holder = (TagHolder) convertView.getTag();
        final Issue issue = getItem(position);

        // Each branch below either loads a cover or clears the image, so a reused cell never keeps
        // another issue's cover.
        if (archivio) {
            // Downloaded issues keep the path of their cover file on disk.
            if (issue.getCoverLow() != null) {
                Glide.with(context)
                        .load(new File(issue.getCoverLow()))
                        .into(holder.image_cover);
            } else
                Glide.clear(holder.image_cover);
        } else {
            // A density of 2.0 or more (320 dpi and up) picks the 2x cover.
            boolean isHighDensity = density * DisplayMetrics.DENSITY_DEFAULT >= DisplayMetrics.DENSITY_XHIGH ? true : false;
            // Covers come from the CDN's covers/ path plus the issue's file name; at density 1.5
            // the check gives 1.5 × 160 = 240, which is below 320, so the low cover is used.
            final String urlvalue = isHighDensity ? Params.CDN + "covers/" + issue.getCoverLow2x() : Params.CDN + "covers/" + issue.getCoverLow();
            // Every cover request carries the same fixed User-Agent header.
            GlideUrl url = new GlideUrl(urlvalue, new LazyHeaders.Builder().addHeader("User-Agent", "com.example.reader").build());
            // ALL caches both the downloaded file and the decoded result on disk.
            Glide.with(context)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.image_cover);
        }

        holder.text_description.setText(issue.getIssueDescription());

        // The delete listener is set or removed on every bind; otherwise a reused cell would fire
        // for the issue it showed before.
        if (archivio) {
            holder.btn_delete.setVisibility(View.VISIBLE);
            holder.btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onIssueClickListener != null)
                        onIssueClickListener.delete(issue);
                }
            });
        } else {
            holder.btn_delete.setVisibility(View.GONE);
            holder.btn_delete.setOnClickListener(null);
        }

        // The whole cell opens the issue, and the final local captures the issue bound at this
        // moment.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onIssueClickListener != null)
                    onIssueClickListener.apriIssue(issue);
            }
        });

        return convertView;
    }

    /**
     * Keeps the cell's child views, so findViewById runs only when a cell is first inflated.
     */
    private class TagHolder {
        private ImageView image_cover;
        private TextView text_description;
        private Button btn_delete;
    }

    /**
     * Cell callbacks: delete fires only from local grids, while apriIssue fires from both kinds.
     */
    public interface IssueClick {
        void delete(Issue downloadedIssue);

        void apriIssue(Issue issue);
    }
}
