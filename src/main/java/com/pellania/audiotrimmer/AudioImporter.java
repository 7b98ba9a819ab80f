/*
 * Turns an audio Uri into a filesystem path on a background AsyncTask. startImport stores the
 * output directory and listener, then runs ImportTask. The task first tries to resolve a real
 * path, URL-decoding it when the raw path does not exist. If that file cannot be accessed, it
 * copies the content through the ContentResolver into the output directory, naming the copy from
 * the display name and the MIME type. Copy progress and the final result reach the listener
 * through the AsyncTask callbacks, and the static cancelled flag is shared by every task.
 */
package com.pellania.audiotrimmer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

/** Audio file importer.
 * Copies the audio referenced by a Uri into a local file when it cannot be accessed directly. */
class AudioImporter {
	/** Callbacks for AudioImporter.startImport. */
	public interface ImportListener {
		void onProgress(int percent);
		void onImported(String path, boolean success);
		void onCancelled();
	}

	private final MyBaseActivity activity;
	private ImportListener listener = null;
	private File outputDir = null;
	/**
	 * Cleared in onPreExecute and polled before each read in copyStream; when true, deliverResult
	 * reports onCancelled instead of onImported.
	 */
	static boolean cancelled = false;


	private static class ImportTask extends AsyncTask<Uri, Integer, String> {
		private final AudioImporter importer;
		/**
		 * Set true only when the content-resolver branch copies the file or reuses an existing
		 * copy, so a directly accessible path is still delivered with success false.
		 */
		boolean success = false;

		ImportTask(AudioImporter importer) {
			this.importer = importer;
		}

		protected void onPreExecute() {
			cancelled = false;
		}

		protected String importAudio(Uri... uris) {
			Uri uri = uris[0];
			String path = importer.resolvePath(uri);
			File src = path != null ? new File(path) : null;
			// A path that does not exist as given may be URL-encoded (for example %20 for spaces),
			// so it is decoded before the access check.
			if (src != null && !src.exists())
				path = importer.decodePath(path);
			// path contains the real path on the filesystem, if found.
			boolean fileExists = path != null && AudioFileUtils.canAccessFile(importer.activity, new File(path));
			if (!fileExists) {
				// Not directly accessible, copy it through the content resolver
				try {
					ContentResolver resolver = importer.activity.getContentResolver();
					MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
					// Unknown MIME types give a null extension here; the fallbacks at the ext ==
					// null check handle that case.
					String ext = mimeTypeMap.getExtensionFromMimeType(resolver.getType(uri));
					long size = -1;
					String name = null, displayName = null;
					Cursor cursor = resolver.query(uri, null, null, null, null);
					if (cursor != null) {
						try {
							int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
							int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							// An empty cursor or a missing column (index -1) makes the getters
							// throw, and the catch falls back to the name "audio" with an unknown
							// size of -1.
							cursor.moveToFirst();
							size = cursor.getLong(sizeIdx);
							displayName = cursor.getString(nameIdx);
							name = AudioFileUtils.getFileNameWithoutExtension("/" + displayName);
							cursor.close();
						} catch (Exception e) {
							e.printStackTrace();
							cursor.close();
							size = -1;
							name = "audio";
						}
					} else {
						name = "audio";
					}
					// Extension sources in order: MimeTypeMap, the local table, then the text
					// after the last dot of the display name ("song.opus" gives "opus"). With none
					// of these, null is returned and onImported gets a null path.
					if (ext == null) {
						String type = resolver.getType(uri);
						ext = importer.extensionForMimeType(type);
						if (ext == null) {
							if (displayName != null && displayName.length() > 0) {
								int pos = displayName.lastIndexOf(".");
								if (pos == -1)
									return null;
								else
									ext = displayName.substring(pos + 1);
							} else {
								return null;
							}
						}
					}
					File dst = new File(importer.outputDir, name + "." + ext);
					// A display name with ".." segments could resolve outside outputDir; such a
					// destination returns null instead of writing there.
					if (!isInsideDir(importer.outputDir, dst))
						return null;
					// An earlier copy with a real name is reused without copying. The fallback
					// name "audio" is always copied again, since unrelated sources would share it.
					if (dst.exists() && !name.equals("audio")) {
						path = dst.getAbsolutePath();
					} else {
						InputStream is = resolver.openInputStream(uri);
						boolean copied = importer.copyStream(this, is, dst, size);
						if (is != null)
							is.close();
						// Returning null here makes deliverResult report onCancelled rather than
						// onImported, and a failed copy gives no file.
						if (cancelled || !copied)
							return null;
						path = dst.getPath();
					}
					success = true;
				} catch (Exception e) {
					e.printStackTrace();
					// The path was not accessible and nothing was copied, so there is no file.
					path = null;
				}
			}
			// Decodes again in case the path came from the direct resolution branch and still does
			// not exist as written.
			if (path != null && !new File(path).exists()) {
				path = importer.decodePath(path);
			}
			return path;
		}

		protected void deliverResult(String path) {
			if (importer.listener != null) {
				if (cancelled) {
					importer.listener.onCancelled();
				} else {
					importer.listener.onImported(path, success);
				}
			}
		}

		protected void deliverProgress(Integer... progresses) {
			if (importer.listener != null)
				importer.listener.onProgress(progresses[0]);
		}

		void reportProgress(int progress) {
			publishProgress(progress);
		}

		@Override
		protected String doInBackground(Uri... uris) {
			return importAudio(uris);
		}

		protected void onPostExecute(String path) {
			deliverResult(path);
		}

		protected void onProgressUpdate(Integer... progresses) {
			deliverProgress(progresses);
		}
	}

	public AudioImporter(MyBaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Canonical paths resolve ".." segments. The trailing separator stops "/data/out2/x" from
	 * matching the base "/data/out", and a null dir falls back to the current directory.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = (dir != null ? dir : new File("")).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	private String decodePath(String path) {
		try {
			if (!path.startsWith("content://com.")) {
				path = URLDecoder.decode(path, "UTF-8");
			}
		} catch (Exception ex) {
			// If not a valid formatted UTF-8 string, use a simplistic decoding
			path = path.replaceAll("%20", " ");
			path = path.replaceAll("%2B", "+");
			path = path.replaceAll("%3D", "=");
			path = path.replaceAll("%3F", "?");
		}
		return path;
	}

	private String extensionForMimeType(String mimeType) {
		// A flat array of pairs: even indexes hold MIME types and odd indexes hold extensions,
		// kept in the case shown ("AAC"). The loop steps by two, and the first match wins, so
		// "audio/x-wav" gives "wav".
		String[] listaMime = new String[]{
				"audio/audible",	"aa",
				"audio/aac",		"AAC",
				"audio/vnd.audible.aax",	"aax",
				"audio/ac3",		"ac3",
				"audio/vnd.dlna.adts",	"ADT",
				"audio/aiff",		"aif",
				"audio/basic",		"au",
				"audio/annodex",	"axa",
				"audio/x-caf",		"caf",
				"audio/flac",		"flac",
				"audio/x-gsm",		"gsm",
				"audio/x-mpegurl",	"m3u",
				"audio/m4a",	"m4a",
				"audio/m4b",	"m4b",
				"audio/m4p",	"m4p",
				"audio/x-m4r",	"m4r",
				"audio/mid",	"mid",
				"audio/mpeg",	"mp3",
				"audio/ogg",	"ogg",
				"audio/scpls",	"pls",
				"audio/x-pn-realaudio",	"ra",
				"audio/x-pn-realaudio-plugin",	"rpm",
				"audio/x-sd2",	"sd2",
				"audio/x-smd",	"smd",
				"audio/wav",	"wav",
				"audio/x-wav",	"wav",
				"audio/vnd.wave", "wav",
				"audio/wave",	"wav",
				"audio/x-ms-wax",	"wax",
				"audio/x-ms-wma",	"wma",
				"audio/x-m4a", "m4a"
		};
		for (int i = 0; i < listaMime.length; i+=2) {
			if (listaMime[i].equals(mimeType))
				return listaMime[i+1];
		}
		return null;
	}

	/** Reads the contents of the stream and saves it to a file. Returns false when that fails. */
	private boolean copyStream(ImportTask asyncTask, InputStream is, File dst, long size) {
		boolean copied = false;
		try (OutputStream os = new FileOutputStream(dst)) {
			byte[] buffer = new byte[4096];
			int read;
			int progress = -1;
			int written = 0;
			// Checking cancelled before each read ends the copy within one buffer of a cancel.
			while (!cancelled && (read = is.read(buffer, 0, buffer.length)) >= 0) {
				os.write(buffer, 0, read);
				written += read;
				if (listener != null && size != -1) {
					// For size 10000 and 4096 bytes written, the result is 40.96, truncated to 40.
					// A value is published only when the whole percent changes, and an unknown
					// size (-1) skips progress.
					int newProgress = (int)((written / (size * 1.0f)) * 100.0f);
					if (newProgress != progress) {
						asyncTask.reportProgress(newProgress);
						progress = newProgress;
					}
				}
			}
			// Also reached when the loop ends on cancel, which is why the delete below checks
			// cancelled as well as copied.
			copied = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The loop stops early on cancel, and a failed copy stops partway, so the partial file is
		// removed.
		if (cancelled || !copied) {
			if (dst.exists())
				dst.delete();
		}
		return copied;
	}

	private String resolvePath(Uri uri) {
		String path = uri.toString();
		if (path.startsWith("/")) {
			// Already a filesystem path, return it as is
		} else if (path.startsWith("file://")) {
			path = path.substring(7);
		} else {
			try {
				path = FilePathUtils.getPathFromUri(activity, uri);
				if (path == null) {
					// Fallback when the helper finds nothing: the MediaStore DATA column. If this
					// also fails, the path is null and the importer copies the content instead.
					String[] pathProj = {MediaStore.Audio.Media.DATA};
					Cursor cursor = activity.getContentResolver().query(uri, pathProj, null, null, null);
					if (cursor != null) {
						cursor.moveToFirst();
						int idx = cursor.getColumnIndex(pathProj[0]);
						if (idx >= 0)
							try {
								path = cursor.getString(idx);
							} catch (Exception e) {
								// path not found, will attempt copying through file descriptor.
								path = null;
							}
						cursor.close();
					}
				}
			} catch (Exception e) {
				// path not found, will attempt copying through file descriptor.
				path = null;
			}
		}
		return path;
	}

	void startImport(Uri uri, File outputDir, ImportListener listener) {
		this.outputDir = outputDir;
		this.listener = listener;
		// The listener is read from the importer at delivery time, so a later startImport call
		// redirects any callbacks from a task that is still running.
		new ImportTask(this).execute(uri);
	}
}
