/*
 * Shows a menu of newspapers and editions in an expandable list, a grid of the issues of the
 * edition picked in that menu, and a text in place of the grid when there is nothing to show. In
 * archive mode the data come from the local configuration database; otherwise they come from the
 * application's back-issue list. Everything ends in refreshGrid, which reads the menu adapter's
 * current selection and builds a new issue adapter from it. A change of edition in the menu and a
 * confirmed deletion of a downloaded issue both rebuild the grid and then tell any listeners that
 * are set. A deletion removes the issue's database record and its files, reloads the archive and
 * resets the menu.
 */
package it.taldalor.edicola.archivioarretrati;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import it.db.ConfigurationDB;
import it.valvatec.rest.model.arretrati.ArchiveItem;
import it.valvatec.rest.model.edicola.Edition;
import it.valvatec.rest.model.edicola.Issue;
import it.taldalor.edicola.R;
import it.taldalor.edicola.main.ApplicationDS;
import it.taldalor.utility.FileUtility;

import java.io.File;
import java.util.List;

public class ViewArchivioArretrati {

    private IssueAdapter issueAdapter;
    private MenuAdapter menuAdapter;
    private ExpandableListView expandableListView;
    public GridView gridView;
    private Context context;
    private ConfigurationDB configurationDB;
    private TextView text_empty;
    private IssueAdapter.IssueClick onIssueClickListener;
    private OnDelete onDeleteListener;
    /**
     * The menu's data; its first item is renamed before the menu is built, and it is replaced by a
     * fresh read from the database after each deletion.
     */
    List<ArchiveItem> newspapers;
    /**
     * Chooses the data source and the empty-state message, and is passed to every IssueAdapter
     * built by refreshGrid.
     */
    private boolean archivio = false;
    private ViewArchivioArretrati.SelectionEditionCallback onSelectedEdition;

    /**
     * group_selected and child_selected are handed to MenuAdapter as the menu's starting
     * selection.
     */
    public ViewArchivioArretrati(Context context, View convertView, boolean archivio, int group_selected, int child_selected) {
        init(context, convertView, archivio, group_selected, child_selected);
    }

    public void setOnSelectedEdition(final ViewArchivioArretrati.SelectionEditionCallback onSelectedEdition) {
        this.onSelectedEdition = onSelectedEdition;
    }

    /**
     * Every listener setter runs after the constructor, so the first refreshGrid here runs before
     * any callback is set; callbacks are read from the fields only when an event fires.
     */
    private void init(Context context, View convertView, final boolean archivio, int group_selected, int child_selected) {

        this.archivio = archivio;

        this.context = context;
        expandableListView = convertView.findViewById(R.id.listview_archivioarretrati);
        gridView = convertView.findViewById(R.id.gridview_archivioarretrati);
        text_empty = convertView.findViewById(R.id.text_empty);
        configurationDB = new ConfigurationDB(context);


        // Outside archive mode the context must be an Activity whose Application is ApplicationDS,
        // or these casts throw ClassCastException.
        if (archivio) {
            newspapers = configurationDB.getArchivedItems();
        } else {

            newspapers = ((ApplicationDS) ((Activity) context).getApplication()).getArretrati();
        }

        if (newspapers != null && newspapers.size() > 0) {
            newspapers.get(0).setName("Rivista");
            menuAdapter = new MenuAdapter(newspapers, group_selected, child_selected);
        } else
            menuAdapter = null;

        // With no data the adapter is null, which leaves the expandable list empty, and
        // refreshGrid then shows text_empty.
        expandableListView.setAdapter(menuAdapter);

        if (menuAdapter != null) {
            menuAdapter.setOnChangeEditionListener(new MenuAdapter.ChangeEdition() {
                @Override
                public void changeEdition(int groupID, int childID) {
                    // The grid is rebuilt before the callbacks run, so listeners see the new
                    // selection already shown; note the callback takes (childID, groupID) in that
                    // order.
                    refreshGrid();


                    if (onSelectedEdition != null) {
                        onSelectedEdition.onSelectedEdition(childID, groupID);
                    }

                    if (onDeleteListener != null) {
                        onDeleteListener.editionChanged();
                    }


                }
            });
        }

        // Landscape gets 3 columns and every other orientation gets 2; refreshGridAfterRotation
        // applies the same rule.
        int orientation = convertView.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(3);
        } else {
            gridView.setNumColumns(2);
        }



        refreshGrid();
    }

    /**
     * Reapplies the column count from the current configuration and rebuilds the grid, for use
     * when the view is kept across a rotation instead of being rebuilt.
     */
    public void refreshGridAfterRotation()
    {
        if (gridView!=null)
        {
            int orientation =context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                gridView.setNumColumns(3);
            } else {
                gridView.setNumColumns(2);
            }

            refreshGrid();
        }
    }

    public MenuAdapter getMenuAdapter()
    {
        return menuAdapter;
    }

    public void setOnDeleteListener(OnDelete onDeleteListener)
    {
        this.onDeleteListener=onDeleteListener;
    }


    /**
     * A new IssueAdapter is built on every call, so any state kept in the previous grid adapter is
     * dropped.
     */
    public void refreshGrid() {
        if (menuAdapter != null) {

            // The index is clamped to the last group; with 3 groups a stored selection of 7
            // becomes 2.
            int group_position = Math.min(menuAdapter.getGroup_selected(), menuAdapter.getGroupCount() - 1);
            // The edition chosen in the menu (the first one until another is picked) feeds the
            // grid; the group must hold that edition or get throws.
            Edition selectedEdition = menuAdapter.getGroup(group_position).getEditions().get(menuAdapter.getChild_selected());


            List<Issue> issues = selectedEdition.getIssues();


            issueAdapter = new IssueAdapter(issues, archivio, context);

            issueAdapter.setOnIssueClickListener(new IssueAdapter.IssueClick() {
                @Override
                public void delete(final Issue downloadedIssue) {


                    // Nothing is deleted until the user presses OK; CANCEL only closes the dialog.
                    alert("Conferma eliminazione issue", new Runnable() {
                        @Override
                        public void run() {

                            configurationDB.deleteDownloadedIssue(downloadedIssue);

                            // Files sit under filesDir/issues/<newspaper>/<issue>/<edition>/, and
                            // the whole folder is removed.
                            String issueStoragePath = gridView.getContext().getFilesDir().toString() + "/issues/" + downloadedIssue.getNewspaper() + "/" + downloadedIssue.getIssue() + "/" + downloadedIssue.getEdition() + "/";

                            File contentFolder = new File(issueStoragePath);
                            FileUtility.deleteFileOrFolder(contentFolder);

                            // The list is reloaded from the database even outside archive mode,
                            // because a deletion only changes what is stored locally.
                            newspapers = configurationDB.getArchivedItems();
                            if (newspapers.size() > 0) {
                                menuAdapter.setNewspapers(newspapers);

                                // Reset to the first group so that the selection points at a group
                                // that is still present after the reload.
                                if (menuAdapter != null)
                                    menuAdapter.setGroup_selected(0);

                                menuAdapter.notifyDataSetChanged();
                            } else {
                                // A null adapter makes the following refreshGrid take its empty
                                // branch and show the "no saved issues" text.
                                menuAdapter = null;
                                expandableListView.setAdapter(menuAdapter);
                            }

                            if (onDeleteListener != null) {
                                // The listener may receive null when the last archived issue was
                                // deleted.
                                onDeleteListener.delete(menuAdapter);
                            }
                            refreshGrid();
                        }
                    });

                }

                @Override
                public void apriIssue(Issue issue) {
                    if (onIssueClickListener != null) {
                        onIssueClickListener.apriIssue(issue);
                    }
                }
            });
            gridView.setAdapter(issueAdapter);

            gridView.setVisibility(View.VISIBLE);
            text_empty.setVisibility(View.GONE);


        } else {
            gridView.setVisibility(View.GONE);
            text_empty.setVisibility(View.VISIBLE);
            if (archivio)
                text_empty.setText("Non ci sono numeri salvati in locale.");
            else
                text_empty.setText("Errore durante il caricamento degli arretrati");
        }
    }


    public void setOnIssueClickListener(IssueAdapter.IssueClick onIssueClickListener) {
        this.onIssueClickListener = onIssueClickListener;
    }


    /**
     * function runs before the dialog is dismissed, and setCancelable(false) means only the two
     * buttons close it.
     */
    private void alert(String msg, final Runnable function) {


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        function.run();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();


        // getButton returns the buttons only after show(), so the colours are set after the dialog
        // is shown.
        Button buttonOk = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonOk.setTextColor(Color.BLACK);

        Button buttonCancel = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonCancel.setTextColor(Color.BLACK);

    }

    public interface SelectionEditionCallback {
        /**
         * Arguments are the child (edition) index and the group (newspaper) index in the menu.
         */
        void onSelectedEdition(int editionID, int newspaperID);
    }

    /**
     * delete is called after each confirmed deletion; editionChanged is called after each change
     * of edition in the menu.
     */
    public interface OnDelete {
        void delete(MenuAdapter menuAdapter);

        void editionChanged();
    }
}
