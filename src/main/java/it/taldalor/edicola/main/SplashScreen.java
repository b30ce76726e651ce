/*
 * Startup activity that loads remote configuration and content on a background thread, stores it
 * in ApplicationDS, then replaces itself with EdicolaContainer. onCreate locks orientation on
 * normal screens and opens the shared preferences. It clears the cache folder when the user is not
 * logged in, then starts the loader thread. run makes blocking calls in a fixed order: push sender
 * id, push registration, device status (login), device configuration (feed url and labels),
 * newsstand, menu, archive, then the news feed. Each step catches its own I/O errors and moves on,
 * leaving the matching ApplicationDS field unset; only a missing newsstand response marks the app
 * offline.
 */
package it.taldalor.edicola.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import it.valvatec.cache.AppSettings;
import it.valvatec.rest.ApiEndPointHandler;
import it.valvatec.rest.ApiEndpointInterfaces;
import it.valvatec.rest.model.arretrati.ArchiveItem;
import it.valvatec.rest.model.arretrati.ArretratiResponse;
import it.valvatec.rest.model.device_status.DeviceStatus;
import it.valvatec.rest.model.edicola.EdicolaResponse;
import it.valvatec.rest.model.edicola.Edition;
import it.valvatec.rest.model.edicola.Issue;
import it.valvatec.rest.model.edicola.NewsstandItem;
import it.valvatec.rest.model.menu.Menu;
import it.valvatec.rest.model.menu.MenuItem;
import it.valvatec.rest.model.menu.MenuResponse;
import it.valvatec.rest.model.news.NewsData;
import it.valvatec.rest.model.news.NewsResponse;
import it.valvatec.rest.response.KabotoData;
import it.valvatec.rest.response.KabotoResponse;
import it.taldalor.edicola.R;
import it.taldalor.utility.CacheUtility;
import it.taldalor.utility.DSLog;
import it.taldalor.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class SplashScreen extends Activity implements Runnable
{

    /**
     * Static, so any class can reach the "MySharedPref" file once a splash screen has run; both
     * fields are reassigned on each onCreate.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    public static final String DEVICE_TYPE_PHONE = "MOBILE";
    public static final String DEVICE_TYPE_TABLET = "TABLET";
    /**
     * The visible application label, compared against noAllegatiEdition when the menu is built.
     */
    private String appName;

    private final String TAG = "SplashScreen";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Controllo se posso fare landscape
        if (Utility.isNormalScreen(getApplicationContext()))
            Utility.lockOrientationPortrait(SplashScreen.this);

        //Prendo le shared preference
        prefs = getSharedPreferences("MySharedPref" , MODE_PRIVATE);
        // A separate Editor on the same file; run writes the label entries through it.
        editor = getSharedPreferences("MySharedPref" , MODE_PRIVATE).edit();

        //Controllo nome app
        appName = getApplicationInfo().loadLabel(getPackageManager()).toString();

        //Setto splash
        setContentView(R.layout.activity_splashscreen);

        //Controllo se è loggato
        DSLog.i(TAG ,"LOGGED = " + AppSettings.isLogged(this));
        // A logged-out start deletes the cache folder before any data is loaded.
        if (!AppSettings.isLogged(this))
        {
            CacheUtility.deleteCacheFolder(this.getApplicationContext());
        }

        //Avvio il thread di caricamento
        loader = new Thread(this);
        // All network work runs on this thread because every Retrofit call below uses execute,
        // which blocks until the response arrives.
        loader.start();

        DSLog.d(TAG , "Avviato Thread");
    }

    private Thread loader;
    /**
     * Written by the loader thread and read in the UI callback posted at the end of run.
     */
    private boolean offline = false;

    @Override
    public void run()
    {
        String senderID;
        boolean logged = false;
        ApplicationDS applicationDS = ((ApplicationDS) SplashScreen.this.getApplication());

        //Prendo il senderID
        ApiEndpointInterfaces apiService = ApiEndPointHandler.getApiService(SplashScreen.this);
        // Asks the configuration service for the "gcm_sender_id" entry, which the loop below
        // extracts.
        Call<KabotoResponse> getSenderId = apiService.getConfServiceSenderId("gcm_sender_id",ApiEndPointHandler.getDefaultParams(SplashScreen.this));
        //Controllo se presente nella response
        try
        {
            Response<KabotoResponse> responseGetSenderId = getSenderId.execute();
            KabotoResponse kabotoResponse = responseGetSenderId.body();
            // A null body (an error status) is handled like an empty result.
            if(kabotoResponse != null && kabotoResponse.getResult().getData() != null)
            {
            List<KabotoData> senderList = new ArrayList<>(kabotoResponse.getResult().getData());
            senderID = "";
            // The loop keeps the url of the last entry named gcm_sender_id whose url is not empty;
            // entries [gcm_sender_id:"", gcm_sender_id:"A"] give "A", and no match gives "", so
            // setsenderID falls back to the resource.
            for(int i = 0 ; i < senderList.size() ; i++)
            {
                if(senderList.get(i).getName().equals("gcm_sender_id") && !senderList.get(i).getUrl().equals(""))
                {
                    senderID = senderList.get(i).getUrl();
                }
            }
            PushReceiver.setsenderID(SplashScreen.this , senderID);
            }
            else
            {
                // A null body or null data also gives "" and thus the resource fallback; on an
                // IOException setsenderID is skipped and SENDER_ID keeps any earlier value.
                senderID = "";
                PushReceiver.setsenderID(SplashScreen.this,senderID);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        //Registro il SenderId su Kaboto
        try
        {
            // Reads the SENDER_ID set just above, so this step depends on the previous one; when
            // registration fails, a null id is passed to the push registration request.
            String registrationId = PushReceiver.getRegistrationID(SplashScreen.this);
            Call<ResponseBody> kabotoCall = apiService.registerPush(ApiEndPointHandler.getParamsPush(SplashScreen.this , registrationId));
            try
            {
                Response<ResponseBody> responseRegister = kabotoCall.execute();
                ResponseBody responseBodyRegister = responseRegister.body();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            catch(NullPointerException e)
            {
                e.printStackTrace();
            }
        }
        catch(Exception e)
        {
            // This outer catch covers any exception from getRegistrationID or from building the
            // request, so push setup never stops the loading sequence.
            e.printStackTrace();
        }

        //Controllo se siamo loggati e se il dispositivo ha restituito i campi correttamente.
        Call<DeviceStatus> userStatusCall = apiService.getDeviceStatus(ApiEndPointHandler.getDefaultParams(this));
        // Declared outside the try so the logout check after it can still see whether any body
        // arrived.
        DeviceStatus mDeviceStatus = null;
        try
        {
            mDeviceStatus = userStatusCall.execute().body();
            // The user counts as logged in only when both token and username come back. Otherwise
            // the logout below clears the saved session, but only when the service answered.
            if(mDeviceStatus != null && mDeviceStatus.getResult().getData().getToken() != null && mDeviceStatus.getResult().getData().getUsername() != null)
            {
                //Imposto il token nel preferences
                AppSettings.setToken(this , mDeviceStatus.getResult().getData().getToken());
                AppSettings.setUsername(this , mDeviceStatus.getResult().getData().getUsername());
                AppSettings.setSubscribed(this , mDeviceStatus.getResult().getData().getSubscribed());
                AppSettings.setUserId(this , mDeviceStatus.getResult().getData().getUserId());
                logged = true;
                DSLog.d("ApiEndPointHandler" , "TOKEN DEVICE STATUS = " + mDeviceStatus.getResult().getData().getToken());

            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        catch(NullPointerException e) { e.printStackTrace(); }

        // If getResult or getData is null, the NullPointerException is caught after mDeviceStatus
        // was assigned, so logged stays false and the user is logged out.
        if(!logged && mDeviceStatus != null) AppSettings.logoutUser(this);

        // Fetches the service again; the configuration and content calls below all use this
        // instance.
        apiService = ApiEndPointHandler.getApiService(this);
        // The device type is MOBILE on a normal screen and TABLET otherwise. A null body (an error
        // status) leaves the feed url and labels unset.
        Call<KabotoResponse> call = apiService.getConfServiceDevice(Utility.isNormalScreen(this) ? DEVICE_TYPE_PHONE : DEVICE_TYPE_TABLET,ApiEndPointHandler.getDefaultParams(this));
        try
        {
            Response<KabotoResponse> response = call.execute();
            KabotoResponse kabotoResponse = response.body();
            if(kabotoResponse != null && kabotoResponse.getResult().getData() != null)
            {
            List<KabotoData> feedUrlList = new ArrayList<>(kabotoResponse.getResult().getData());
            String feed_url = "";
            // Entries are checked one by one: an "rss" entry with a non-empty url sets feed_url,
            // and the last such entry wins. The three label names are saved to preferences. An
            // "rss" entry with an empty url matches no branch and is skipped.
            for(int i = 0 ; i < feedUrlList.size() ; i++)
            {
                if((feedUrlList.get(i).getName().equals("rss")) && !feedUrlList.get(i).getUrl().equals(""))
                {
                    feed_url = feedUrlList.get(i).getUrl();
                }
                else if(feedUrlList.get(i).getName().equals("label_testata"))
                {
                    editor.putString("label_testata",feedUrlList.get(i).getUrl());
                    // Each label is stored under its own name, with the value taken from the
                    // entry's url field; apply writes to disk asynchronously.
                    editor.apply();
                }
                else if(feedUrlList.get(i).getName().equals("label_speciale"))
                {
                    editor.putString("label_speciale",feedUrlList.get(i).getUrl());
                    editor.apply();
                }
                else if(feedUrlList.get(i).getName().equals("label_collana"))
                {
                    editor.putString("label_collana",feedUrlList.get(i).getUrl());
                    editor.apply();
                }
            }
            // Stays "" when no usable rss entry came back, which later skips the news request.
            applicationDS.setFeed_url(feed_url);
            }

        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        Call<EdicolaResponse> callEdicola = apiService.getNewsstand(ApiEndPointHandler.getDefaultParams(this));
        EdicolaResponse edicolaResponse = null;
        try
        {
            Response<EdicolaResponse> responseEdicola = callEdicola.execute();
            // A null body here leaves edicolaResponse null, which skips the menu request and marks
            // the app offline.
            edicolaResponse = responseEdicola.body();
            if(edicolaResponse != null)
            {
                //Aggiunbgo la descrizione dell'edizione a tutte le issue
                for(NewsstandItem item : edicolaResponse.getNewsstand())
                {
                    // Copies newspaper, edition and description from each edition onto each of its
                    // issues, so an issue carries that data on its own.
                    for(Edition edition : item.getEditions())
                    {
                        for(Issue issue : edition.getIssues())
                        {
                            issue.setNewspaper(edition.getNewspaper());
                            issue.setEdition(edition.getEdition());
                            issue.setEditionDescription(edition.getEditionDescription());
                        }
                    }
                }
                //Salvo le edicole
                applicationDS.setEdicolaItems(edicolaResponse.getNewsstand());
                // Attachments become a new one-element list holding the first newsstand item; with
                // an empty newsstand any earlier value is kept.
                if(!edicolaResponse.getNewsstand().isEmpty())
                    applicationDS.setAllegatiItems(new ArrayList<NewsstandItem>(Collections.singleton(edicolaResponse.getNewsstand().get(0))));

                // Promo strings come only from the first item; a null value leaves any earlier
                // promo unchanged.
                if(edicolaResponse.getNewsstand().size() > 0)
                {
                    //Salvo la promo
                    if(edicolaResponse.getNewsstand().get(0).getPromo() != null)
                    {
                        applicationDS.setPromo(edicolaResponse.getNewsstand().get(0).getPromo());
                    }
                    //Save PromoBottom
                    if(edicolaResponse.getNewsstand().get(0).getPromoBottom() != null)
                    {
                        applicationDS.setPromoBottom(edicolaResponse.getNewsstand().get(0).getPromoBottom());
                    }
                }
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        ArrayList<MenuItem> menuList = null;
        // The menu is requested only when the newsstand answered; otherwise menuList stays null
        // and offline becomes true.
        if(edicolaResponse != null){
            //Controllo che l'edicola sia funzionante

            //Prendiamo il menu
            Call<MenuResponse> menuCall = apiService.getMenu(ApiEndPointHandler.getDefaultParams(this));
            try
            {
                Response<MenuResponse> response = menuCall.execute();
                MenuResponse menuResponse = response.body();
                if(menuResponse != null)
                {
                    //Istanzio
                    menuList = new ArrayList<>();
                    //Controllo se size canvas corrisponde al device
                    if(Utility.isNormalScreen(this))
                    {
                        //Creo la sezione edicola
                        MenuItem edicolaHeader = new MenuItem();
                        // The local Edicola section with its header is built only on normal
                        // screens; other screens get only the server menus.
                        edicolaHeader.setHeader(true);
                        edicolaHeader.setName("Edicola");
                        menuList.add(edicolaHeader);
                        //Cicliamo e creamo gli item
                        for(int i = 0 ; i < edicolaResponse.getNewsstand().size() ; i++)
                        {
                            // The first newsstand item is always labelled "Rivista" and the rest
                            // use their own names; every item gets order i and selectedItemId 0.
                            MenuItem edicola = new MenuItem();
                            edicola.setHeader(false);
                            if(i == 0)
                            {
                                edicola.setName("Rivista");
                            }
                            else
                            {
                                edicola.setName(edicolaResponse.getNewsstand().get(i).getName() );
                            }
                            edicola.setAction("open.newspaper");
                            edicola.setIcon("menu_icon_newspaper");
                            edicola.setSelectedItemId(0);
                            edicola.setOrder(i);
                            menuList.add(edicola);
                        }
                        //Creo allegati se non è nella lista
                        if(!Arrays.asList(noAllegatiEdition).contains(appName))
                        {
                            //Creo item
                            MenuItem allegati = new MenuItem();
                            // Apps whose label is in noAllegatiEdition skip this item here and get
                            // an Allegati entry under Home instead.
                            allegati.setHeader(false);
                            allegati.setName("Allegati");
                            allegati.setAction("open.newspaper");
                            allegati.setIcon("menu_icon_newspaper");
                            allegati.setSelectedItemId(1);
                            allegati.setOrder(2);
                            // Inserted at index 2, or at the end if the list is shorter. With a
                            // header, Rivista and one more item (size 3) it lands at index 2,
                            // right after Rivista. With an empty newsstand (size 1) it goes at
                            // index 1.
                            menuList.add(Math.min(2, menuList.size()), allegati);
                        }
                    }
                    // Each server menu becomes a header item followed by its sub items, each
                    // tagged with the header's name as its section.
                    if(menuResponse.getMenu() != null)
                    {
                        //Cicliamo i risultati
                        for(Menu menu : menuResponse.getMenu())
                        {
                            //Creiamo l'item principale
                            MenuItem parentItem = new MenuItem();
                            parentItem.setId(menu.getId());
                            parentItem.setName(menu.getName());
                            parentItem.setHeader(true);
                            menuList.add(parentItem);
                            //Cicliamo i subitem
                            for(MenuItem subItem : menu.getItems())
                            {
                                subItem.setSection(parentItem.getName());
                                menuList.add(subItem);
                            }
                            //Se appName è presente lo aggiungo un item in più
                            if(menu.getName().equals("Home") && Arrays.asList(noAllegatiEdition).contains(appName))
                            {
                                // For listed app names this item opens home and goes in at index 2
                                // when the Home menu is reached. On a normal screen with two
                                // newsstand items it sits after Rivista and before the second
                                // item; on other screens it follows the first entry after the Home
                                // header.
                                MenuItem allegati = new MenuItem();
                                allegati.setName("Allegati");
                                allegati.setAction("open.home");
                                allegati.setIcon("menu_icon_newspaper");
                                allegati.setOrder(2);
                                menuList.add(Math.min(2, menuList.size()), allegati);

                            }
                        }
                    }
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        } else {
            offline = true;
        }
        //Assegno
        applicationDS.setMenuItems(menuList);

        //Prendiamo gli arretrati
        Call<ArretratiResponse> arretratiCall = apiService.getArretrati(ApiEndPointHandler.getDefaultParams(this));
        // The archive is requested whether or not the newsstand answered.
        try
        {
            Response<ArretratiResponse> responseArretrati = arretratiCall.execute();
            ArretratiResponse arretratiResponse = responseArretrati.body();
            if(arretratiResponse != null)
            {
                //Aggiunbgo la descrizione dell'edizione a tutte le issue
                for(ArchiveItem item : arretratiResponse.getArchive())
                {
                    for(Edition edition : item.getEditions())
                    {
                        for(Issue issue : edition.getIssues())
                        {
                            issue.setNewspaper(edition.getNewspaper());
                            issue.setEdition(edition.getEdition());
                            issue.setEditionDescription(edition.getEditionDescription());
                        }
                    }
                }
                // Only the first archive item is examined: each of its editions described
                // "Allegati" inserts at index 1 a new archive item named "Allegati" holding all of
                // the first item's editions, so [A(X, Allegati)] becomes [A, Allegati(X,
                // Allegati)].
                List<ArchiveItem> arretrati = arretratiResponse.getArchive();
                //Gestiamo se allegati è presente
                if(!arretrati.isEmpty() && arretrati.get(0).getEditions() != null && arretrati.get(0).getEditions().size() >= 1)
                {
                    //Prendo i dati di allegati
                    List<Edition> allegati = arretrati.get(0).getEditions();
                    //Cicilo
                    for(Edition alle : allegati)
                    {
                        //Controllo la values dell'arretrato
                        if(alle.getEditionDescription().equals("Allegati"))
                        {
                            //Aggiungo allegati come voce dell'archivio
                            ArchiveItem allegatoArchive = new ArchiveItem();
                            allegatoArchive.setEditions(allegati);
                            allegatoArchive.setName(alle.getEditionDescription());
                            arretrati.add(1, allegatoArchive);
                        }
                    }
                }
                //Salvo gli arretrati
                applicationDS.setArretrati(arretrati);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }


        // The news feed is fetched only when the device configuration supplied a non-empty rss
        // url.
        if(applicationDS.getFeed_url() != null && !applicationDS.getFeed_url().equals(""))
        {
            String baseUrl = applicationDS.getFeed_url().substring(0,applicationDS.getFeed_url().lastIndexOf("/")+1);
            String endUrl = applicationDS.getFeed_url().substring(applicationDS.getFeed_url().lastIndexOf("/")+1);
            Retrofit mRetrofit=  new Retrofit.Builder().baseUrl("https://api.newsstand.example/api/v1/")
                    .client(new OkHttpClient())
                    .addConverterFactory(SimpleXmlConverterFactory.create())
                    .build();

            // getNews receives the full feed url, and the SimpleXml converter parses the response
            // as XML.
            Call<NewsResponse> callNews  = mRetrofit.create(ApiEndpointInterfaces.class).getNews(applicationDS.getFeed_url());
            try
            {
                Response<NewsResponse> newsResponse = callNews.execute();
                NewsResponse newsData = newsResponse.body();
                if(newsData != null)
                {
                    // The channel's news is copied into a new ArrayList before it is stored.
                    ArrayList<NewsData> news = new ArrayList<>(newsData.channel.getNews());
                    applicationDS.setNewsData(news);
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        // This runs only after every request above has finished or failed, so the container opens
        // with whatever data was loaded.
        SplashScreen.this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                    //Lancio intent EdicolaContainer
                    new Handler().post(new Runnable()
                    {
                        public void run()
                        {
                            Intent i = new Intent(SplashScreen.this , EdicolaContainer.class);
                            // The offline flag is stored in ApplicationDS before the splash
                            // finishes and EdicolaContainer starts.
                            applicationDS.setApplicationOffline(offline);
                            SplashScreen.this.finish();
                            startActivity(i);
                        }
                    });

            }
        });
    }

    /**
     * App labels that don't get Allegati in the Edicola section; they get an Allegati item with
     * the open.home action under the Home menu instead.
     */
    String[] noAllegatiEdition = new String[]{"Ruoteclassiche" , "Autopro" , "Xoffroad"};

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(loader != null)
        {
            // Sets the loader's interrupt flag and drops the reference when the activity is
            // destroyed.
            loader.interrupt();
            loader = null;
        }
    }


}
