/*
 * Runs a chat with a remote companion inside one WebView. An HTML template from the assets is
 * filled with saved settings and the conversation so far, and the whole page is reloaded after
 * every message. Link clicks on the page are caught as commands. Typed or spoken text goes through
 * GetText. GetText answers some phrases locally or hands them to maps, video or web search, and
 * posts the rest to the server through getanswer, whose reply is added to lmessages and read aloud
 * sentence by sentence. Preferences hold the login, the chosen avatar and the display settings,
 * and onCreate must set prefs and chatshablon before any page is built.
 */
package ru.welnerio.virtperson;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import ru.welnerio.virtperson.databinding.ActivityMainBinding;

/**
 * Single activity that owns the WebView, the speech engine, the radio player and the speech
 * recognizer launcher, and keeps the conversation in memory between page reloads.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Marks nav_home and nav_slideshow as top-level destinations with the drawer as their openable
     * layout; onSupportNavigateUp reuses it.
     */
    private AppBarConfiguration mAppBarConfiguration;
    /**
     * The only WebView; every page, both asset templates and server pages, is loaded into it.
     */
    public WebView browserchat;
    /**
     * Request code that tags the permission prompt raised in onCreate.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 5;
    /**
     * Status flags: italk becomes 1 when the "start" utterance begins and 0 when "vse" finishes or
     * the mic opens; listen is 1 while the recognizer is open; think is set to 1 before a server
     * query and cleared when a reply body arrives.
     */
    public Integer italk = 0, listen = 0, think = 0;
    /**
     * Created once by mttsinit and stays null until then.
     */
    private TextToSpeech mTTS;
    /**
     * Static, so the values survive recreation of the activity; filled from prefs or from an auth2
     * link.
     */
    private static String login = "", password = "";
    /**
     * Russian locale, used both for the TTS language and for lowercasing recognized text before
     * keyword matching.
     */
    Locale locale = new Locale("ru");
    /**
     * Plays the radio streams from the options menu; created in onCreate and released in
     * onDestroy.
     */
    ExoPlayer player;
    /**
     * Contents of asset 1.html, read in onCreate and again when the settings page opens. Its
     * placeholder words are swapped with String.replace, which hits every occurrence, so those
     * words must not appear elsewhere in the template with another meaning.
     */
    public String chatshablon;
    /**
     * Activity-private preferences from getPreferences; keys used are login, password, mkey,
     * realname, sex, info, theme, fontsize, site, manvoice and womanvoice.
     */
    public SharedPreferences prefs;
    /**
     * Shared editor; every write goes through apply, including writes from network callback
     * threads.
     */
    public static SharedPreferences.Editor ed;
    /**
     * Stays null until setvoice finds an installed voice whose name contains the chosen fragment.
     */
    public Voice myvoice = null;
    /**
     * pagehtml is only set in loadwebbrowser; lmessages is the growing chat HTML that goes into
     * the template. The voice values are fragments matched with contains against installed voice
     * names, not full names.
     */
    private String pagehtml = "", lmessages = "", manvoice = "ru-ru-x-ruf-network", womanvoice = "ru-ru-x-rue-network"; //СОХРАНЕННЫЕ НАСТРОЙКИ
    /**
     * Defaults only: onCreate replaces them with stored values, and the savesettings link changes
     * theme and fontsize.
     */
    public String theme = "light", fontsize = "100", site = "https://companion.example"; //адрес сервера собеседников
    /**
     * Shown as a robot message while a reply is pending. It is removed by exact match of the div
     * built around this same string, so changing it keeps insertion and removal in step.
     */
    public String waiting_gif = "<center><img src='waiting.gif' style='border-radius: 100px; width: 100px;'><br>Думаю над ответом...</center>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated before setContentView so the toolbar and drawer views can be taken from it.
        ActivityMainBinding binding = ActivityMainBinding.inflate(getLayoutInflater()); //Биндинг

        // These three lines let the chat light up the screen over the lock screen, hide the status
        // bar and keep the display on while the activity is visible.
        setTurnScreenOn(true);
        setShowWhenLocked(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(binding.getRoot());
        setSupportActionBar(binding.appBarMain.toolbar);

        //---------------------------------------------------------------
        //НАДО ПОЛУЧИТЬ РАЗРЕШЕНИЯ
        //---------------------------------------------------------------

        ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.DISABLE_KEYGUARD,
                        Manifest.permission.FOREGROUND_SERVICE,
                        Manifest.permission.SYSTEM_ALERT_WINDOW
                }, PERMISSIONS_REQUEST_CODE);


        // The init callback calls setvoice, which reads prefs; prefs is assigned further down in
        // this method.
        mttsinit(); //-----включение воспроизведения голоса

        DrawerLayout drawer = binding.drawerLayout;
        NavigationView navigationView = binding.navView;

        // With the drawer set as openable layout, the toolbar shows the drawer icon on both
        // top-level screens and the back arrow elsewhere.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_slideshow)
                .setOpenableLayout(drawer)
                .build();
        // Toolbar title and drawer selection follow the nav graph hosted in
        // nav_host_fragment_content_main.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // Must come before loadwebbrowser and before any link handler, since every one of them
        // reads prefs or writes through ed.
        prefs = getPreferences(MODE_PRIVATE);
        ed = prefs.edit();

        //--считываем шаблон страницы чата-----

        fontsize = prefs.getString("fontsize", fontsize);
        // Stored settings override the field defaults; the savesettings link writes theme and
        // fontsize, and it also stores both voice names.
        theme = prefs.getString("theme", theme);
        site = prefs.getString("site", site);
        manvoice = prefs.getString("manvoice", manvoice); //мужчина
        womanvoice = prefs.getString("womanvoice", womanvoice);

        // An empty string if the asset is missing, which leaves the chat page blank.
        chatshablon = readhtmlfile("1.html");

        //--интегрируем браузер-----

        browserchat = findViewById(R.id.browserchat);
        // Sends each link click through the command handler instead of plain navigation.
        browserchat.setWebViewClient(new MyWebViewClient2());
        // The asset pages and server pages rely on scripts, so JavaScript is turned on.
        browserchat.getSettings().setJavaScriptEnabled(true);
        browserchat.getSettings().setDefaultTextEncodingName("utf-8");
        // Cached mode for the local chat page; server pages switch to LOAD_NO_CACHE and back.
        browserchat.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Needs prefs, chatshablon and browserchat set above, in that order.
        loadwebbrowser(); //подгрузка веб браузера

        // Created after the page loads; any radio menu item before this line would hit a null
        // player, but the menu only appears once onCreate has returned.
        player = new ExoPlayer.Builder(this).build(); //включение плеера

        // The two header links open pages in an external browser; a failure such as no app to
        // handle the link is caught and only logged.
        View headerview = navigationView.getHeaderView(0);
        Button buttonsite = headerview.findViewById(R.id.buttonsite); //Button на сайт
        buttonsite.setOnClickListener((v) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://companion.example")));
            } catch (Exception e) {
                Log.w("Log", "Перехвачено исключение");
            }
        });

        TextView privacy = headerview.findViewById(R.id.privacy); //Button
        privacy.setOnClickListener((v) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://companion.example/privacy/")));
            } catch (Exception e) {
                Log.w("Log", "Перехвачено исключение");
            }
        });

    }

    /**
     * Picks the first page from stored state. With no login it shows the 2.html sign-in page, and
     * only when a network is present. With a login but no avatar it loads the server's avatar
     * list. With both it builds the chat page from the template.
     */
    public void loadwebbrowser() {

        //ПРОВЕРЯЕМ НАСТРОЙКИ

        if (prefs.contains("login") && prefs.contains("password")) {

            login = prefs.getString("login", "");
            password = prefs.getString("password", "");
            fontsize = prefs.getString("fontsize", fontsize);

            // getinfo writes these four keys together, so they normally appear as a set once an
            // avatar is picked.
            if (prefs.contains("sex") &&
                    prefs.contains("info") &&
                    prefs.contains("mkey") &&
                    prefs.contains("realname")) { //если уже выбирали автар и читали представляющее сообщение
                String scrollme;
                // On the first build the stored intro text seeds the chat as a robot message and
                // scrollme is "0"; later builds reuse pagehtml and scroll with "1".
                if (pagehtml.equals("")) {
                    // This resets lmessages to the intro alone, so the chat that
                    // add_message_to_html extends starts from here.
                    lmessages = "<div class='robot'>" + prefs.getString("info", "") + "</div>";
                    pagehtml = lmessages;
                    scrollme = "0";
                } else {
                    scrollme = "1";
                }

                String mkey = prefs.getString("mkey", "");
                String realname = prefs.getString("realname", "");

                // Each replace swaps one placeholder word of the template for its value, applied
                // in sequence to the result of the one before.
                String newhtml = chatshablon.replace("fontsize", fontsize);
                newhtml = newhtml.replace("theme", theme);
                newhtml = newhtml.replace("lmessages", pagehtml);
                newhtml = newhtml.replace("mkey", mkey);
                newhtml = newhtml.replace("realname", realname);
                newhtml = newhtml.replace("scrollme", scrollme);

                browserchat.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                browserchat.loadDataWithBaseURL("file:///android_asset/", newhtml, "text/html", "UTF-8", null);
            } else {
                browserchat.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // Every "theme" in the whole URL is swapped; for example site + "/all4/theme/"
                // with theme "dark" gives ".../all4/dark/".
                browserchat.loadUrl((site + "/all4/theme/").replace("theme", theme)); //если захочет выбрать автар
            }

        } else {

            // When offline no page is loaded at all, so the WebView stays empty.
            if (hasInternet(this)) {
                browserchat.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                // 2.html carries only the theme placeholder.
                String newhtml = readhtmlfile("2.html").replace("theme", theme);
                browserchat.loadDataWithBaseURL("file:///android_asset/", newhtml, "text/html", "UTF-8", null);//нужно зарегистрироваться
            }

        }

    }

    /**
     * An empty string opens the map at the current position ("geo:0,0"); anything else becomes an
     * encoded search query. The intent is pinned to the Google Maps package, so without that app
     * startActivity throws and the call is only logged.
     */
    public void geo(String s) {
        try {
            Uri gmmIntentUri = Uri.parse("geo:0,0");
            if(!s.equals("")) {
                gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(s)); //geo:0,0?q=
            }
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } catch (Exception e) {
            Log.w("Log","Перехвачено исключение");
        }
    }


    /**
     * Uses the application context. Callers on network threads post it to the UI thread through
     * runOnUiThread first.
     */
    public void showmessage(String s) {
        try {
            Toast toast = Toast.makeText(getApplicationContext(),
                    s, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            Log.w("Log","Перехвачено исключение");
        }
    }

    /**
     * Stops speech first so the radio does not overlap the voice. setMediaItem, then stop, prepare
     * and play restart playback with the new stream even if another one was playing.
     */
    public void playradio(Uri myUri) {

        try {

            mTTS.stop();

            MediaItem mediaItem = MediaItem.fromUri(myUri);
            player.setMediaItem(mediaItem);

            player.stop();
            player.prepare();
            player.play();

        } catch (Exception e) {
            Log.w("Log","Перехвачено исключение");
        }

    }

    /**
     * Adds one message and redraws the page. User text is HTML-escaped; robot text is inserted as
     * raw HTML, since replies may carry img tags. Only robot messages trigger the trim to the last
     * 17 messages. The scroll string goes into the template's scrollme slot.
     */
    public void add_message_to_html(String question, String whois, String scroll) {
        if (whois.equals("user")) {
            lmessages = lmessages + "<div class='user'>" + TextUtils.htmlEncode(question) + "</div>";

        } else {
            lmessages = lmessages + "<div class='robot'>" + question + "</div>";
            lmessages = limitHtmlTags(lmessages);
        }

        String mkey = prefs.getString("mkey", "");
        String realname = prefs.getString("realname", "");

        // Any real message removes a pending placeholder. For example, getanswer adds the user
        // line and then waiting_gif, and when the reply arrives this line strips the placeholder
        // div before the page is rebuilt.
        if (!question.equals(waiting_gif)) {
            lmessages = lmessages.replace("<div class='robot'>" + waiting_gif + "</div>", "");
        }

        String newhtml = chatshablon.replace("fontsize", fontsize);
        newhtml = newhtml.replace("theme", theme);
        newhtml = newhtml.replace("realname", realname);
        newhtml = newhtml.replace("mkey", mkey);
        newhtml = newhtml.replace("scrollme", scroll);
        // lmessages goes in last, so words such as theme or mkey inside chat text are not treated
        // as placeholders.
        newhtml = newhtml.replace("lmessages", lmessages);

        browserchat.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // The asset base URL lets relative resources such as waiting.gif load from the app's
        // assets.
        browserchat.loadDataWithBaseURL("file:///android_asset/", newhtml, "text/html", "UTF-8", null);

    }

    /**
     * Redraws the chat from lmessages without adding anything, always scrolling with "1". The
     * local theme is read from prefs and shadows the field. This is the only place that turns on
     * DOM storage.
     */
    public void showmainpage() {
        String mkey = prefs.getString("mkey", "");
        String realname = prefs.getString("realname", "");
        String theme = prefs.getString("theme", this.theme);

        String newhtml = chatshablon.replace("fontsize", fontsize);
        newhtml = newhtml.replace("theme", theme);
        newhtml = newhtml.replace("realname", realname);
        newhtml = newhtml.replace("mkey", mkey);
        newhtml = newhtml.replace("scrollme", "1");
        newhtml = newhtml.replace("lmessages", lmessages);

        browserchat.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        browserchat.getSettings().setDomStorageEnabled(true);
        browserchat.loadDataWithBaseURL("file:///android_asset/", newhtml, "text/html", "UTF-8", null);
    }

    /**
     * Sends one question to the server. It needs login, password and mkey in prefs; without them
     * it only shows a toast. fromvoice closes the drawer first. Each call builds a new
     * OkHttpClient and a multipart POST with a fixed token of 1.
     */
    public void getanswer(String question, Boolean fromvoice) {

        try {

            if (fromvoice) {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.LEFT);
            }

            if (prefs.contains("login") && prefs.contains("password") && prefs.contains("mkey")) {

                login = prefs.getString("login", "");
                password = prefs.getString("password", "");

                RequestBody requestBody;
                Request request;

                Integer mytoken = 1;

                //мы авторизованы и спрашиваем
                OkHttpClient client = new OkHttpClient();
                String mkey = prefs.getString("mkey", "");
                // Line breaks become spaces so the question goes out, and is shown, as a single
                // line.
                question = question.replace("\r", " ").replace("\n", " ").trim();

                // The user line and the waiting placeholder appear before the request is sent, so
                // the page shows progress at once.
                add_message_to_html(question, "user", "1");
                add_message_to_html(waiting_gif, "robot", "1");

                requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("login", login)
                        .addFormDataPart("password", password)
                        .addFormDataPart("mkey", mkey)
                        .addFormDataPart("mytoken", String.valueOf(mytoken))
                        .addFormDataPart("message", question)
                        .build();

                request = new Request.Builder()
                        .url(site + "/getmessagedesktop/")
                        .post(requestBody)
                        .build();


                // OkHttp runs these callbacks on its own thread, so every WebView or toast change
                // is posted to the UI thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                        // On failure the placeholder is dropped and the page redrawn from
                        // lmessages, then a toast reports the error.
                        new Thread(() -> runOnUiThread(() -> {
                            lmessages = lmessages.replace("<div class='robot'>" + waiting_gif + "</div>", "");
                            showmainpage();
                            showmessage("Сервер недоступен!");
                        })).start();
                    }
                    @Override
                    public void onResponse(@NonNull Call call, @NonNull okhttp3.Response response) throws IOException {
                        try (ResponseBody responseBody = response.body()) {
                            // A non-2xx status is routed through onFailure with a composed
                            // exception, so it takes the same UI path as a network error.
                            if (!response.isSuccessful()) {
                                onFailure(call, new IOException("Запрос к серверу не был успешен: "
                                        + response.code() + " " + response.message()));
                                return;
                            }

                            if (responseBody != null) {
                                // Turns server-relative image paths into absolute ones on site,
                                // because the chat page's base URL points at local assets.
                                String s = responseBody.string().replace("/static/img/", site + "/static/img/");

                                think = 0; //ответ получен!

                                new Thread(() -> {
                                    runOnUiThread(() -> {
                                        add_message_to_html(s, "robot", "1");
                                    });
                                }).start();


                                // Replies that contain images are shown but not spoken.
                                if (!s.contains("/img/")) {
                                    speak(s);
                                }


                            } else {
                                new Thread(() -> runOnUiThread(() -> showmessage("Сервер недоступен!"))).start();
                            }

                        }
                    }


                });

            } else {
                //нужно зарегистрироваться
                showmessage("Сначала нужно войти в приложение и выбрать собеседника!");
            }

        } catch (Exception ex) {
            // Catches only exceptions thrown while the request is built; errors after enqueue come
            // through the callback.
            showmessage("Сервер недоступен!");
        }

    }

    /**
     * Called by the page's stop link. stop drops all queued speech, including the "vse" utterance
     * that would reset italk, so an empty "vse" is queued again to clear the flag through onDone.
     */
    public void stopspeak() {
        //по клику по кнопке STOP
        try {
            player.stop();
            mTTS.stop();

            mTTS.speak("", TextToSpeech.QUEUE_ADD, null, "vse");
        } catch (Exception e) {
            Log.w("Log","Перехвачено исключение");
        }
    }

    /**
     * Creates the engine only if none exists, bound to the Google TTS package. On SUCCESS it sets
     * the Russian locale and picks the voice; a missing or unsupported language is only logged.
     * The progress listener is attached straight after construction, before anything can be
     * spoken.
     */
    public void mttsinit() {
        try {

            if (mTTS == null) {

                mTTS = new TextToSpeech(this, status -> {
                    if (status == TextToSpeech.ERROR) {
                        Log.e("TTS", "Ошибка GTTS");
                    } else {
                        if (status == TextToSpeech.SUCCESS) {
                            int result = mTTS.setLanguage(locale);

                            setvoice();

                            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.e("TTS", "Ошибка языка");
                            }
                        }
                    }
                }, "com.google.android.tts"); //GTTS от Гугла
                mTTS.setOnUtteranceProgressListener(mProgressListener);
            }
        } catch (Exception e) {
            Log.w("Log","Перехвачено исключение");
        }
    }

    /**
     * Chooses the voice fragment by the stored sex: a value containing "Девушка" takes womanvoice,
     * anything else takes manvoice. The loop keeps the last installed voice whose name contains
     * the fragment. With no sex key, or no match, myvoice stays as it was.
     */
    public void setvoice() {
        if (prefs.contains("sex")) {
            if (prefs.getString("sex", "").contains("Девушка")) {
                Set<Voice> voiceSet = mTTS.getVoices();
                for (Voice voice : voiceSet) {
                    if (voice.getName().contains(womanvoice)) {
                        myvoice = voice;
                    }
                }
            } else {
                Set<Voice> voiceSet = mTTS.getVoices();
                for (Voice voice : voiceSet) {
                    if (voice.getName().contains(manvoice)) {
                        myvoice = voice;
                    }
                }
            }

        }
    }

    /**
     * Queues the text as separate utterances split on '.', between an empty "start" and an empty
     * "vse" that drive italk through the listener. A '~' inside a sentence splits it further, with
     * 3 seconds of silence before each part. For example "Привет. Как дела~Хорошо" queues
     * "Привет", then silence, " Как дела", silence, "Хорошо". QUEUE_ADD puts all of it after
     * speech already playing.
     */
    public void speak(String s) {

        try {

            // StringTokenizer skips empty tokens, so ".." or a trailing '.' adds no empty
            // utterances.
            StringTokenizer st = new StringTokenizer(s, ".");
            mTTS.setVoice(myvoice);
            mTTS.speak("", TextToSpeech.QUEUE_ADD, null, "start");
            while (st.hasMoreTokens()) {
                String sentence = st.nextToken();

                if (!sentence.contains("~")) {
                    mTTS.setVoice(myvoice);
                    mTTS.speak(sentence, TextToSpeech.QUEUE_ADD, null, "TTS");
                } else {
                    StringTokenizer st2 = new StringTokenizer(sentence, "~");
                    while (st2.hasMoreTokens()) {
                        String phrase = st2.nextToken();
                        mTTS.playSilentUtterance(3000, TextToSpeech.QUEUE_ADD, "TTS");
                        mTTS.setVoice(myvoice);
                        mTTS.speak(phrase, TextToSpeech.QUEUE_ADD, null, "TTS");
                    }
                }
            }

            mTTS.setVoice(myvoice);
            mTTS.speak("", TextToSpeech.QUEUE_ADD, null, "vse");

        } catch (Exception e) {
            Log.w("Error", e);
        }

    }

    /**
     * onStart and onDone arrive on the engine's thread and post to the UI thread before writing
     * italk; only the "start" and "vse" ids change it.
     */
    private final UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {

        @Override
        public void onDone(String utteranceId) {
            try {
                new Thread(() -> runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (utteranceId.equals("vse")) {
                            italk = 0;
                        }
                    }
                })).start();
            } catch (Exception e) {
                Log.w("Log","Перехвачено исключение");
            }
        }

        @Override
        public void onError(String utteranceId) {
        }

        @Override
        public void onStart(String utteranceId) {
            try {
                new Thread(() -> runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (utteranceId.equals("start")) {
                            italk = 1;
                        }
                    }
                })).start();
            } catch (Exception e) {
                Log.w("Log","Перехвачено исключение");
            }
        }

    };

    /**
     * Returns true when the active network has Wi-Fi, cellular or Ethernet transport. Having the
     * transport decides the result; it does not test that the server answers. No active network
     * gives null capabilities, and that case and any exception both return false.
     */
    Boolean hasInternet(Context context) {

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true;
                } else
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }

        } catch (Exception e) {
            Log.w("Log","Перехвачено исключение");
        }

        return false;


    }

    /**
     * Opened by the page's mic link. It stops the radio and speech, clears italk, sets listen and
     * launches the system recognizer for one Russian result; startActivityIntent handles the
     * result. The player.stop call sits outside the try.
     */
    private void listenmic() {
        //Кнопка на микрофон

        player.stop();

        try {

            if (hasInternet(this)) {

                mTTS.setLanguage(locale);

                italk = 0;

                mTTS.stop();

                listen = 1;
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // Extra given by its raw key string instead of a constant.
                intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{"ru-RU"});
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

                try {
                    // Without a recognizer app the launch throws ActivityNotFoundException, and
                    // the user is told to install Google services.
                    startActivityIntent.launch(intent);
                } catch (ActivityNotFoundException a) {
                    showmessage("Скачайте сперва Google Services в Google Play Market");
                }

            } else {
                showmessage("Включите Интернет на устройстве!");
            }

        } catch (Exception e) {
            Log.w("Log", e);
        }

    }

    /**
     * Tries a search in the YouTube app first and falls back to the YouTube search page in a
     * browser when the app is missing. The whole phrase is the query.
     */
    public void watchYoutubeVideo(String keyword) {
        try {
            try {
                Intent intent = new Intent(Intent.ACTION_SEARCH);
                intent.setPackage("com.google.android.youtube");
                intent.putExtra("query", keyword);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(keyword))));
            }
        } catch (Exception e) {
            Log.w("Log","Перехвачено исключение");
        }

    }

    /**
     * Russian long date: day number, full month name and year, then the weekday after a comma,
     * prefixed with "Сегодня".
     */
    public static String getFormattedDate() {
        LocalDate currentDate = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d MMMM yyyy', 'EEEE", new Locale("ru"));
        String formattedDate = currentDate.format(formatter);
        return "Сегодня " + formattedDate;
    }

    /**
     * Routes one user phrase. Rules are checked top to bottom on the lowercased text and the first
     * match returns, so order matters. For example "найди фото кошки" passes the film and video
     * rules and reaches the image search. "где я нахожусь" matches no geo keyword ("нахож" is not
     * "наход") and reaches geo(""). Anything unmatched goes to the server.
     */
    public void GetText(String getres) {

        try {
            String text = getres.trim();

            String lowtext = text.toLowerCase(locale); //преобразовал полученную голосовуху

            // Normalizing ё to е lets keywords written with е match either spelling.
            lowtext = lowtext.replace("ё", "е"); //превратил все буквы ё в е

            // Only the film rule needs both a verb and "фильм"; "найди" without "фильм" falls
            // through to the later search rules.
            if (lowtext.contains("найти") || lowtext.contains("найди") || lowtext.contains("включи")) {
                if (lowtext.contains("фильм")) {
                    watchYoutubeVideo(text);
                    return;
                }
            }

            if (lowtext.contains("видео") || lowtext.contains("включи музык") || lowtext.contains("включи песн") || lowtext.contains("смотреть") || lowtext.contains("смотрим") || lowtext.contains("послушаем") || lowtext.contains("слушать") || lowtext.contains("youtube")) {
                watchYoutubeVideo(text);
                return;
            }

            // Place and lodging keywords send the full phrase to the map search; "где" counts only
            // together with "можно", "находится" or "могу".
            if (lowtext.contains("распол") || lowtext.contains("наход") || lowtext.contains("куда пойти") || lowtext.contains("куда сходить") || lowtext.contains("переночевать") || lowtext.contains("отели") || lowtext.contains("отель") || lowtext.contains("гостиниц") || lowtext.contains("рядом") || lowtext.contains("на карте") || lowtext.contains("остановиться") || ((lowtext.contains("где")
                    && (lowtext.contains("можно") || lowtext.contains("находится") || lowtext.contains("могу"))))) {
                geo(text);
                return;
            }

            if (lowtext.contains("мое местоположение") || lowtext.contains("где я")) {
                geo("");
                return;
            }

            // Matched before the general search rule, which also fires on "найди" and "найти".
            if (lowtext.contains("най") && (lowtext.contains("фото") || lowtext.contains("картинк"))) {
                String searchurl = "https://www.google.com/search?tbm=isch&source=hp&q=" + Uri.encode(text) + "&oq=" + Uri.encode(text) + "&sclient=mobile-gws-wiz-img";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(searchurl)));
                return;
            }

            if (lowtext.contains("покажи") || lowtext.contains("открыть") || lowtext.contains("открой") || lowtext.contains("найти") || lowtext.contains("найди") || lowtext.contains("отыщи") || lowtext.contains("поиск")) {
                String searchurl = "https://www.google.com/search?q=" + Uri.encode(text) + "&oq=" + Uri.encode(text) + "&sourceid=chrome-mobile&ie=UTF-8";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(searchurl)));
                return;
            }

            // && binds tighter than ||, so this tests three word pairs. The echoed user line is
            // the lowercased text, not the original.
            if (lowtext.contains("какой") && lowtext.contains("день") || lowtext.contains("какой") && lowtext.contains("год") || lowtext.contains("какое") && lowtext.contains("число")) {
                String timelocaltext = getFormattedDate();
                add_message_to_html(lowtext, "user", "1");
                add_message_to_html(timelocaltext, "robot", "1");
                speak(timelocaltext);
                return;
            }

            if (lowtext.contains("сколько") && lowtext.contains("врем") || lowtext.contains("который час")) {
                Date currentTime = Calendar.getInstance().getTime();
                // 24-hour time in the device's default time zone.
                @SuppressLint("SimpleDateFormat") String formattedTime = new SimpleDateFormat("HH:mm").format(currentTime);

                add_message_to_html(lowtext, "user", "1");

                String mesransver = "Сейчас " + formattedTime;
                add_message_to_html(mesransver, "robot", "1");
                speak(mesransver);
                return;
            }

            // Set before the query; only a reply body clears it.
            think = 1;

            getanswer(text, false);

        } catch (Exception e) {
            Log.w("Log","Перехвачено исключение");
        }

    }

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * result API requires. A cancelled recognizer returns null data and nothing is sent. Only the
     * first, best match goes to GetText, and an empty list throws there and is only logged.
     */
    ActivityResultLauncher<Intent> startActivityIntent = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                listen = 0;
                if (result.getData() != null) {
                    ArrayList<String> list = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (list != null) {
                        try {
                            GetText(list.get(0));
                        } catch (Exception e) {
                            Log.w("Log","Перехвачено исключение");
                        }
                    }
                }
                // обработка результата
            });

    @Override
    protected void onResume() {
        super.onResume();
    }

    //при закрытии приложения - останавливаются TTS, плеер
    @Override
    protected void onStop() {
        // Silences speech and radio whenever the activity stops being visible; both objects stay
        // usable for a later return.
        mTTS.stop();
        player.stop();
        super.onStop();
    }

    //при уничтожении экрана - освобождаются TTS, плеер
    @Override
    protected void onDestroy() {
        // Frees both engines; after this neither mTTS nor player may be used.
        mTTS.shutdown();
        player.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Each radio item maps to one fixed stream; ids that are not radio items fall through to
        // the default handling.
        if (id == R.id.radio1) playradio(Uri.parse("http://dfm.hostingradio.ru/rusradio128.mp3"));
        if (id == R.id.radio2) playradio(Uri.parse("http://stream1.radiord.ru:8000/live96.mp3"));
        if (id == R.id.radio3) playradio(Uri.parse("http://pub0302.101.ru:8000/stream/trust/mp3/128/20"));
        if (id == R.id.radio4) playradio(Uri.parse("http://nashe1.hostingradio.ru/nashe-64.mp3"));
        if (id == R.id.radio5) playradio(Uri.parse("http://emgregion.hostingradio.ru:8064/spb.dorognoe.mp3"));
        if (id == R.id.radio6) playradio(Uri.parse("http://europaplus.hostingradio.ru:8014/ep-light128.mp3"));

        if (id == R.id.radio7) playradio(Uri.parse("https://cdn.cybercdn.live/Radios_100FM/Audio/icecast.audio"));
        if (id == R.id.radio8) playradio(Uri.parse("https://pub0102.101.ru:8443/stream/air/mp3/256/100"));
        if (id == R.id.radio9) playradio(Uri.parse("http://jfm1.hostingradio.ru:14536/rock00.mp3"));

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main);
        // Lets the nav controller handle up first, opening the drawer on top-level screens, before
        // the default behaviour.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    /**
     * Handles every link click inside the app. URLs on the companion host act as commands, tested
     * in order with contains, and the first match wins. Any other URL is loaded in the same
     * WebView, and the method always returns true.
     */
    private class MyWebViewClient2 extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            String Executedurl = request.getUrl().toString();

            if (Executedurl.contains("https://companion.example/mic")) {
                listenmic();
                return true;
            }

            if (Executedurl.contains("https://companion.example/stop")) {
                stopspeak();
                return true;
            }

            if (Executedurl.contains("https://companion.example/text/")) {

                // Removes the query prefix, percent-decodes, then turns '+' into spaces, since
                // form encoding uses '+' for a space and Uri.decode leaves it as is.
                String messmic = Executedurl.replace("https://companion.example/text/?message=", "");

                messmic = Uri.decode(messmic);
                messmic = messmic.replace("+", " ");

                GetText(messmic);
                return true;
            }

            if (Executedurl.contains("https://companion.example/story/")) {
                GetText("Расскажи историю");
                return true;
            }

            if (Executedurl.contains("https://companion.example/photo/")) {
                GetText("Скинь мне свое фото");
                return true;
            }

            if (Executedurl.contains("https://companion.example/fun/")) {
                GetText("Расскажи анекдот");
                return true;
            }

            if (Executedurl.contains("https://companion.example/help/")) {

                //вот тут настройка

                browserchat.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //LOAD_NO_CACHE

                // The template is read again so the chat page redrawn after saving uses the
                // current asset. The settings page gets the current values in its cur_
                // placeholders.
                chatshablon = readhtmlfile("1.html");

                String newhtml = readhtmlfile("settings.html").
                        replace("cur_fsize", fontsize).
                        replace("cur_them", theme).
                        replace("theme", theme).
                        replace("cur_manvoice", manvoice).
                        replace("cur_womanvoice", womanvoice).
                        replace("theme", theme);

                browserchat.loadDataWithBaseURL("file:///android_asset/", newhtml, "text/html", "UTF-8", null);

                return true;
            }

            if (Executedurl.contains("https://companion.example/savesettings/")) {
                // Needs manvoice, womanvoice, mythem and fontsize in the query. fontsize takes
                // everything after it, so it must come last, and a missing key makes the index
                // lookup throw.
                manvoice = Executedurl.split("manvoice=")[1].split("&")[0].trim();
                womanvoice = Executedurl.split("womanvoice=")[1].split("&")[0].trim();
                theme = Executedurl.split("mythem=")[1].split("&")[0].trim();
                fontsize = Executedurl.split("fontsize=")[1].trim();

                ed.putString("manvoice", manvoice);
                ed.putString("womanvoice", womanvoice);
                ed.putString("theme", theme);
                ed.putString("fontsize", fontsize);
                ed.apply();

                // Picks the voice again with the new name fragments, then redraws the chat with
                // the new theme and font size.
                setvoice();

                showmainpage();

                return true;
            }

            if (Executedurl.contains("https://companion.example/mainpage/")) {

                showmainpage();

                return true;
            }

            if (Executedurl.contains("https://companion.example/selavatar/")) {

                browserchat.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //LOAD_NO_CACHE

                // Shows the server's avatar list; same URL building as in loadwebbrowser.
                browserchat.loadUrl((site + "/all4/theme/").replace("theme", theme));

                return true;
            }

            if (Executedurl.contains("https://companion.example/auth2/")) {
                // password runs to the end of the URL, so it must be the last parameter; both
                // values are percent-decoded.
                login = Uri.decode(Executedurl.split("login=")[1].split("&")[0].trim());
                password = Uri.decode(Executedurl.split("password=")[1].trim());

                getauth2(login, password);

                return true;
            }

            if (Executedurl.startsWith("https://companion.example/selectavatar/")) {

                // Choosing an avatar starts a fresh conversation; getinfo then shows the new
                // avatar's intro.
                lmessages = "";
                getinfo(Executedurl);

                return true;
            }

            // Anything not recognized as a command is opened in the chat WebView itself.
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Sends login and password as encoded path segments of a GET to site/auth2/. A body containing
     * "ok" anywhere stores both values and opens the avatar list. A non-2xx status is only logged
     * and the body is still inspected. A network failure is only logged and nothing is shown to
     * the user.
     */
    public void getauth2(String login, String password) {

        try {
            OkHttpClient client = new OkHttpClient();
            String url = site + "/auth2/" + Uri.encode(login) + "/" + Uri.encode(password) + "/";
            Request request = new Request.Builder().url(url).build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                    // Ошибка
                    Log.e("Error", "Сервер недоступен");
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                    // Получаем ответ
                    try (ResponseBody responseBody = response.body()) {

                        if (!response.isSuccessful()) {
                            Log.e("Error", "Сервер недоступен");
                        }
                        if (responseBody != null) {
                            String answer = responseBody.string();
                            // Substring test, so any body that contains "ok" counts as success.
                            if (answer.contains("ok")) {

                                ed.putString("login", login);
                                ed.putString("password", password);
                                ed.apply();

                                new Thread(() -> runOnUiThread(() -> {
                                    browserchat.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //LOAD_NO_CACHE
                                    browserchat.loadUrl((site + "/all4/theme/").replace("theme", theme));
                                })).start();

                            } else {
                                new Thread(() -> runOnUiThread(() -> showmessage("Логин и пароль не подходят!"))).start();
                            }

                        } else {
                            Log.e("Error", "Сервер недоступен");
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.w("Log","Перехвачено исключение");
        }

    }

    /**
     * Loads one avatar's details. The companion host prefix in the clicked URL is swapped for
     * site, so the configured server is used. The reply must be "mkey|realname|sex|info"; split
     * drops anything after a fourth '|' in the info. The values are saved, the voice picked, and
     * the info shown as the first robot message with scrollme "0".
     */
    public void getinfo(String s) {

        try {

            OkHttpClient client = new OkHttpClient();
            String url = s.replace("https://companion.example", site);
            Request request = new Request.Builder().url(url).build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                    // Ошибка
                    Log.e("Error", "Сервер недоступен");
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                    // Получаем ответ
                    try (ResponseBody responseBody = response.body()) {

                        if (!response.isSuccessful()) {
                            Log.e("Error", "Сервер недоступен");
                        }
                        if (responseBody != null) {
                            String answer = responseBody.string();
                            // A body without '|' counts as an error; a body with fewer than four
                            // fields throws at the index lookup.
                            if (answer.contains("|")) {
                                String mkey = answer.split("\\|")[0];
                                String realname = answer.split("\\|")[1];
                                String sex = answer.split("\\|")[2];
                                String info = answer.split("\\|")[3];

                                ed.putString("mkey", mkey);
                                ed.putString("realname", realname);
                                ed.putString("sex", sex);
                                ed.putString("info", info);
                                ed.apply();

                                setvoice();

                                new Thread(() -> runOnUiThread(() -> {
                                    add_message_to_html(info, "robot", "0");
                                })).start();

                            } else {
                                new Thread(() -> runOnUiThread(() -> showmessage("Произошла ошибка!"))).start();
                            }

                        } else {
                            Log.e("Error", "Сервер недоступен");
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.w("Log","Перехвачено исключение");
        }

    }

    /**
     * Keeps only the last 17 chat messages. The regex matches each element whose class contains
     * robot or user: either paired tags closed by the same name through the \1 backreference, or
     * self-closing tags. A first pass counts the matches; the second removes the earliest ones.
     * For example 19 messages give extraTags 2, and the first two are removed.
     */
    public static String limitHtmlTags(String htmlString) {
        String regex = "<(\\w+)([^>]*?\\bclass=['\"](.*?\\b(?:robot|user)\\b.*?)[^>]*?)>(.*?)</\\1>|<(\\w+)([^>]*?\\bclass=['\"](.*?\\b(?:robot|user)\\b.*?)[^>]*?)/>";
        // DOTALL lets the message body match across line breaks inside a reply.
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(htmlString);

        int count = 0;
        while (matcher.find()) {
            count++;
        }

        // оставляем только последние 17 сообщений
        int extraTags = count - 17;
        if (extraTags > 0) {
            matcher.reset();
            while (matcher.find() && extraTags > 0) {
                extraTags--;
                htmlString = htmlString.substring(0, matcher.start()) + htmlString.substring(matcher.end());
                // Read before the reset, so it is still the start of the removed match, and that
                // is where the next match now begins.
                int start = matcher.start();
                matcher.reset(htmlString);
                // Scanning restarts from the removal point in the shortened string, so earlier
                // text is not matched again.
                matcher.region(start, htmlString.length());
            }
        }

        return htmlString;
    }

    /**
     * Reads the stream in 4096-char chunks until read returns -1 and joins them. The caller closes
     * the stream.
     */
    public static String getStringFromInputStream(InputStream stream, String charsetName)
            throws IOException {
        int n = 0;
        char[] buffer = new char[1024 * 4];
        InputStreamReader reader = new InputStreamReader(stream, charsetName);
        StringWriter writer = new StringWriter();
        while (-1 != (n = reader.read(buffer))) writer.write(buffer, 0, n);
        return writer.toString();
    }

    /**
     * Returns the whole asset as UTF-8 text, or an empty string when it cannot be opened or read;
     * the error is only logged.
     */
    public String readhtmlfile(String filename) {
        String output = "";
        AssetManager assetManager = getAssets();

        try {
            InputStream myInput = assetManager.open(filename);
            output = getStringFromInputStream(myInput, "UTF-8");
            myInput.close();
        } catch (IOException ex) {
            Log.e("message: ", Objects.requireNonNull(ex.getMessage()));
        }

        return output;
    }

}
