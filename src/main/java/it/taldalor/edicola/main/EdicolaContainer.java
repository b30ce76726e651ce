/*
 * Main activity of the newsstand. It swaps each screen (newsstand, archive, news, search, web
 * pages, login) into one fragment container. At each creation it counts app openings in shared
 * preferences to decide when to show the rating dialog. A connectivity watcher switches the app to
 * the offline archive or restarts it when the connection comes back. Header buttons are driven by
 * boolean flags that the visualizza/nascondi methods set, and they change only when
 * refreshMenuButtons is called. Opening an issue first checks the local download, then asks the
 * server for authorization before starting the reader activity.
 */
package it.taldalor.edicola.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import it.db.ConfigurationDB;
import it.valvatec.cache.AppSettings;
import it.valvatec.rest.ApiEndPointHandler;
import it.valvatec.rest.model.auth.AuthIssueResponse;
import it.valvatec.rest.model.edicola.Issue;
import it.valvatec.rest.model.menu.MenuItem;
import it.valvatec.webtrekk.WebtrekkManager;
import it.taldalor.analytics.DSAnalytics;
import it.taldalor.edicola.R;
import it.taldalor.edicola.archivioarretrati.ArchivioArretrati;
import it.taldalor.edicola.archivioarretrati.ArchivioArretratiAdapter;
import it.taldalor.edicola.edicola.Edicola;
import it.taldalor.edicola.edicolasmartphone.LoginFragment;
import it.taldalor.edicola.edicolasmartphone.SEdicola;
import it.taldalor.edicola.menu.MenuDrawer;
import it.taldalor.edicola.news.News;
import it.taldalor.edicola.ricerca.Ricerca;
import it.taldalor.edicola.views.LoginDialog;
import it.taldalor.edicola.views.PaywallDialog;
import it.taldalor.edicola.views.RatingFragment;
import it.taldalor.edicola.views.RedeemDialog;
import it.taldalor.edicola.webchild.WebChildFragment;
import it.taldalor.flipper.Starter;
import it.taldalor.utility.AnimationUtils;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.Utility;
import it.taldalor.utility.network.CheckNetworkConnection;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Views, the drawer and the preferences are only assigned in onCreate, so every other method
 * assumes onCreate has already run.
 */
public class EdicolaContainer extends FragmentActivity {

    private final String TAG = "EdicolaContainer";
    private TextView mainIconArchiveText;
    /**
     * Counts back presses made while the back stack is empty; a second press within two seconds
     * exits, after which a delayed task sets it back to zero.
     */
    private int backpressedCount = 0;
    /**
     * Created in onCreate before the first screen opens, because apriEdicola and
     * apriEdicolaSmartphone call checkUsername, which uses the drawer.
     */
    public MenuDrawer mMenuDrawer;
    private View loadingView;

    /**
     * Static and reassigned on every onCreate, so they stay null until the first activity instance
     * has been created.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;

    void showRatingDialog() {
        RatingFragment fragment = RatingFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "rating_dialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edicolacontainer);


        // Defaults for the first screen: not the attachments view, and group 0.
        Boolean is_allegati = false;
        Integer selected_group = 0;


        prefs = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        // Editor and reader point to the same preference file, so values written through the
        // editor are seen by later prefs reads.
        editor = getSharedPreferences("MySharedPref", MODE_PRIVATE).edit();

        //prendo tutti i campi nelle sharedpreferences
        String appCurrentVersion = prefs.getString("appVersion", "");
        // These values are read before the counter is incremented, so appOpeningCounter holds the
        // previous count.
        Boolean hasVoted = prefs.getBoolean("hasVoted", false);
        Boolean hasSendMessage = prefs.getBoolean("hasSendMessage", false);
        Integer appOpeningCounter = prefs.getInt("appOpeningCounter", 0);

        //incremento il contatore in ogni caso
        editor.putInt("appOpeningCounter", appOpeningCounter + 1);
        // apply writes to memory at once and to disk later, so the prefs.getInt calls below
        // already see the incremented value.
        editor.apply();

        //controllo che la versione salvata sia quella installata
        if (!appCurrentVersion.equals(Utility.getAppVersion(this))) {
            //versione diversa: salvo la versione attuale
            editor.putString("appVersion", Utility.getAppVersion(this));
            // When the stored version differs from the installed one, only the new version is
            // saved and no rating prompt is shown on this opening, but the counter has still been
            // incremented.
            editor.apply();
        } else {
            //controllo che non abbia votato
            if (!hasVoted) {
                //controllo il contatore di aperture per decidere cosa fare.
                if (prefs.getInt("appOpeningCounter", 0) == 3) {
                    //se sono alla terza apertura devo invitare a votare.
                    editor.apply();
                    //invito a votare
                    showRatingDialog();
                } else if (hasSendMessage) {
                    //se ho mandato un messaggio
                    if ((prefs.getInt("appOpeningCounter", 0) - 3) % 15 == 0) {
                        //invito a votare tutte le 15 aperture.
                        showRatingDialog();
                        //decremento il contatore
                        editor.putInt("appOpeningCounter", prefs.getInt("appOpeningCounter", 0) - 15);
                        // Example: with a message sent and the counter at 18, (18-3)%15 is 0, so
                        // the dialog shows and the counter drops to 3; the next opening makes it
                        // 4, and the dialog returns at 18, fifteen openings later. A counter of
                        // exactly 3 takes the earlier branch instead.
                        editor.apply();
                    }
                } else {
                    //se non ho mandato il messaggio
                    if ((prefs.getInt("appOpeningCounter", 0) - 3) % 5 == 0) {
                        //invito a votare tutte le 5 aperture.
                        showRatingDialog();
                        //decremento il contatore
                        editor.putInt("appOpeningCounter", prefs.getInt("appOpeningCounter", 0) - 5);
                        // Example: with no message sent and the counter at 8, (8-3)%5 is 0, so the
                        // dialog shows and the counter goes back to 3, which puts the next prompt
                        // five openings later. A count of 1 or 2 gives a negative remainder and
                        // never matches.
                        editor.apply();
                    }
                }
            }
        }

        mainIconArchiveText = findViewById(R.id.main_icon_archive_text);
        // On normal-size screens the orientation is locked to portrait and the archive label
        // starts hidden.
        if (Utility.isNormalScreen(getApplicationContext())) {
            Utility.lockOrientationPortrait(this);
            mainIconArchiveText.setVisibility(View.GONE);
        }
        loadingView = findViewById(R.id.loading_view);
        ProgressBar progressBarEdicola = findViewById(R.id.progressBarEdicola);
        // Tints the loading spinner gray.
        progressBarEdicola.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        mBtnProfilo = findViewById(R.id.btn_profilo);
        mBtnArchivio = findViewById(R.id.btn_archivio);
        mBtnMenu = findViewById(R.id.icon_menu);
        btnLogo = findViewById(R.id.btn_logo);
        mBtnArchivioLocale = findViewById(R.id.btn_archivo_locale);
        mBtnDownload = findViewById(R.id.btn_download);

        btnLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the logo restarts the activity through reloadEdicola.
                reloadEdicola();
            }
        });

        // The watcher starts from the opposite of the application's offline flag, so it begins in
        // the connected state unless the app is already offline.
        startCheckConnection(((ApplicationDS) this.getApplication()).isApplicationOffline() ? false : true);


        mMenuDrawer = new MenuDrawer(this);
        mMenuDrawer.setOnItemClickListener(onItemClick);
        // Selects drawer entry 1; onBackPressed and apriRedeem reselect this same entry.
        mMenuDrawer.setSelectedItem(1);

        // Phones get SEdicola at newspaper position 0 and larger screens get Edicola; both methods
        // fall back to the offline archive when the app is offline.
        if (Utility.isNormalScreen(this)) {
            apriEdicolaSmartphone(0, selected_group, is_allegati);
        } else {
            apriEdicola(false, selected_group, is_allegati);
        }

    }


    @Override
    protected void onResume() {
        mMenuDrawer.onResume();
        DSLog.e(TAG, "onResume");
        // The flag only takes effect at the next refreshMenuButtons call, which the current
        // fragment has to trigger.
        mVisualizzaArchivio = false;

        // The application decides whether a restart is needed; if it is, the activity relaunches
        // itself.
        if (((ApplicationDS) this.getApplication()).checkReload()) {
            reloadEdicola();
        }

        checkUsername();

        // super.onResume runs after the drawer, reload check and login icon are updated.
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the watcher thread created in onCreate so it does not outlive the activity.
        if (checkConnection != null)
            checkConnection.interrupt();
        super.onDestroy();
    }

    private CheckNetworkConnection checkConnection;

    private void startCheckConnection(boolean isConnected) {
        checkConnection = new CheckNetworkConnection(this, isConnected);
        checkConnection.setOnConnectionChangedListener(new CheckNetworkConnection.OnConnectionChanged() {

            @Override
            public void online() {
                // A reconnect only matters while the app is flagged offline; the restart then
                // rebuilds the screens.
                if (((ApplicationDS) getApplication()).isApplicationOffline())
                    reloadEdicola();

            }

            @Override
            public void offline() {
                ApplicationDS appDS = (ApplicationDS) getApplication();
                // The guard makes repeated offline events switch to the archive only once;
                // apriEdicola sends an offline app to the ARCHIVE_OFFLINE archive.
                if (!appDS.isApplicationOffline()) {
                    appDS.setApplicationOffline(true);
                    mMenuDrawer.offline();
                    apriEdicola(false, 0, false);
                }
            }
        });
    }

    /**
     * Header button flags read by refreshMenuButtons; setting one alone changes nothing on screen.
     */
    private boolean mVisualizzaProfilo = false;
    private boolean mVisualizzaArchivio = false;
    private boolean mVisualizzaBack = false;
    private boolean mVisualizzaArchivioLocale = false;
    private boolean mVisualizzaDownload = false;
    private ImageView mBtnProfilo;
    private View mBtnArchivio;


    private ImageView mBtnMenu;
    private ImageView btnLogo;
    private View mBtnArchivioLocale;
    private View mBtnDownload;

    /**
     * Hides the archive and profile buttons, sets the back flag only when the app is online, and
     * applies the change at once.
     */
    public void nascondiMenu() {
        mVisualizzaArchivio = false;
        mVisualizzaProfilo = false;
        if (!((ApplicationDS) this.getApplication()).isApplicationOffline()) {
            mVisualizzaBack = true;
        } else {
            mVisualizzaBack = false;
        }
        refreshMenuButtons();
    }

    /**
     * Only sets the flag; the caller must call refreshMenuButtons to show the button.
     */
    public void visualizzaProfilo() {
        mVisualizzaProfilo = true;
    }

    public void visualizzaArchivio() {
        mVisualizzaArchivio = true;
    }

    /**
     * Shows the local-archive and download toggles at the next refreshMenuButtons call.
     */
    public void visualizzaArchivioLocaleDownload() {
        mVisualizzaArchivioLocale = true;
        mVisualizzaDownload = true;

    }

    public void nascondiArchivioLocaleDownload() {
        mVisualizzaArchivioLocale = false;
        mVisualizzaDownload = false;
    }

    public void visualizzaMenu() {
        mVisualizzaBack = false;
    }

    /**
     * Applies every flag on each call and attaches click listeners again, so it can be called
     * repeatedly after flags change.
     */
    public void refreshMenuButtons() {


        if (mVisualizzaArchivio) {
            mBtnArchivio.setVisibility(View.VISIBLE);
            mainIconArchiveText.setVisibility(View.VISIBLE);
            mBtnArchivio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.abc_fade_in));
                    // Opens the combined archive with group 0, pushed on the back stack so back
                    // returns here.
                    apriArchivioArretrati(ArchivioArretratiAdapter.Type.BOTH, 0, true);

                }
            });
        } else {
            mBtnArchivio.setVisibility(View.GONE);
            mainIconArchiveText.setVisibility(View.GONE);
        }


        if (mVisualizzaProfilo) {

            mBtnProfilo.setVisibility(View.VISIBLE);
            mBtnProfilo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.abc_fade_in));
                    // The login action makes apriWebChild route to apriLogin rather than a web
                    // page.
                    apriWebChild("open.webview.login");
                }
            });
        } else {
            mBtnProfilo.setVisibility(View.GONE);
        }

        // Local archive and download act as two tabs of the archive pager: the tapped one is drawn
        // fully opaque and the other at half opacity. The pager is read from archivioarretrati, so
        // this assumes apriArchivioArretrati has already opened the archive.
        if (mVisualizzaArchivioLocale) {
            mBtnArchivioLocale.setVisibility(View.VISIBLE);
            mBtnArchivioLocale.setAlpha(1);
            mBtnArchivioLocale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    mBtnArchivioLocale.setAlpha(1);
                    mBtnDownload.setAlpha(0.5f);
                    archivioarretrati.mViewPager.setCurrentItem(0);
                }
            });
        } else {
            mBtnArchivioLocale.setVisibility(View.GONE);
        }

        if (mVisualizzaDownload) {
            mBtnDownload.setVisibility(View.VISIBLE);
            // After 800 ms the download button dims to 0.5, leaving the local archive as the
            // highlighted tab at first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBtnDownload.setAlpha(0.5f);
                }
            }, 800);
            mBtnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    mBtnArchivioLocale.setAlpha(0.5f);
                    mBtnDownload.setAlpha(1);
                    archivioarretrati.mViewPager.setCurrentItem(1);
                }
            });
        } else {
            mBtnDownload.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the redeem dialog with either a direct url or an action string; for a url, drawer
     * entry -1 is selected after entry 1 was set.
     */
    public void apriRedeem(String action, boolean isUrl) {
        mMenuDrawer.chiudiMenu();
        mMenuDrawer.setSelectedItem(1);
        RedeemDialog redeemFragment = new RedeemDialog();


        Bundle args = new Bundle();
        redeemFragment.setArguments(args);
        if (isUrl) {
            args.putString("url", action);
            mMenuDrawer.setSelectedItem(-1);
        } else
            args.putString("action", action);
        redeemFragment.show(getSupportFragmentManager(), "RedeemDialog");
    }

    private ArchivioArretrati archivioarretrati;

    /**
     * Keeps the new fragment in a field because the local-archive and download buttons drive its
     * pager. selected_group is left out of the arguments when null.
     */
    private void apriArchivioArretrati(ArchivioArretratiAdapter.Type type, Integer selected_group, boolean backstack) {
        archivioarretrati = new ArchivioArretrati();
        Bundle args = new Bundle();
        args.putSerializable("TYPE", type);
        if (selected_group != null)
            args.putInt("selected_group", selected_group);
        archivioarretrati.setArguments(args);

        apriFragment(archivioarretrati, backstack, true);
    }

    /**
     * Phones show login as a full screen on the back stack, and larger screens as a dialog. Either
     * way a finished login updates the login icon and restarts the activity.
     */
    public void apriLogin() {
        if (Utility.isNormalScreen(this)) {
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.setLoginCallback(new LoginFragment.LoginCallback() {

                @Override
                public void onLoginDone() {
                    checkUsername();
                    reloadEdicola();
                }
            });
            apriFragment(loginFragment, true, true);
        } else {
            LoginDialog dialog = new LoginDialog();
            dialog.setLoginCallback(new LoginDialog.LoginCallback() {
                @Override
                public void onLoginDone() {
                    checkUsername();
                    reloadEdicola();
                }
            });
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(dialog, "LoginDialog")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Collects the issue fields the payment callbacks need. A missing position becomes -1, so an
     * issue counts as the latest only when its edition equals MAIN_ISSUE_TAG and its position is
     * exactly 0.
     */
    public void apriPaywall(final Issue issueObj, final int page) {
        final String newspaper = issueObj.getNewspaper();
        final String newspaperDescription = issueObj.getNewspaperDescription() != null ? issueObj.getNewspaperDescription() : "";
        final String edition = issueObj.getEdition();
        final String issue = issueObj.getIssue();
        final String issueDescription = issueObj.getIssueDescription() != null ? issueObj.getIssueDescription() : "";
        final int issuePosition = issueObj.getPosition() != null ? issueObj.getPosition() : -1;
        final boolean isLastIssue = edition.equals(getResources().getString(R.string.MAIN_ISSUE_TAG)) && issuePosition == 0;

        PaywallDialog paywallDialog = new PaywallDialog();
        Bundle arg = new Bundle();
        arg.putString("ISSUE_DESCRIPTION", issueDescription);
        arg.putBoolean("IS_LAST_ISSUE", isLastIssue);
        paywallDialog.setArguments(arg);
        paywallDialog.setPaywallCallback(new PaywallDialog.PaywallCallback() {

            @Override
            public void onSingleCopySelected() {
                // Single-copy purchase: a logged-in user gets the single-copy link with the issue
                // code appended, and anyone else is sent to login first.
                WebtrekkManager.getInstance(EdicolaContainer.this).trackBuyEvent(newspaper, issue, "abbonamento_singolo");
                if (AppSettings.isLogged(EdicolaContainer.this)) {
                    String url = getResources().getString(R.string.paywall_link_single_copy) + issue;
                    EdicolaContainer.this.apriWebChild(url, true);
                } else {
                    EdicolaContainer.this.apriWebChild("open.webview.login");
                }
            }

            @Override
            public void onSubscriptionSelected() {
                WebtrekkManager.getInstance(EdicolaContainer.this).trackBuyEvent(newspaper, issue, newspaperDescription);
                if (AppSettings.isLogged(EdicolaContainer.this)) {
                    String url = getResources().getString(R.string.paywall_link_subscription);
                    EdicolaContainer.this.apriWebChild(url, true);
                } else {
                    EdicolaContainer.this.apriWebChild("open.webview.login");
                }
            }

            @Override
            public void onPreviewSelected() {
                WebtrekkManager.getInstance(EdicolaContainer.this).trackBuyEvent(newspaper, issue, "sfoglio_gratis");
                // The preview opens the reader directly in preview mode, without the authorization
                // call that apriIssue makes.
                apriSfoglio(issueObj, page, true);
            }

            @Override
            public void onLoginSelected() {
                EdicolaContainer.this.apriWebChild("open.webview.login");
            }
        });
        // Commits even if the activity state has already been saved; the dialog is then lost if
        // the activity is recreated.
        getSupportFragmentManager()
                .beginTransaction()
                .add(paywallDialog, PaywallDialog.TAG)
                .commitAllowingStateLoss();


    }

    /**
     * The position goes to SEdicola as newspaper_position, which drawer newspaper entries fill
     * from their order. Offline, the group selects the archive tab instead.
     */
    public void apriEdicolaSmartphone(int position, Integer selected_group, Boolean is_allegati) {
        if (!((ApplicationDS) this.getApplication()).isApplicationOffline()) {
            SEdicola edicola = new SEdicola();
            Bundle args = new Bundle();
            args.putInt("newspaper_position", position);
            args.putBoolean("is_allegati", is_allegati);
            edicola.setArguments(args);
            apriFragment(edicola, false);
        } else {
            apriArchivioArretrati(ArchivioArretratiAdapter.Type.ARCHIVE_OFFLINE, selected_group, false);
        }
        checkUsername();
    }

    /**
     * Same as apriEdicolaSmartphone for larger screens; backstack false commits at once without a
     * back stack entry.
     */
    public void apriEdicola(boolean backstack, Integer selected_group, Boolean is_allegati) {
        if (!((ApplicationDS) this.getApplication()).isApplicationOffline()) {
            Edicola edicola = new Edicola();
            Bundle args = new Bundle();
            args.putBoolean("is_allegati", is_allegati);
            edicola.setArguments(args);
            apriFragment(edicola, backstack);
        } else {
            apriArchivioArretrati(ArchivioArretratiAdapter.Type.ARCHIVE_OFFLINE, selected_group, false);
        }
        checkUsername();
    }

    public void apriNews() {
        mMenuDrawer.chiudiMenu();
        nascondiMenu();
        News news = new News();
        apriFragment(news, true, true);
    }

    /**
     * Unlike apriNews, it also hides the local-archive and download toggles before opening search.
     */
    private void apriRicerca() {
        mMenuDrawer.chiudiMenu();
        nascondiMenu();
        nascondiArchivioLocaleDownload();
        Ricerca ricerca = new Ricerca();
        apriFragment(ricerca, true, true);
    }

    /**
     * Order matters: any action containing "redeem" goes to the redeem dialog, even one that
     * starts with "open.webview"; only the exact login action opens login; everything else loads
     * as a web-page action.
     */
    public void apriWebChild(String action) {
        if (action.contains("redeem")) {
            apriRedeem(action, false);
        } else if (action.equals("open.webview.login"))
            apriLogin();
        else
            apriWebChild(action, false);
    }

    /**
     * With isUrl true the string is loaded as a url and no drawer entry stays selected; otherwise
     * it is passed as an action.
     */
    public void apriWebChild(String action, boolean isUrl) {
        mMenuDrawer.chiudiMenu();
        nascondiMenu();
        nascondiArchivioLocaleDownload();
        WebChildFragment webFragment = new WebChildFragment();
        Bundle args = new Bundle();
        webFragment.setArguments(args);
        if (isUrl) {
            args.putString("url", action);
            mMenuDrawer.setSelectedItem(-1);
        } else
            args.putString("action", action);


        apriFragment(webFragment, true, true);
    }

    /**
     * Last fragment passed to apriFragment, recorded before its transaction runs; onActivityResult
     * forwards request 1001 to it.
     */
    private Fragment mFragment;

    /**
     * Commits without adding a back stack entry.
     */
    private void apriFragment(final Fragment fragment, boolean backstack) {
        apriFragment(fragment, backstack, false);
    }

    /**
     * backstack picks a commit delayed by 250 ms with slide animations; back picks whether the
     * transaction joins the back stack as "NEWS". Example: apriNews passes true, true, giving a
     * delayed, animated, stacked replace; apriEdicola(false, ...) passes false, false, giving an
     * immediate replace with no stack entry.
     */
    private void apriFragment(final Fragment fragment, boolean backstack, final boolean back) {
        mFragment = fragment;
        Handler handler = new Handler();
        if (backstack) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (back) {
                        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.move_in_right,
                                R.anim.move_out_left, R.anim.move_in_left, R.anim.move_out_right)
                                .replace(R.id.container_fragment, fragment)
                                .addToBackStack("NEWS")
                                .commitAllowingStateLoss();
                    } else {
                        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.move_in_right,
                                R.anim.move_out_left)
                                .replace(R.id.container_fragment, fragment)
                                .commitAllowingStateLoss();
                    }
                }
            }, 250);

        } else if (back) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_fragment, fragment)
                    .addToBackStack("NEWS")
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_fragment, fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Restarts the app from its launch intent with CLEAR_TOP and finishes this instance, so
     * onCreate runs again, and so does the opening counter.
     */
    public void reloadEdicola() {
        ((ApplicationDS) this.getApplication()).startBackgroundTime();

        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    public void checkUsername() {
        mMenuDrawer.setUsername(this);

        // A non-null, non-empty token counts as logged in.
        if (AppSettings.getToken(this) != null && AppSettings.getToken(this).length() > 0) {
            mBtnProfilo.setImageResource(R.drawable.icon_logged);
        } else
            mBtnProfilo.setImageResource(R.drawable.icon_login);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DSLog.e(TAG, "onActivityResult CALLED");

        // Only request code 1001 reaches the current fragment; every result still goes to super
        // afterwards.
        if (requestCode == 1001) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        boolean super_back = false;

        // With an empty back stack the press counts toward exiting; otherwise it pops a screen,
        // and only while online.
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount < 1) {
            super_back = true;
        } else {
            if (!((ApplicationDS) this.getApplication()).isApplicationOffline()) {
                getSupportFragmentManager().popBackStack();
                // popBackStack is asynchronous, so this count is still the one before the pop; a
                // value of 1 means the last entry is leaving, so drawer entry 1 is selected again.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1)
                    mMenuDrawer.setSelectedItem(1);
            }
        }

        // Second press within two seconds: the background start time is reset to 0 and the
        // activity finishes.
        if (super_back && backpressedCount > 0) {
            ((ApplicationDS) this.getApplication()).setStarting_background_time(0L);
            finish();
        } else if (super_back) {
            // First press: shows a hint and arms the counter, which a delayed task clears after
            // 2000 ms.
            Toast.makeText(getApplicationContext(), "Premere ancora per uscire dall'applicazione", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    backpressedCount = 0;
                }
            }, 2000);
            backpressedCount++;
        }
        overridePendingTransition(R.anim.move_out_right, R.anim.move_out_right);
        checkUsername();
    }

    /**
     * Builds an Issue from plain values, with no position, and opens it the usual way.
     */
    public void apriIssue(String newspaper, String edition, String issue, String issueDescription, int page) {
        Issue obj = new Issue();
        obj.setNewspaper(newspaper);
        obj.setEdition(edition);
        obj.setIssue(issue);
        obj.setIssueDescription(issueDescription);
        apriIssue(obj, page);
    }

    /**
     * An issue already recorded as downloaded opens at once. Otherwise a loading view shows while
     * the server authorizes this device for the issue, and both callbacks hop back to the UI
     * thread before touching views.
     */
    public void apriIssue(final Issue issueObj, final int page) {

        ConfigurationDB configurationDB = new ConfigurationDB(getApplicationContext());
        if (configurationDB.getDownloadedIssue(issueObj.getNewspaper(), issueObj.getEdition(), issueObj.getIssue()) != null) {
            apriSfoglio(issueObj, page, false);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ApiEndPointHandler.getApiService(EdicolaContainer.this).authIssue(
                            issueObj.getNewspaper(),
                            issueObj.getEdition(),
                            issueObj.getIssue(),
                            ApiEndPointHandler.getParamsAuth(EdicolaContainer.this)
                    ).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.setVisibility(View.GONE);
                                    if (response.isSuccessful()) {
                                        try {
                                            // On success the subscription type is read from
                                            // result.data.type and stored; if parsing fails, the
                                            // reader still opens without updating it.
                                            JSONObject json = new JSONObject(response.body().string());
                                            JSONObject result = json.getJSONObject("result");
                                            JSONObject data = result.getJSONObject("data");
                                            String type = data.getString("type");

                                            AppSettings.setSubscriptionType(EdicolaContainer.this, type);

                                        } catch (Exception e) {
                                        }
                                        apriSfoglio(issueObj, page, false);
                                    } else {
                                        try {
                                            // If the error body is empty, not JSON or has no
                                            // result, the parse fails or json or its result is
                                            // null; the last catch below shows the error then.
                                            AuthIssueResponse json = new Gson().fromJson(response.errorBody().string(), AuthIssueResponse.class);
                                            // A no-access code opens the paywall for the same
                                            // issue and page; the daily device-limit code gets its
                                            // own message; any other code gets the generic error.
                                            if ("DEVICE_AUTH_ISSUE_KO_NO_ACCESS".equals(json.getResult().getCode())) {
                                                apriPaywall(issueObj, page);
                                            } else if ("DEVICE_AUTH_KO_SOGLIE_MOBILE_FINISHED".equals(json.getResult().getCode())) {
                                                alertErrore("Hai raggiunto il numero massimo di device utilizzabili nel giorno. Attendi la mezzanotte e riprova");
                                            } else
                                                alertErrore("Si è verificato un errore riprova più tardi");

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            alertErrore("Si è verificato un errore riprova più tardi");
                                        } catch (IllegalStateException | JsonParseException | NullPointerException e) {
                                            alertErrore("Si è verificato un errore riprova più tardi");
                                        }

                                    }
                                }
                            });

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.setVisibility(View.GONE);
                                    alertErrore("Si è verificato un errore riprova più tardi");
                                }
                            });
                        }
                    });
                }
            }).start();
        }

    }

    /**
     * Logs the opening to analytics, then starts the reader with the issue, the page as "pagina"
     * and the preview flag.
     */
    private void apriSfoglio(Issue issueObj, int page, boolean previewMode) {
        String newspaperTag = issueObj.getNewspaper();
        String editionTag = issueObj.getEdition();
        String issueTag = issueObj.getIssue();

        DSAnalytics.openFlipper(this.getApplicationContext(), newspaperTag, editionTag, issueTag);


        Intent flipper = new Intent(this.getApplicationContext(), Starter.class);
        flipper.putExtra("issue", issueObj);
        flipper.putExtra("pagina", page);
        flipper.putExtra("preview", previewMode);
        startActivity(flipper);
    }

    private void alertErrore(String message) {
        // Skipped while the activity is finishing. The dialog can only be closed with OK, and the
        // button is tinted after show because it does not exist before then.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(EdicolaContainer.this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Maps each drawer action string to a screen. An entry named "Allegati" opens the attachments
     * variant, archivio and arretrati open the offline and online archive, any open.webview action
     * goes through apriWebChild, and actions that match nothing are ignored.
     */
    private MenuDrawer.OnItemClick onItemClick = new MenuDrawer.OnItemClick() {
        @Override
        public void onClick(MenuItem menuItem, int position) {
            Boolean is_allegati = false;
            if ("Allegati".equals(menuItem.getName())) is_allegati = true;
            if (menuItem.getAction().equals("open.offline"))
                reloadEdicola();
            else if (menuItem.getAction().equals("open.home"))
                apriEdicola(false, menuItem.getSelectedItemId(), is_allegati);
            else if (menuItem.getAction().equals("open.archivio"))
                apriArchivioArretrati(ArchivioArretratiAdapter.Type.ARCHIVE_OFFLINE, menuItem.getSelectedItemId(), false);
            else if (menuItem.getAction().equals("open.arretrati"))
                apriArchivioArretrati(ArchivioArretratiAdapter.Type.ARCHIVE_ONLINE, menuItem.getSelectedItemId(), false);
            else if (menuItem.getAction().startsWith("open.webview"))
                apriWebChild(menuItem.getAction());
            else if (menuItem.getAction().startsWith("open.newspaper"))
                apriEdicolaSmartphone(menuItem.getOrder(), menuItem.getSelectedItemId(), is_allegati);
            else if (menuItem.getAction().equals("open.search"))
                apriRicerca();
            else if (menuItem.getAction().equals("open.rss"))
                apriNews();

        }
    };

}
