/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Each step records a PlaylistStatus in SharedPreferences, so the
 * static getStatus/isRunning queries can read it from any context. The static currentPlaylist
 * links the steps: a successful load sets it, expand reads it and replaces it with the expanded
 * copy, and save writes it out. Cancel requests are acted on in onStartCommand, before queuing, so
 * they reach work already running on the worker thread.
 */
package com.AlmeRix.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.AlmeRix.music.Playlist.PlaylistExpander;
import com.AlmeRix.music.Playlist.PlaylistExpander.ExpandState;
import com.AlmeRix.music.Playlist.PlaylistLoader;
import com.AlmeRix.music.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is a helper that runs in the background (as an IntentService) and handles
 * the loading, expanding and saving of playlists.
 * 
 * We start the service with an intent via startService().
 *
 */
public class Audio586581_PlaylistManager extends IntentService {

	// IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_BASE = "com.ExampleDev.music.Audio586581.PlaylistManager.";
	/**
	 * The action strings are matched in onHandleIntent, and ACTION_CANCEL is also matched in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	private static final String FILENAME_EXTRA = "com.ExampleDev.music.PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA = "com.ExampleDev.music.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.ExampleDev.music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.ExampleDev.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.ExampleDev.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.ExampleDev.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.ExampleDev.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = "com.ExampleDev.music.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA = "com.ExampleDev.music.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * This is assigned in onCreate, and every broadcast method uses it.
	 */
	private LocalBroadcastManager broadcaster = null;
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	private static final String PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String ERROR = BROADCAST_BASE + "ERROR";
	
	private static final String PLAYLIST_STATUS_PREF_NAME = "com.AlmeRix.music.Audio586581.PlaylistManager";
	/**
	 * The status is stored as the enum's name() and parsed back with valueOf, which throws
	 * IllegalArgumentException for a name that no constant matches.
	 */
	private static final String PLAYLIST_STATUS_PREF = "STATUS";        // PlaylistStatus enum

	/**
	 * Static, so it outlives service instances and is shared with callers of setPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	// Playlist loading and expanding tasks can be cancelled.
	private volatile boolean cancelled = false;

	// long-running tasks
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * This is the in-memory copy of the latest status, which the broadcasts report. The static
	 * getters read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getPrefix() {
		return ACTION_BASE;
	}

	/**
	 * The status falls back to UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isRunning(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * EXPANDING counts here too, because an expand request can end by saving.
	 */
	static boolean isSaveInProgress(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Create an Intent for loading a playlist asynchronously in the background.
	 */
	static Intent getLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio586581_PlaylistManager.class);
		i.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so loads started from this
		// intent accept a save of any age.
		i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return i;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously on the worker thread, so the stored status is updated before
	 * the broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	public Audio586581_PlaylistManager() {
		super("Audio586581_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load and any pending or running expansion
		// are flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			// if we are saving the file, then don't interrupt it
			if (loader != null &&
					(loader.state == LoadState.LOADING ||
					loader.state == LoadState.SAVING)) {
				loader.state = LoadState.CANCELLED; // notify loading or saving task that it has been cancelled
			}
		}

		if (expander != null &&
				(expander.state == ExpandState.PENDING ||
				expander.state == ExpandState.RUNNING)) {
			expander.cancel(); // notify expanding task that it has been cancelled
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 * Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				
				// A max age of 0 or less disables the staleness check; one day is the default.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24L * 60L * 60L * 1000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a playlist loaded after a
					// cancel request is dropped.
					if ((cancelled) ||
							((loader != null) && loader.isCancelled() ||
							((expander != null) && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// the playlist was loaded; it can be expanded later
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The status extra tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING, as set in loadPlaylist.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy is kept so that a concurrent setPlaylist cannot swap the playlist
				// mid-expansion.
				final Playlist current = currentPlaylist;  // local reference to the current playlist
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = null;
				if (current != null)
					playlistId = current.id;
				// The four ids default to 0, which names no resource, so getStringArray throws
				// unless the request carries all of them.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				boolean shouldSave = false; 
				// A null filename still reads the save flag, because "".equals(null) is false.
				// savePlaylist then rejects the null name and reports ERROR_SAVING.
				if (!"".equals(filename))
					shouldSave = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				Playlist updated = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (current != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and title and copies
						// the rest of its metadata before expanding the resource arrays.
						expander = new PlaylistExpander(current.id, current.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.creator = current.creator;
							expander.info = current.info;
							expander.annotation = current.annotation;
							expander.version = current.version;
							expander.folder = current.folder;
							expander.className = current.className;
							expander.assets = getAssets();
							updated = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
				}
				// A cancellation seen during expansion wins over any result it produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (updated != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService, the broadcast and currentPlaylist all get the expanded playlist.
					AudioService.playlistExpanded(updated);
					broadcastPlaylistExpanded(filename, updated);
					// Saving runs after the EXPANDED broadcast, so listeners see that status
					// before it changes to SAVING.
					if (shouldSave)
						savePlaylist(updated, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The save uses whatever currentPlaylist holds. A null playlist or an empty
				// filename ends in ERROR_SAVING.
				final Playlist current = currentPlaylist;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(current, filename);
			} else if (ACTION_CANCEL.equals(action)) {        
                // nothing to do here - the cancel request was already handled in onStartCommand() 
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {        
				// This runs on the main thread before the intent is queued, so it reaches a load
				// or expansion already running. The cancelled flag is never cleared, so every
				// later load or expand handled by this instance takes the cancelled branch.
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers that call getPlaylist get the loaded
		// playlist.
		currentPlaylist = playlist;
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * A null filename or playlist id is left out of the intent, and the status extra always
	 * carries the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before loading. A save dated in the future (negative
				// age) or one older than the limit counts as stale. For example, with a limit of
				// 86,400,000 ms, a file saved 90,000,000 ms ago is STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() ||
						loader.state == LoadState.FAILED)) {
					final long ageMillis = now - loader.savedAtMillis;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						result = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh load notifies AudioService, and the playlist is built from
						// the loader's contents.
						AudioService.playlistLoaded(result);
					}
				} else if (loader.state == LoadState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a PlaylistLoader to serialize it, and the SAVING status
			// keeps onDestroy from cancelling the write.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				DataOutputStream dos = null;
				try {
					loader.state = LoadState.SAVING;
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					loader.write(dos);
					loader.state = LoadState.SAVED;
				} catch (IOException e) {
					loader.state = LoadState.FAILED;
					throw e;
				} finally {
					if (dos != null) {
						try {
							// Close runs even if flush throws. Any IOException from opening,
							// writing, flushing or closing reaches the outer catch.
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				// The success path returns early, so the error tail runs only for bad arguments or
				// a failed write.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME_EXTRA, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// reached when the arguments are invalid or writing the file failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
