package com.alveTra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import station.Station;

/**
 * Plays the host's part under Robolectric, where no service is created or started by itself and a bind gets a null
 * binder. {@link #launch} starts a screen from its launcher intent; {@link #settle} hands each started-service intent
 * to the one live instance of that service (an IntentService handles it on its worker), waits for the services'
 * workers and AsyncTasks, and runs the main looper until all is quiet. Binds of AudioService and AudioCacheService are
 * answered with the live service's real binder. Every media file gets a duration for MediaPlayer; {@link #tag} gives
 * MediaMetadataRetriever the tags of a file where a run wants them. External storage is mounted (SetRingtoneService
 * writes there); {@link #startStation} starts the station that the screens' data name, on port 8765.
 */
public final class Host
{
	/** The duration that MediaPlayer reports for every data source. */
	public static final int DURATION = 30000;

	private static final String[] AUDIO_ACTIONS = { null, "com.alveTra.audio.action.START", "com.alveTra.audio.action.PLAY",
			"com.alveTra.audio.action.PAUSE", "com.alveTra.audio.action.STOP", "com.alveTra.audio.action.PREVIOUS",
			"com.alveTra.audio.action.NEXT" };

	/** The services that the screens bind. */
	private static final java.util.List<String> BOUND = java.util.Arrays.asList("com.alveTra.AudioService", "com.alveTra.AudioCacheService");

	private static Application application;
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static final AtomicInteger busyTasks = new AtomicInteger();
	private static final ExecutorService taskThreads = Executors.newCachedThreadPool();
	private static int startId;

	private Host()
	{
	}

	/** Starts the screen from its launcher intent, with the given extras (or none), and settles. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras)
	{
		install();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
		Intent intent = null;
		for (ResolveInfo info : application.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (info.activityInfo.name.equals(screen.getName())) {
				intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		if (intent == null) {
			throw new IllegalStateException(screen.getName() + " is not a launcher activity");
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (extras != null) {
			intent.putExtras(extras);
		}
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		settle();
		return controller;
	}

	/** The live instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends Service> T service(Class<T> serviceClass)
	{
		install();
		Service service = services.get(serviceClass);
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}
		return (T) service;
	}

	/** Destroys the live instance of a service: the next use creates a new one. */
	public static synchronized void destroy(Class<? extends Service> serviceClass)
	{
		Service service = services.remove(serviceClass);
		if (service != null) {
			service.onDestroy();
		}
		if (BOUND.contains(serviceClass.getName())) {
			bind(serviceClass);
		}
	}

	/** Starts the station on the data's port 8765. */
	public static Station startStation() throws Exception
	{
		return onStationPort(() -> Station.start(8765, new File("stubs/station/files")));
	}

	/** Opens a server on port 8765, waiting up to 30 s while another run on the machine holds the port. */
	public static <T> T onStationPort(Callable<T> open) throws Exception
	{
		for (int attempt = 0; ; attempt++) {
			try {
				return open.call();
			} catch (BindException e) {
				if (attempt == 60) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/** Gives MediaMetadataRetriever a tag (a METADATA_KEY_ constant) of a remote file or of an asset. */
	public static void tag(String urlOrAsset, int key, String value) throws Exception
	{
		install();
		if (urlOrAsset.contains("://")) {
			org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(urlOrAsset, new HashMap<String, String>()), key, value);
		} else {
			android.content.res.AssetFileDescriptor fd = application.getAssets().openFd(urlOrAsset);
			org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
					DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), key, value);
			fd.close();
		}
	}

	/**
	 * Runs until all is quiet: the main looper has nothing due, no started-service intent waits, the IntentServices'
	 * workers are idle and no AsyncTask is running. Gives up after ten seconds.
	 */
	public static void settle()
	{
		install();
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = deliverStartedServices();
			for (Service service : services.values().toArray(new Service[0])) {
				if (service instanceof IntentService) {
					Looper looper = workerLooper((IntentService) service);
					if (looper != null && !shadowOf(looper).isIdle()) {
						shadowOf(looper).idle();
						busy = true;
					}
				}
			}
			if (busyTasks.get() > 0) {
				busy = true;
				sleep();
			}
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
			if (!busy) {
				sleep();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean deliverStartedServices()
	{
		boolean delivered = false;
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			if (component == null) {
				continue;
			}
			// Robolectric also lists each bind's intent here; a bind of a bound service without an action starts nothing
			if (intent.getAction() == null && BOUND.contains(component.getClassName())) {
				continue;
			}
			try {
				Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
				service(serviceClass).onStartCommand(intent, 0, ++startId);
				delivered = true;
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return delivered;
	}

	private static synchronized void install()
	{
		Application current = RuntimeEnvironment.getApplication();
		if (current == application) {
			return;
		}
		application = current;
		services.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// an asset is opened anew each time: name its data source by its offset in the apk alone
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			busyTasks.incrementAndGet();
			taskThreads.execute(() -> {
				try {
					task.run();
				} finally {
					busyTasks.decrementAndGet();
				}
			});
		});
		for (String name : BOUND) {
			try {
				bind(Class.forName(name).asSubclass(Service.class));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Answers every bind of the service (with any of its actions) with the live instance's binder. */
	private static void bind(Class<? extends Service> serviceClass)
	{
		ComponentName component = new ComponentName(application, serviceClass);
		String[] actions = serviceClass == AudioService.class ? AUDIO_ACTIONS : new String[] { null };
		for (String action : actions) {
			Intent intent = new Intent(action).setComponent(component);
			shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component,
					service(serviceClass).onBind(intent));
		}
	}

	private static Looper workerLooper(IntentService service)
	{
		try {
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static void sleep()
	{
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
