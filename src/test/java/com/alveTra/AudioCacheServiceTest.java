/*
 * Exercises AudioCacheService together with its helper services FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, with a local Station serving files on a free port.
 * Robolectric only records started services. runServices therefore drains each started intent to
 * the instance built in setUp, idling the main looper in between, while await polls for work done
 * on other threads. The service reports through local broadcasts, which a recorder keeps in
 * arrival order; last finds the newest of a kind. bindCache selects the cache file and drains the
 * startup work before clearing the recorded broadcasts. Calling registerMap with null drops the
 * registered map, so the next switch loads from the file.
 */
package com.alveTra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import station.Station;

/** The cache service as the screens drive it, with the station stand-in as the audio host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Cache file every bound service switches to; its map is registered process-wide under this
     * name.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Prefixes for the names the service uses: actions such as DOWNLOAD, DELETE and SAVE_CACHE,
     * broadcasts such as DOWNLOADED, DELETED and ERROR, and extras such as FROM_URI.
     */
    private static final String ACTION = "com.alveTra.AudioCache.action.";
    private static final String BROADCAST = "com.alveTra.AudioCache.broadcast.";
    private static final String EXTRA = "com.alveTra.extra.";

    private Station station;
    private String files;
    private Application app;
    /**
     * Every controller created is destroyed in tearDown. A test that destroys one early removes it
     * from this list first, so it is not destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    /**
     * All result broadcasts in arrival order, cleared by bindCache and by tests that need a fresh
     * start.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
    };
    /**
     * Built once per test and fed intents by runServices or by hand, never started by the system.
     */
    private FileDownloader downloader;
    private AudioCacheSaver saver;
    private AudioCacheLoader loader;
    private AudioCacheUpdater updater;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which files then embeds in every file
        // address.
        station = Station.start(0, new File("stubs/station/files"));
        files = "http://127.0.0.1:" + station.getPort() + "/files/";
        app = RuntimeEnvironment.getApplication();
        // Drops any map registered by an earlier test in the same JVM, so each test starts with
        // nothing registered.
        AudioCacheService.registerMap(CACHE_FILE, null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR"})
            filter.addAction(BROADCAST + name);
        // The default category is added so broadcasts that carry it still match; a filter without
        // it would reject them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        updater = Robolectric.buildService(AudioCacheUpdater.class).create().get();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : controllers) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        station.stop();
    }

    @Test
    public void downloadEndsDownloadedWithTheFileAndThePin() throws Exception {
        AudioCacheService service = bindCache();
        String url = files + "station_one.wav";
        assertTrue(service.download(url));
        runServices();
        File file = new File(service.getFilePath(url));
        // The cached file must equal the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/station/files/station_one.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        // A finished download also leaves the entry pinned.
        assertTrue(service.getItem(url).pinned);
    }

    @Test
    public void htmlAnswerIsRefusedWithError() throws Exception {
        AudioCacheService service = bindCache();
        // The HTML page is served as text/html, which the download refuses.
        String url = files.replace("/files/", "/page.html");
        service.download(url);
        runServices();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        Intent error = last("ERROR");
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // After an error, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelMidDownloadEndsCancelledWithNoFile() throws Exception {
        AudioCacheService service = bindCache();
        // The stream address gives a download that is still running when it is cancelled.
        String url = files.replace("/files/", "/stream");
        service.download(url);
        // Through the downloader's own queue, so the download runs on its worker thread.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        File partial = new File(service.getPartialPath(url));
        // Waits until bytes have arrived, so the cancel lands mid-download rather than before it
        // starts.
        await(() -> partial.length() > 0);
        service.cancelDownload(url);
        runServices();
        // The final state is set off the test thread, so it is awaited rather than read at once.
        await(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(partial.exists());
        assertFalse(new File(service.getFilePath(url)).exists());

        // Cancelled while the server has not answered yet, then the connection drops: still CANCELLED.
        String silentUrl;
        // A loopback socket on a free port accepts the connection but never answers. The
        // ten-second accept timeout keeps the test from hanging if the downloader never connects.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            silent.setSoTimeout(10000);
            silentUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/silent.wav";
            // Drains leftover started services first, so the next started service is the one for
            // this download.
            runServices();
            service.download(silentUrl);
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
            try (Socket connected = silent.accept()) {
                // The cancel must come while the request is open and unanswered.
                await(() -> service.getItem(silentUrl).state == CacheItem.CacheState.DOWNLOADING);
                service.cancelDownload(silentUrl);
                runServices();
            }
        }
        // Leaving the try blocks closes both sockets, dropping the connection. The failed read
        // that follows must not turn the cancel into an error.
        await(() -> service.getItem(silentUrl).state != CacheItem.CacheState.DOWNLOADING);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(silentUrl).state);
        assertNull(last("ERROR"));
        assertFalse(new File(service.getPartialPath(silentUrl)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndReportsDeleted() throws Exception {
        AudioCacheService service = bindCache();
        String url = files + "station_two.wav";
        service.download(url);
        runServices();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        // A DELETE intent with FROM_URI is handled as a real start would be; the delete runs in
        // the background, so its broadcast is awaited.
        service.onStartCommand(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url), 0, 2);
        await(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.getItem(url).pinned);

        // the service is gone before the background delete reports
        service.download(url);
        runServices();
        // Cleared so that only the second DELETED broadcast counts.
        received.clear();
        service.deleteCache(url);
        // The bound service is destroyed before the delete reports, so the unpin must land in the
        // map registered under the file name, not in the gone service.
        controllers.remove(0).destroy();
        await(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(AudioCacheService.getMap(CACHE_FILE).getItem(url).pinned);
    }

    @Test
    public void savedMapLoadsBackAndTheNewerEntriesWin() throws Exception {
        AudioCacheService first = bindCache();
        first.setStatus("u1", CacheItem.CacheState.PAUSED);
        first.setProgress("u1", 1234);
        first.setPinned("u2", true);
        first.setStatus("u2", CacheItem.CacheState.DOWNLOADED);
        // Destroying the service and draining lets the saver write the map to the file.
        controllers.remove(0).destroy();
        runServices();
        // A new process: nothing registered, the map comes from the file.
        AudioCacheService.registerMap(CACHE_FILE, null);
        // u2 changes in memory before the load comes back: the newer entry wins.
        AudioCacheService second = bindCache(() -> AudioCacheService.getMap(CACHE_FILE).setStatus("u2", CacheItem.CacheState.PLAYING));
        // u1 comes back from the file with its state and progress, while u2 keeps the newer
        // in-memory PLAYING state.
        assertEquals(CacheItem.CacheState.PAUSED, second.getItem("u1").state);
        assertEquals(1234, second.getItem("u1").progress);
        assertEquals(CacheItem.CacheState.PLAYING, second.getItem("u2").state);
    }

    @Test
    public void entriesMadeBeforeTheFirstSwitchJoinTheLoadedFile() throws Exception {
        bindCache().setStatus("u1", CacheItem.CacheState.PAUSED);
        controllers.remove(0).destroy();
        runServices();
        AudioCacheService.registerMap(CACHE_FILE, null);
        // Created without bindCache, so no cache file is selected yet when u0 is pinned.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        AudioCacheService service = controller.get();
        service.setPinned("u0", true);
        service.switchCache(CACHE_FILE);
        runServices();
        // The entry made before the first switch survives, merged with u1 loaded from the file.
        assertTrue(service.getItem("u0").pinned);
        assertEquals(CacheItem.CacheState.PAUSED, service.getItem("u1").state);
    }

    @Test
    public void changeMadeWhileASaveIsConfirmedIsSavedNext() throws Exception {
        AudioCacheService service = bindCache();
        service.setStatus("u1", CacheItem.CacheState.PAUSED);
        // ONLY_IF_CHANGED asks for a save only when the map has changed since the last one.
        Intent save = new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 2);
        // The saver writes the map now; its confirmation waits on the main looper.
        saver.onHandleIntent(shadowOf(app).getNextStartedService());
        // written; the change comes before the confirmation is handled
        advanceClock();
        service.setStatus("u2", CacheItem.CacheState.PLAYING);
        advanceClock();
        // Handles the confirmation after the change was made.
        shadowOf(Looper.getMainLooper()).idle();
        // The second save must still see the change and write it, which the file loaded straight
        // from disk then shows.
        service.onStartCommand(save, 0, 3);
        runServices();
        assertEquals(CacheItem.CacheState.PLAYING, AudioCacheMap.load(app, CACHE_FILE).getStatus("u2"));
    }

    @Test
    public void downloadAndPlaySendsTheIntentWhenTheFileIsIn() throws Exception {
        AudioCacheService service = bindCache();
        String url = files + "station_three.wav";
        // A broadcast PendingIntent whose action playsSent counts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        service.queueDownload(url, false, true, play);
        // Nothing plays until the download has run.
        assertEquals(0, playsSent());
        runServices();
        assertEquals(1, playsSent());
        // Already in the cache: played at once, with no download notification left behind.
        service.queueDownload(url, false, true, play);
        assertEquals(2, playsSent());
        // A second request for a file already cached sends the play at once, starts no service and
        // leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * A DOWNLOAD intent with autoplay: the download notification's progress maximum is the file's size and the
     * notification is gone when done, the file lands in the cache directory, the play intent is sent once, and after a
     * restart the track is still downloaded and pinned.
     */
    @Test
    public void downloadAndPlayThenRestart() throws Exception {
        AudioCacheService service = bindCache();
        NotificationManager notifications = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> progressShown = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.alveTra.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receiver, so it sees the notification the service just updated.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                // -1 records a progress broadcast that arrived while no download notification was
                // showing.
                progressShown.add(notification == null ? -1 : notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, progressFilter);
        String url = files + "station_four.wav";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        runServices();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(32044, (int)progressShown.get(0));
        // The notification is removed once the download ends.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals(1, playsSent());
        controllers.remove(0).destroy();
        runServices();
        // Dropping the registered map makes the restarted service load its state from the file.
        AudioCacheService.registerMap(CACHE_FILE, null);
        AudioCacheService restarted = bindCache();
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(url).state);
        assertTrue(restarted.getItem(url).pinned);
    }

    @Test
    public void downloadOwnedByTheFileSwitchedAwayIsRecordedThere() throws Exception {
        AudioCacheService service = bindCache();
        String url = files + "station_one.wav";
        service.download(url);
        // The switch happens before the download runs, yet the result must be recorded in the map
        // of the file that started it.
        service.switchCache("other.dat");
        runServices();
        AudioCacheMap owner = AudioCacheService.getMap(CACHE_FILE);
        assertTrue(owner.getItem(url).pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, owner.getItem(url).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Drops the other map, so later tests in the same JVM do not see it.
        AudioCacheService.registerMap("other.dat", null);
    }

    @Test
    public void mapEvictsTheOldestUnpinnedEntryAndItsFile() throws Exception {
        CachePrefs.init(app);
        List<String> deleted = new ArrayList<>();
        // The map holds 2 entries. Its delete callback records the key followed by whether the
        // delete worked.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + ok));
        map.setPinned("a", true);
        map.setStatus("b", CacheItem.CacheState.READY);
        // Only b gets a real file, so its removal can be checked.
        File fileB = new File(map.getFilePath("b"));
        fileB.getParentFile().mkdirs();
        assertTrue(fileB.createNewFile());
        // A third entry overflows the capacity of 2. a is pinned, so b, the oldest unpinned entry,
        // is evicted with its file, and the callback records "btrue".
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        assertTrue(map.contains("a") && !map.contains("b") && !fileB.exists());
        assertEquals(List.of("btrue"), deleted);
    }

    @Test
    public void failedDeleteOfAMergedFileIsReported() throws Exception {
        AudioCacheService service = bindCache();
        // A failed delete of the merged file is reported on the main looper, which the idle then
        // runs.
        new CacheDeleteListener(service, "/gone/Audio600322_cache.dat").onDeleted(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/gone/Audio600322_cache.dat", last("ERROR").getStringExtra(EXTRA + "FILE"));
        // The error names the path both in FILE and in the message.
        assertEquals("Unable to delete /gone/Audio600322_cache.dat", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    /** Creates and binds the cache service, selecting the cache file as the screens do. */
    private AudioCacheService bindCache() {
        return bindCache(() -> { });
    }

    /** beforeLoad runs after the switch, while the load is still to come. */
    private AudioCacheService bindCache(Runnable beforeLoad) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        ServiceBinder<?> binder = (ServiceBinder<?>)controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService)binder.service.get();
        service.switchCache(CACHE_FILE);
        // Merges the older cache file into the selected one and deletes it.
        service.mergeAndDelete("Audio600322_cache.dat");
        // beforeLoad runs after the switch but before runServices lets the loader finish.
        beforeLoad.run();
        runServices();
        // Cleared so each test sees only the broadcasts caused by its own steps.
        received.clear();
        return service;
    }

    /** Plays the host: hands each started service intent to its built instance, running the main looper between. */
    private void runServices() {
        // Idles first so that services started from main-looper work are recorded before draining
        // begins.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // Cancels go through onStartCommand, as a real start would. Every other intent is
                // handled inline on the test thread, so its effects are visible as soon as
                // runServices returns.
                if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) downloader.onStartCommand(intent, 0, 2);
                else downloader.onHandleIntent(intent);
            }
            else if (name.equals(AudioCacheSaver.class.getName())) saver.onHandleIntent(intent);
            else if (name.equals(AudioCacheLoader.class.getName())) loader.onHandleIntent(intent);
            else if (name.equals(AudioCacheUpdater.class.getName())) updater.onHandleIntent(intent);
        }
    }

    /** Runs the main looper until done, for work on other threads (10 s at most). */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to ten seconds and does not fail on timeout; the assertion that
        // follows reports it.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock move on, for the cache's change and save times (the service reads the real clock). */
    private static void advanceClock() throws InterruptedException {
        // Five milliseconds of sleep makes successive real-clock readings differ.
        Thread.sleep(5);
    }

    private Intent last(String name) {
        // Searches newest first and returns null when no broadcast of that kind arrived.
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).getAction().equals(BROADCAST + name)) return received.get(i);
        return null;
    }

    private int playsSent() {
        int count = 0;
        // Counts every play broadcast sent during this test, so the count only ever grows.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if ("test.PLAY".equals(intent.getAction())) count++;
        return count;
    }
}
