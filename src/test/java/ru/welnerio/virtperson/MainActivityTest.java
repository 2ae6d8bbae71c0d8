/*
 * Robolectric tests that drive MainActivity end to end against a local CompanionServer. Each test
 * seeds the activity's shared preferences, starts the activity with "site" set to the server's
 * URL, then feeds it links through the WebView client the way the chat page would. The tests then
 * check the HTML loaded into browserchat, the saved preferences, toasts, spoken text, started
 * intents, the player and the drawer. Replies that arrive later are awaited with waitFor, which
 * keeps running main-looper tasks until a condition holds. A server is created before each test
 * and stopped after it.
 */
package ru.welnerio.virtperson;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebResourceRequest;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.media3.common.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import companion.CompanionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Created anew for each test; its url() becomes the "site" value that start() saves.
     */
    private CompanionServer server;
    private String site;
    /**
     * Kept so lifecycle tests can pause, stop and destroy the running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws IOException {
        // Built before each test, so every test's start() points the app at a running server.
        server = new CompanionServer(0, CompanionServer.DATA);
        site = server.url();
    }

    @After
    public void stopServer() {
        // Runs even when a test has already stopped the server itself, as
        // chatNeedsCompanionAndServer does.
        server.stop();
    }

    private SharedPreferences prefs() {
        // The tests both seed the app's settings and read back what it saved through this file, so
        // its name must match the one MainActivity uses.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes alternating key/value pairs: save("theme", "dark", "fontsize", "120") stores two
     * strings. An odd count throws on the last key, because the value index runs past the end.
     */
    private void save(String... settings) {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < settings.length; i += 2) {
            editor.putString(settings[i], settings[i + 1]);
        }
        // commit writes synchronously, so the values are on disk before the activity is built and
        // reads them.
        editor.commit();
    }

    /** Starts the app with what is saved, "site" pointing at the stand-in. */
    private void start() {
        save("site", site);
        // setup() runs the full create/start/resume sequence, so onCreate sees whatever was saved
        // just before.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void startSignedIn(String... settings) {
        save("login", "demo", "password", "demo123");
        // The caller's pairs are saved after the demo account, so they override it; for example,
        // "password", "wrong" replaces demo123.
        save(settings);
        start();
    }

    private void startWithCompanion(String... settings) {
        save("mkey", "anna", "realname", "Анна", "sex", "Девушка", "info", "Привет! Меня зовут Анна.");
        // Any settings the caller passes are saved later and win over these companion values.
        startSignedIn(settings);
    }

    /** Follows a link in the page, as the WebView hands it to the app. */
    private void follow(String url) {
        // The client must claim every link by returning true. Links to other sites are claimed as
        // well, and the app then loads them itself, as otherLinksOpenInTheWebView shows.
        assertTrue(shadowOf(activity.browserchat).getWebViewClient()
                .shouldOverrideUrlLoading(activity.browserchat, new Link(url)));
    }

    /** Sends a message from the chat page's form. */
    private void say(String message) {
        // The message is URL-encoded as UTF-8, so Cyrillic letters and spaces survive the query
        // string; spaces become '+'.
        follow("https://companion.example/text/?message=" + URLEncoder.encode(message, StandardCharsets.UTF_8));
    }

    private String page() {
        // Covers only pages rendered with loadDataWithBaseURL. Before the first such load the
        // shadow has no record, so callers wait for one to exist first.
        return shadowOf(activity.browserchat).getLastLoadDataWithBaseURL().data;
    }

    private String loadedUrl() {
        // Tracks loadUrl calls, which the shadow records apart from the data loads that page()
        // reads.
        return shadowOf(activity.browserchat).getLastLoadedUrl();
    }

    private TextToSpeech tts() {
        // Returns the most recently created instance, so a test that starts the activity again
        // observes the new engine.
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private List<String> spoken() {
        return shadowOf(tts()).getSpokenTextList();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, roughly five seconds. Each round runs the
        // queued main-looper tasks, so replies handed back to the UI thread get applied. The sleep
        // gives background work time to finish.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If the condition is still false after the last try, this assertion fails the test.
        assertTrue(done.getAsBoolean());
    }

    private static boolean toastIs(String text) {
        // Compares only the latest toast; with no toast shown, the text is null and the comparison
        // is false.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freshInstallOnlineShowsSignInPage() {
        start();
        // On first start the app asks for microphone access.
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        // Pages are rendered from data with the assets folder as their base URL.
        assertEquals("file:///android_asset/", shadowOf(activity.browserchat).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page().contains("action=\"https://companion.example/auth2/\""));
        assertTrue(page().contains("<body class=\"light\">"));
    }

    @Test
    public void signInSavesAccountAndOpensCompanionList() throws Exception {
        start();
        follow("https://companion.example/auth2/?login=demo&password=demo123");
        // A correct sign-in loads the companion list in the light theme, which is the default when
        // no theme is saved.
        waitFor(() -> (site + "/all4/light/").equals(loadedUrl()));
        assertEquals("demo", prefs().getString("login", ""));
        assertEquals("demo123", prefs().getString("password", ""));

        follow("https://companion.example/auth2/?login=demo&password=wrong");
        waitFor(() -> toastIs("Логин и пароль не подходят!"));
        // A rejected sign-in leaves the stored password unchanged.
        assertEquals("demo123", prefs().getString("password", ""));
    }

    @Test
    public void choosingCompanionSavesItPicksVoiceAndShowsIntro() throws Exception {
        startSignedIn();
        assertEquals(site + "/all4/light/", loadedUrl());
        // These names match the default voices the settings page shows, so ruf is the man's voice
        // and rue the woman's.
        Voice man = new Voice("ru-ru-x-ruf-network", null, 400, 200, true, Collections.emptySet());
        Voice woman = new Voice("ru-ru-x-rue-network", null, 400, 200, true, Collections.emptySet());
        ShadowTextToSpeech.addVoice(man);
        ShadowTextToSpeech.addVoice(woman);

        follow("https://companion.example/selectavatar/anna/");
        // No data page exists before this point, only the loaded list URL, so the test waits for
        // the first one.
        waitFor(() -> shadowOf(activity.browserchat).getLastLoadDataWithBaseURL() != null);
        assertTrue(page().contains("<div class='robot'>Привет! Меня зовут Анна. Давай поболтаем?</div>"));
        assertTrue(page().contains("<h3>Анна</h3>"));
        assertEquals("anna", prefs().getString("mkey", ""));
        assertEquals("Девушка", prefs().getString("sex", ""));
        // A companion whose sex is saved as Девушка gets the woman's voice.
        assertEquals(woman, activity.myvoice);

        follow("https://companion.example/selectavatar/oleg/");
        waitFor(() -> page().contains("<h3>Олег</h3>"));
        assertEquals(man, activity.myvoice);

        follow("https://companion.example/selectavatar/nobody/");
        // An unknown companion name is reported with an error toast.
        waitFor(() -> toastIs("Произошла ошибка!"));
    }

    @Test
    public void startWithCompanionShowsChatWithIntroThemeAndFontSize() {
        startWithCompanion("theme", "dark", "fontsize", "120");
        assertTrue(page().contains("<div id=\"chat\"><div class='robot'>Привет! Меня зовут Анна.</div></div>"));
        assertTrue(page().contains("<h3>Анна</h3>"));
        assertTrue(page().contains("<body class=\"dark\" data-companion=\"anna\">"));
        assertTrue(page().contains("font-size: 120%"));
        assertTrue(page().contains("if (0 == 1)"));
    }

    @Test
    public void chatAnswerReplacesWaitingPictureAndIsSpoken() throws Exception {
        startWithCompanion();
        say("Как дела");
        // The user's line and the waiting picture appear at once, before the server answers.
        assertTrue(page().contains("<div class='user'>Как дела</div><div class='robot'>" + activity.waiting_gif));
        waitFor(() -> page().contains("<div class='robot'>Ты написал: Как дела. Я пока умею только повторять.</div>"));
        assertFalse(page().contains("waiting.gif"));
        // The spoken list holds the reply's first sentence as its own entry, so the answer is
        // queued for speech in pieces.
        waitFor(() -> spoken().contains("Ты написал: Как дела"));
    }

    @Test
    public void chatNeedsCompanionAndServer() throws Exception {
        startSignedIn();
        say("Привет");
        // With no companion chosen, the check happens at once, with no server call and no wait.
        assertTrue(toastIs("Сначала нужно войти в приложение и выбрать собеседника!"));

        // Starting again in the same test builds a fresh activity with a wrong password saved.
        startWithCompanion("password", "wrong");
        say("Привет");
        waitFor(() -> toastIs("Сервер недоступен!"));
        assertFalse(page().contains("waiting.gif"));
        // On failure the waiting picture is removed, but the user's message stays.
        assertTrue(page().contains("<div class='user'>Привет</div>"));

        // The same toast text is still showing from the previous step, so without a reset the next
        // wait would pass at once.
        ShadowToast.reset();
        server.stop();
        startWithCompanion();
        say("Привет");
        waitFor(() -> toastIs("Сервер недоступен!"));
        assertFalse(page().contains("waiting.gif"));
    }

    @Test
    public void quickAsksSendTheirPhrasesAndPhotoIsShownUnspoken() throws Exception {
        startWithCompanion();
        // Quick-ask links post their fixed phrase as the user's message.
        follow("https://companion.example/story/");
        assertTrue(page().contains("<div class='user'>Расскажи историю</div>"));
        follow("https://companion.example/fun/");
        assertTrue(page().contains("<div class='user'>Расскажи анекдот</div>"));
        waitFor(() -> spoken().contains("Ты написал: Расскажи анекдот"));

        follow("https://companion.example/photo/");
        assertTrue(page().contains("<div class='user'>Скинь мне свое фото</div>"));
        waitFor(() -> page().contains("<div class='robot'><img src='" + site + "/static/img/anna.png'></div>"));
        // The photo answer is an image tag built from the site URL, and none of its markup is
        // spoken.
        assertFalse(String.join("", spoken()).contains("img"));
    }

    @Test
    public void dateAndTimeQuestionsAreAnsweredInChatAndSpoken() {
        startWithCompanion();
        say("Какое сегодня число?");
        // Date questions are answered on the spot, with no waiting, and the user's text is shown
        // in lower case.
        assertTrue(page().contains("<div class='user'>какое сегодня число?</div><div class='robot'>"
                + MainActivity.getFormattedDate() + "</div>"));
        assertTrue(spoken().contains(MainActivity.getFormattedDate()));

        say("Который час");
        assertTrue(page().matches("(?s).*<div class='robot'>Сейчас \\d\\d:\\d\\d</div>.*"));
        // The time is the second-to-last queued utterance, so the check looks one entry back.
        assertTrue(spoken().get(spoken().size() - 2).startsWith("Сейчас "));
    }

    @Test
    public void localCommandsHandRequestsToYoutubeMapsAndSearch() {
        startWithCompanion();
        say("Включи видео с котиками");
        // Each local command starts another app and does not go to the server.
        Intent youtube = nextStarted();
        assertEquals(Intent.ACTION_SEARCH, youtube.getAction());
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals("Включи видео с котиками", youtube.getStringExtra("query"));

        say("Где находится Эрмитаж");
        Intent map = nextStarted();
        assertEquals("com.google.android.apps.maps", map.getPackage());
        assertEquals("geo:0,0?q=Где находится Эрмитаж", Uri.decode(map.getDataString()));
        say("где я");
        // A bare "где я" opens the map with no query.
        assertEquals(Uri.parse("geo:0,0"), nextStarted().getData());

        say("Найди фото Москвы");
        assertTrue(Uri.decode(nextStarted().getDataString()).startsWith("https://www.google.com/search?tbm=isch&source=hp&q=Найди фото Москвы"));
        say("Открой расписание поездов");
        assertTrue(Uri.decode(nextStarted().getDataString()).startsWith("https://www.google.com/search?q=Открой расписание поездов"));
        // None of these commands adds a message to the chat.
        assertFalse(page().contains("class='user'"));
    }

    @Test
    public void onlyTheLast17MessagesStay() {
        startWithCompanion();
        // Nine questions add 18 messages to the intro, 19 in all. Keeping 17 drops the two oldest,
        // the intro and "который час 0".
        for (int i = 0; i < 9; i++) {
            say("который час " + i);
        }
        String chat = page();
        assertFalse(chat.contains("Привет! Меня зовут Анна."));
        assertFalse(chat.contains("который час 0"));
        assertTrue(chat.contains("<div class='robot'>Сейчас") && chat.contains("который час 8"));
        assertEquals(17, chat.split("<div class='(user|robot)'>").length - 1);
    }

    @Test
    public void voiceGoesThroughGetTextAndNeedsNetwork() {
        startWithCompanion();
        follow("https://companion.example/mic");
        // The microphone link starts speech recognition for a result.
        ShadowActivity.IntentForResult recognizer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("Который час"));
        // The recognized phrase is handled like typed text: it is lower-cased and answered
        // locally.
        shadowOf(activity).receiveResult(recognizer.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertTrue(page().contains("<div class='user'>который час</div><div class='robot'>Сейчас "));

        // With no active network, the microphone link only shows a toast.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        follow("https://companion.example/mic");
        assertTrue(toastIs("Включите Интернет на устройстве!"));
        // Drains every remaining started-for-result intent and checks that none of them is a
        // recognizer.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, next.intent.getAction());
        }
    }

    @Test
    public void radioPlaysItsStreamAndStopsSpeech() {
        startWithCompanion();
        shadowOf(activity).clickMenuItem(R.id.radio4);
        assertEquals(Uri.parse("http://nashe1.hostingradio.ru/nashe-64.mp3"),
                activity.player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(activity.player.getPlayWhenReady());
        // The player reports buffering because the stream never actually arrives during the test.
        assertEquals(Player.STATE_BUFFERING, activity.player.getPlaybackState());
        // Starting the radio also stops any ongoing speech.
        assertTrue(shadowOf(tts()).isStopped());
    }

    @Test
    public void stopLinkStopsPlayerAndSpeech() {
        startWithCompanion();
        shadowOf(activity).clickMenuItem(R.id.radio1);
        say("который час");
        // Counts the utterances queued so far, so only what the stop link adds is compared.
        int queued = spoken().size();
        follow("https://companion.example/stop");
        assertEquals(Player.STATE_IDLE, activity.player.getPlaybackState());
        // after stopping, it queues one empty utterance that marks the end of speech
        assertEquals(List.of(""), spoken().subList(queued, spoken().size()));
    }

    @Test
    public void leavingTheAppStopsSpeechAndPlayer() {
        startWithCompanion();
        shadowOf(activity).clickMenuItem(R.id.radio1);
        say("который час");
        // Pausing and stopping the activity idles the player and stops speech.
        controller.pause().stop();
        assertEquals(Player.STATE_IDLE, activity.player.getPlaybackState());
        assertTrue(shadowOf(tts()).isStopped());

        // Destroying the activity shuts down the speech engine and releases the player.
        controller.destroy();
        assertTrue(shadowOf(tts()).isShutdown());
        assertTrue(activity.player.isReleased());
    }

    @Test
    public void settingsShowCurrentValuesAndSaveNewOnes() {
        startWithCompanion();
        follow("https://companion.example/help/");
        // The settings page shows the default voices, a theme list that starts with light, and a
        // font size of 100.
        assertTrue(page().contains("<input name=\"manvoice\" value=\"ru-ru-x-ruf-network\">"));
        assertTrue(page().contains("<input name=\"womanvoice\" value=\"ru-ru-x-rue-network\">"));
        assertTrue(page().contains("<select name=\"mythem\"><option>light</option>"));
        assertTrue(page().contains("value=\"100\""));

        // The form field mythem is stored under the key "theme", and the page is redrawn with the
        // new theme and font size.
        follow("https://companion.example/savesettings/?manvoice=m1&womanvoice=w1&mythem=dark&fontsize=130");
        assertEquals("m1", prefs().getString("manvoice", ""));
        assertEquals("w1", prefs().getString("womanvoice", ""));
        assertEquals("dark", prefs().getString("theme", ""));
        assertEquals("130", prefs().getString("fontsize", ""));
        assertTrue(page().contains("<body class=\"dark\"") && page().contains("font-size: 130%"));

        follow("https://companion.example/help/");
        // The mainpage link returns from the settings to the chat with the companion's intro.
        follow("https://companion.example/mainpage/");
        assertTrue(page().contains("<h3>Анна</h3>") && page().contains("Привет! Меня зовут Анна."));
    }

    @Test
    public void selavatarLinkOpensCompanionList() {
        startWithCompanion("theme", "dark");
        follow("https://companion.example/selavatar/");
        // The companion list URL carries the current theme.
        assertEquals(site + "/all4/dark/", loadedUrl());
    }

    @Test
    public void otherLinksOpenInTheWebView() {
        startWithCompanion();
        follow("https://example.org/page");
        assertEquals("https://example.org/page", loadedUrl());
        // a page elsewhere that only mentions a companion's link is no choice of companion
        follow("https://example.org/page?link=https://companion.example/selectavatar/oleg/");
        assertEquals("https://example.org/page?link=https://companion.example/selectavatar/oleg/", loadedUrl());
    }

    @Test
    public void drawerHeaderOpensSiteAndPrivacyAndUpOpensDrawer() {
        startWithCompanion();
        activity.findViewById(R.id.buttonsite).performClick();
        // The drawer header buttons open the site and the privacy page with view intents.
        assertEquals(Uri.parse("https://companion.example"), nextStarted().getData());
        activity.findViewById(R.id.privacy).performClick();
        assertEquals(Uri.parse("https://companion.example/privacy/"), nextStarted().getData());

        assertTrue(activity.onSupportNavigateUp());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Advances the clock a second so the drawer's opening animation can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the next frame, which ends the drawer's slide
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isOpen());
    }

    /** A link that the WebView hands to its client. */
    private static class Link implements WebResourceRequest {
        /**
         * Parsed once from the string and returned on every getUrl call.
         */
        private final Uri url;

        Link(String url) {
            this.url = Uri.parse(url);
        }

        @Override public Uri getUrl() { return url; }
        /**
         * Together these describe a plain tap on a link in the top page, made with a GET request.
         */
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        /**
         * No request headers are needed for the client to decide what to do with the link.
         */
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}
