/*
 * Runs playlist load, save and expand requests one at a time on a background worker thread. Each
 * outcome is reported through local broadcasts, and the current step is stored as a status string
 * in private shared preferences, which other components query through the static readStatus
 * helpers. A load reads a file through a Playlist.PlaylistLoader, may reject it by age, and stores
 * the result in the static loadedPlaylist. A save writes that stored playlist back, and an expand
 * builds a new playlist from four string-array resources, replaces the stored one and may save it,
 * so both depend on an earlier successful load. A cancel request is seen in onStartCommand on the
 * main thread, where it flags work already running on the worker thread through volatile fields.
 */
package com.ixlerel.dev664634.app1098552;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609370021_1553490387_PlaylistManager extends IntentService
{

  /**
   * Static so that it outlives a single service instance and can be read through
   * getLoadedPlaylist; it is replaced after each successful load or expand.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Kept in fields and volatile so onDestroy and onStartCommand, which run on the main thread, can
   * cancel the helper the worker thread is using.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the last status; setStatus keeps it equal to the stored copy, and the
   * broadcasts report it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel request and never reset in this instance, so later load and expand requests
   * handled by the same instance end as cancelled.
   */
  private volatile boolean cancelled;

  public Audioplayer_1609370021_1553490387_PlaylistManager()
  {
    super("Audioplayer_1609370021_1553490387_PlaylistManager");
  }

  /**
   * Passes a maximum age of zero, which turns the age check off; an intent lacking that extra gets
   * the one-day default used in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.action.LOAD", null, context, Audioplayer_1609370021_1553490387_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist, or null when the file is missing, unreadable, too old or the load was
   * cancelled. In each non-cancelled case the status records the reason, while a cancelled load
   * leaves the status as it was.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before loading so the time spent reading the file does not count toward its age.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if ((!loader.isCancelled()) && (!loader.isFailed()))
        {
          // Example: with maxAgeMillis 86400000 (one day), a file stamped 90000000 ms before now
          // has an age above the limit and is reported as STALE with a null result.
          long age = now - loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service is notified before onHandleIntent stores the playlist in
          // loadedPlaylist and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException exception)
      {
        // A missing file gets its own NOT_FOUND status, separate from read errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist, a null or empty file name, and a failed write all end as ERROR_SAVING with an
   * error broadcast; only a completed write broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Receivers learn the reason from the status extra; the file name and playlist id are added only
   * when the caller knows them.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The returned text is the leading part shared by this service's action and broadcast names.
   */
  public static String getPrefix()
  {
    return "com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.";
  }

  /**
   * commit writes the value before returning, so a status read right after setStatus sees it.
   */
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Every status change goes through here so the field and the stored copy agree.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * True while a load or an expand is running, both of which replace loadedPlaylist when they
   * succeed.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * True while a save or an expand is running, both of which may write a playlist file.
   */
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * Needs only a context, so any component can call it; it gives UNKNOWN when no status has been
   * written yet.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return currentStatus;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any request is handled, since every broadcast goes through this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Stop unfinished work, but let a running save complete
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending())))
      loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCEL;
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time; it handles one action per call and returns at
   * the end of that branch.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.action.LOAD".equals(action))
    {
      // Set first so a status query made during the load sees LOADING; loadPlaylist then
      // overwrites it with the result.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILENAME");
      // The one-day default applies only to intents without the extra.
      long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Checked after loading because a cancel can arrive during the load; a cancelled expander
      // left from an earlier expand request also makes this load count as cancelled.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // The status sent here is the reason loadPlaylist recorded, such as NOT_FOUND or STALE.
      if (playlist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.STATUS", status.name());
        notLoadedIntent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      Intent loadedIntent = new Intent();
      loadedIntent.setAction("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.PLAYLIST_LOADED");
      loadedIntent.addCategory("android.intent.category.DEFAULT");
      // Stored before broadcasting so a receiver calling getLoadedPlaylist sees the new playlist.
      loadedPlaylist = playlist;
      loadedIntent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILENAME", fileName);
      loadedIntent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      broadcastManager.sendBroadcast(loadedIntent);
      return;
    }
    if ("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever loadedPlaylist holds now; savePlaylist reports an error if nothing has been
      // loaded.
      setStatus(PlaylistStatus.SAVING);
      String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILENAME");
      savePlaylist(loadedPlaylist, fileName);
      return;
    }
    if ("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The static field is read once, so the rest of this branch works on one playlist even if
      // setLoadedPlaylist is called meanwhile.
      Playlist playlist = loadedPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // A missing resource id extra defaults to 0.
      int filesResId = intent.getIntExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A null file name passes this test, so saving can be requested without a name; savePlaylist
      // then reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (expander != null)
          {
            // Resources.getStringArray throws Resources.NotFoundException for an id that does not
            // exist, such as the default 0.
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander currentExpander = expander;
            currentExpander.artist = playlist.artist;
            currentExpander.coverArt = playlist.coverArt;
            currentExpander.album = playlist.album;
            currentExpander.genre = playlist.genre;
            expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel that arrives during expansion is reported as cancelled even when a playlist was
      // built.
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // The audio service receives the playlist as it was before expanding, since loadedPlaylist
      // is replaced only afterwards.
      AudioService.onPlaylistExpanded(playlist);
      Intent expandedIntent = new Intent();
      expandedIntent.setAction("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      expandedIntent.addCategory("android.intent.category.DEFAULT");
      loadedPlaylist = expandedPlaylist;
      expandedIntent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
      broadcastManager.sendBroadcast(expandedIntent);
      // The save runs after the expanded broadcast, so receivers learn of the expansion before its
      // file is written.
      if (saveAfterExpanding)
        savePlaylist(expandedPlaylist, fileName);
      return;
    }
    "com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.action.CANCEL".equals(action);
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect at once instead
   * of waiting behind the request it stops.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null)
        loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCEL;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent takes no action for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
