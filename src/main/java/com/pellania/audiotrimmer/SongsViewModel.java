/*
 * Builds the song list for the UI from two sources: files in the app's audio directory, and
 * MediaStore rows from the internal and external volumes. The rows are filtered by search text, an
 * app-files-only flag and four type flags, sorted by title ignoring case, and posted to LiveData.
 * getSongs creates the LiveData lazily and starts the first load. Each reload registers a
 * MediaStore observer once and runs loadSongs on a new thread. Media changes and a changed search
 * text both trigger reload, and onCleared removes the observer.
 */
package com.pellania.audiotrimmer;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SongsViewModel extends AndroidViewModel {
	/**
	 * Used twice: as a LIKE pattern in the MediaStore query, and as a case-insensitive substring
	 * test on app directory files. An empty value applies no text filter.
	 */
	public String searchText = "";
	boolean showOnlyAppFiles = false;
	/**
	 * readSong looks up every column by name with getColumnIndexOrThrow, so each column it reads
	 * must appear here.
	 */
	static final String[] PROJECTION = new String[] {
			MediaStore.MediaColumns._ID, MediaStore.Audio.Media.DATA, MyBaseActivity.TITLE_COLUMN, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TRACK,
			MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED};

	private static class SongTitleComparator implements Comparator<AudioFileInfo> {
		@Override
		public int compare(AudioFileInfo o1, AudioFileInfo o2) {
			return o1.title.compareToIgnoreCase(o2.title);
		}
	}
	private final Application application;
	private ContentObserver observer = null;
	private MutableLiveData<ArrayList<AudioFileInfo>> liveSongs;
	/**
	 * Index order is music, ringtone, alarm, notification, as buildTypeSelection reads them. Index
	 * 0 also decides whether app directory files are included at all.
	 */
	private boolean[] typeFilters = new boolean[] {true, true, true, true};
	/**
	 * Any source other than sourceInternal queries the external volume.
	 */
	private final int sourceExternal = 1;
	private final int sourceInternal = 2;


	public SongsViewModel(Application app) {
		super(app);
		application = app;
	}

	/**
	 * Starts the selection from a "1" placeholder so every filter can be appended with " AND ",
	 * then removes the first "1 AND " at the end. Example with search "rock" on scoped storage:
	 * "(((DISPLAY_NAME LIKE ?) OR (TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))" with four
	 * "%rock%" args. With no filter active, the selection is still just "1" and becomes null,
	 * which returns every row.
	 */
	private Cursor queryMediaStore(int source) {
		ArrayList<String> selectionArgs = new ArrayList<>();

		Uri queryUri = source == sourceInternal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String baseSelection = "1";

		if (searchText != null && searchText.length() > 0) {
			String likeParameter = "%" + searchText + "%";
			String matchSelection = baseSelection + " AND (";
			String matchFragment = "";
			// An argument is added only when the display-name fragment is added, so the ? marks
			// and the arguments stay aligned.
			if(AudioFileUtils.isScopedStorageAvailable()) {
				matchFragment = "(" + MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?) OR ";
			}
			matchSelection += matchFragment + " (TITLE"
			+ " LIKE ?) OR (ARTIST LIKE ?) OR ("
			+ "ALBUM LIKE ?)";
			matchSelection = "(" + matchSelection + "))";
			baseSelection = matchSelection;
			if(!matchFragment.isEmpty())
			{
				selectionArgs.add(likeParameter);
			}
			selectionArgs.add(likeParameter);
			selectionArgs.add(likeParameter);
			selectionArgs.add(likeParameter);
		}
		if(showOnlyAppFiles)
		{
			String appFilesSelection = baseSelection + " AND (";
			String appName = application.getResources().getString(R.string.app_name);
			String pathFragment = "";
			String likeParameter = null;
			// On scoped storage a RELATIVE_PATH ending in the app name plus "/" also matches. The
			// arguments are added in the same order as the ? marks: path, then track, then album.
			// The track and album patterns carry no wildcards.
			if(AudioFileUtils.isScopedStorageAvailable()) {
				pathFragment = "(" + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?) OR ";
				likeParameter = "%" + appName + "/";
			}
			appFilesSelection += pathFragment + " (";
			appFilesSelection += MediaStore.Audio.Media.TRACK + " LIKE ?) OR (" + MediaStore.Audio.AlbumColumns.ALBUM + " LIKE ?)";
			appFilesSelection = "(" + appFilesSelection + "))";
			baseSelection = appFilesSelection;
			if(likeParameter!=null)
				selectionArgs.add(likeParameter);
			selectionArgs.add("AudioTrimmer");
			selectionArgs.add(appName);
		}

		// With every flag off, buildTypeSelection returns "" and a fixed IS_RINGTONE comparison is
		// used in its place.
		if(!allTypesEnabled())
		{
			String selection = buildTypeSelection();
			if(selection.length()>0)
			{
				baseSelection = "(" + baseSelection + " AND (" + selection + "))";
			}
			else
			{
				baseSelection = "(" + baseSelection + " AND " + "(" + MediaStore.Audio.Media.IS_RINGTONE + "=1000" + "))";
			}
		}

		// The arguments are taken before the placeholder is removed, which changes only the
		// selection text.
		String[] selArgs = selectionArgs.toArray(new String[0]);
		String deleteThis = "1 AND ";
		int index = baseSelection.indexOf(deleteThis);
		if(baseSelection.length()==1) {
			baseSelection = null;
		} else {
			baseSelection = baseSelection.substring(0, index) + baseSelection.substring(index + deleteThis.length());
		}
		return application.getContentResolver().query(queryUri, PROJECTION, baseSelection, selArgs, MediaStore.Audio.Media.TITLE_KEY);
	}

	/**
	 * True only when all four flags are set; in that case no type clause is added.
	 */
	private boolean allTypesEnabled() {
		for(boolean b : typeFilters) {
			if(!b) return false;
		}
		return true;
	}

	/**
	 * Reads from the cursor's current position to its end; the caller closes the cursor.
	 */
	private void addSongs(Cursor songCursor, ArrayList<AudioFileInfo> items, boolean external) {
		while(songCursor.moveToNext()) {
			items.add(readSong(songCursor, external));
		}
	}

	/**
	 * ORs one "=1" test for each enabled flag. For example, {true, false, false, true} gives
	 * "IS_MUSIC=1 OR IS_NOTIFICATION=1".
	 */
	private String buildTypeSelection() {
		String selectionTypes = "";
		if(typeFilters[0])
		{
			selectionTypes += MediaStore.Audio.Media.IS_MUSIC+"=1";
		}
		if(typeFilters[1])
		{
			if(selectionTypes.length()>0)
				selectionTypes += " OR " + MediaStore.Audio.Media.IS_RINGTONE+"=1";
			else
				selectionTypes += MediaStore.Audio.Media.IS_RINGTONE+"=1";
		}
		if(typeFilters[2])
		{
			if(selectionTypes.length()>0)
				selectionTypes += " OR " + MediaStore.Audio.Media.IS_ALARM+"=1";
			else
				selectionTypes += MediaStore.Audio.Media.IS_ALARM+"=1";
		}
		if(typeFilters[3])
		{
			if(selectionTypes.length()>0)
				selectionTypes += " OR " + MediaStore.Audio.Media.IS_NOTIFICATION+"=1";
			else
				selectionTypes += MediaStore.Audio.Media.IS_NOTIFICATION+"=1";
		}
		return selectionTypes;
	}

	/**
	 * Reads the cursor's current row. A null title becomes "" and any other title loses its
	 * extension. An artist equal to "unknown" in any case becomes null, a null path becomes "",
	 * and each flag is true when its column is above 0.
	 */
	static AudioFileInfo readSong(Cursor songCursor, boolean external) {
		String title;
		String artist;
		String album;
		boolean isRingtone;
		boolean isMusic;
		boolean isAlarm;
		boolean isNotification;
		long mediaId;
		String data;
		long size;
		long dateModified;
		int titleIndex = songCursor.getColumnIndexOrThrow(MyBaseActivity.TITLE_COLUMN);
		if(songCursor.getString(titleIndex) != null)
		{
			title = AudioFileUtils.stripExtension(songCursor.getString(titleIndex));
		}
		else
		{
			title = "";
		}
		int artistIndex = songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
		artist = songCursor.getString(artistIndex);
		if(artist!=null && artist.equalsIgnoreCase("unknown")) {
			artist = null;
		}
		int albumIndex = songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
		album = songCursor.getString(albumIndex);
		int isRingIndex = songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE);
		isRingtone = songCursor.getInt(isRingIndex) > 0;
		int isMusicIndex = songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC);
		isMusic = songCursor.getInt(isMusicIndex) > 0;
		int isAlarmIndex = songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM);
		isAlarm = songCursor.getInt(isAlarmIndex) > 0;
		int isNotiIndex = songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION);
		isNotification = songCursor.getInt(isNotiIndex) > 0;
		int idIndex = songCursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
		mediaId = songCursor.getLong(idIndex);
		int dataIndex = songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		data = songCursor.getString(dataIndex);
		if(data == null)
			data = "";
		int sizeIndex = songCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
		size = songCursor.getLong(sizeIndex);
		int dateModifiedIndex = songCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
		dateModified = songCursor.getLong(dateModifiedIndex);
		return new AudioFileInfo(title, artist, album, isRingtone, isMusic, isAlarm, isNotification, mediaId, external, data, size, dateModified);
	}

	/**
	 * selfChange is ignored, so every change notification reloads the list.
	 */
	private void onMediaChanged(boolean selfChange) {
		reload();
	}

	/**
	 * Runs on a worker thread. App directory files come first and bypass showOnlyAppFiles and the
	 * other type flags. External rows follow, then internal rows. Both cursors are opened before
	 * either is read.
	 */
	private void loadSongs() {
		ArrayList<AudioFileInfo> songList = new ArrayList<>();
		Cursor internalCursor;
		Cursor externalCursor;
		File audioDir = AudioFileUtils.getAudiosDir(application);
		File[] editedFiles = audioDir.listFiles();
		if(editedFiles != null)
		{
			for(File file : editedFiles)
			{
				AudioFileInfo addMe = MyBaseActivity.createTrackFromPath(file.getAbsolutePath());
				if(addMe != null && typeFilters[0] && addMe.title.toLowerCase().contains(searchText.toLowerCase()))
				{
					songList.add(addMe);
				}
			}
		}
		internalCursor = queryMediaStore(sourceInternal);
		externalCursor = queryMediaStore(sourceExternal);
		if(externalCursor != null) {
			addSongs(externalCursor, songList, true);
			externalCursor.close();
		}
		if(internalCursor != null) {
			addSongs(internalCursor, songList, false);
			internalCursor.close();
		}

		// Collections.sort is stable, so songs with equal titles keep the order app directory,
		// external, internal.
		Collections.sort(songList, new SongTitleComparator());
		// postValue is used because this runs off the main thread; if several values are posted
		// before the main thread runs, only the latest is delivered.
		liveSongs.postValue(songList);
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so the first reload must run on a thread
	 * that has one. Only the external audio URI and its descendants are watched, so internal
	 * changes do not trigger a reload.
	 */
	private ContentObserver registerObserver(ContentResolver cr, BooleanCallback callback)
	{
		ContentObserver observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange)
			{
				callback.onResult(selfChange);
			}
		};
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		cr.registerContentObserver(uri, true, observer);
		return observer;
	}

	@Override
	protected void onCleared()
	{
		// Loads already running keep going and can still post to liveSongs after this.
		if(observer != null)
		{
			getApplication().getContentResolver().unregisterContentObserver(observer);
		}
	}

	/**
	 * Returns the live array rather than a copy, so edits by the caller affect the next load
	 * without calling reload.
	 */
	boolean[] getTypeFilters()
	{
		return typeFilters;
	}

	/**
	 * The first call creates the LiveData and starts a load; later calls return the same instance.
	 */
	public LiveData<ArrayList<AudioFileInfo>> getSongs()
	{
		if (liveSongs == null)
		{
			liveSongs = new MutableLiveData<>();
			reload();
		}
		return liveSongs;
	}

	/**
	 * Each call starts its own thread; when several are running, the list delivered is whichever
	 * posts last.
	 */
	void reload() {
		if(observer == null)
			observer = registerObserver(getApplication().getContentResolver(), this::onMediaChanged);
		new Thread(this::loadSongs).start();
	}

	/**
	 * Stores the array as given and does not reload; the caller triggers reload.
	 */
	void setTypeFilters(boolean[] typeFilters)
	{
		this.typeFilters = typeFilters;
	}

	/**
	 * text must be non-null, since equals is called on it. Setting the same text again does
	 * nothing.
	 */
	void setSearchText(String text)
	{
		if(!text.equals(searchText))
		{
			searchText = text;
			reload();
		}
	}
}
