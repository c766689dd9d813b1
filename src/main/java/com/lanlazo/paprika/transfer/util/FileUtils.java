/*
 * Works on files named either by file URIs or by storage-access content URIs, using java.io.File
 * for the first kind and DocumentsContract or DocumentFile for the second. Document ids are
 * treated as path strings, so names, parents and children come from File's string handling of the
 * id. Where it can, getLocalFile maps a document URI to a real path under /storage so that sizes,
 * dates and free space can be read directly; the /storage listing it relies on is cached in
 * storageVolumes. Unhandled URI kinds give false, null, 0 or -1 rather than an exception.
 */
package com.lanlazo.paprika.transfer.util;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("NewApi")
public class FileUtils {
	/**
	 * Null until first needed; an empty map means an earlier lookup missed, and after that
	 * getLocalFile returns null for every content URI.
	 */
	public static Map<String, File> storageVolumes;

	public static boolean createFile(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			try {
				return toFile(uri).createNewFile();
			} catch (IOException e) {
				return false;
			}
		}
		Uri parentUri = getParentUri(context, uri);
		String name = getFileName(context, uri);
		if (parentUri == null) {
			return false;
		}
		if ("file".equals(parentUri.getScheme())) {
			try {
				return new File(toFile(parentUri), name).createNewFile();
			} catch (IOException e) {
				return false;
			}
		} else if (isDocumentProviderUri(context, parentUri)) {
			try {
				// A bare tree URI is first turned into its root document, since createDocument
				// needs a document URI as the parent.
				return DocumentsContract.createDocument(context.getContentResolver(),
						getTreeRootDocumentUri(context, parentUri), "", name) != null;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	public static boolean createDirectory(Context context, Uri directory, String name) {
		if ("file".equals(directory.getScheme())) {
			return new File(toFile(directory), name).mkdir();
		}
		if (isDocumentProviderUri(context, directory)) {
			try {
				return DocumentsContract.createDocument(context.getContentResolver(),
						getTreeRootDocumentUri(context, directory),
						DocumentsContract.Document.MIME_TYPE_DIR,
						name) != null;
			} catch (FileNotFoundException e) {
				return false;
			} catch (SecurityException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	public static boolean deleteFile(Context context, Uri file) {
		DocumentFile documentFile = getDocumentFile(context, file);
		return documentFile != null && documentFile.delete();
	}

	// Returns resultIfExists when the directory already exists, otherwise creates it along with its parents
	public static boolean ensureExists(Context context, Uri directory, boolean resultIfExists) {
		DocumentFile documentFile = getDocumentFile(context, directory);
		if (documentFile != null && documentFile.exists()) {
			return resultIfExists;
		}

		// Walks up through getParentUri until some ancestor exists, then creates each missing
		// level on the way back. Ancestors pass true, so an existing one counts as success.
		Uri parentUri = getParentUri(context, directory);
		return parentUri != null && ensureExists(context, parentUri, true) && createDirectory(context, parentUri,
				getFileName(context, directory));
	}

	public static boolean exists(Context context, Uri uri) {
		File f = getLocalFile(context, uri);
		if (f != null) {
			return f.exists();
		} else {
			DocumentFile documentFile = getDocumentFile(context, uri);
			return documentFile != null && documentFile.exists();
		}
	}

	public static long getAvailableSpace(Context context, Uri uri) {
		File f = getLocalFile(context, uri);
		if (f != null) {
			StatFs statFs = new StatFs(f.getPath());
			// Gives the bytes free on the volume holding the local file; with no local path the
			// result is -1.
			return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
		} else {
			return -1;
		}
	}

	public static String getDocumentId(Context context, Uri uri) {
		if (!"content".equals(uri.getScheme())) {
			return null;
		}
		// A tree-document URI also matches isTreeUri, so the document check comes first and
		// returns the inner document id rather than the tree's.
		if (isDocumentUri(uri)) {
			return DocumentsContract.getDocumentId(uri);
		}
		if (isTreeUri(uri)) {
			return DocumentsContract.getTreeDocumentId(uri);
		}
		return null;
	}

	public static DocumentFile getDocumentFile(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return DocumentFile.fromFile(toFile(uri));
		}
		if ("content".equals(uri.getScheme())) {
			if (isDocumentUri(uri)) {
				return DocumentFile.fromSingleUri(context, uri);
			}
			if (isTreeUri(uri)) {
				return DocumentFile.fromTreeUri(context, uri);
			}
		}
		return null;
	}

	public static String getFileName(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return toFile(uri).getName();
		}
		if (isDocumentProviderUri(context, uri)) {
			// The name is the text after the last separator of the id; for example,
			// vol:Download/a.txt gives a.txt.
			return new File(getDocumentId(context, uri)).getName();
		}
		return null;
	}

	public static Uri getParentUri(Context context, Uri targetUri) {
		if ("file".equals(targetUri.getScheme())) {
			return Uri.fromFile(toFile(targetUri).getParentFile());
		}
		if (isDocumentProviderUri(context, targetUri)) {
			String docId = getDocumentId(context, targetUri);
			String parentId = new File(docId).getParent();
			if (parentId == null) {
				// An item directly under the volume root has the root id (volume and colon) as parent.
				int colon = docId.indexOf(':');
				if (colon < 0 || colon == docId.length() - 1) {
					return null;
				}
				parentId = docId.substring(0, colon + 1);
			}
			if (isTreeUri(targetUri)) {
				return DocumentsContract.buildDocumentUriUsingTree(targetUri, parentId);
			}
			return DocumentsContract.buildDocumentUri(targetUri.getAuthority(), parentId);
		}
		return null;
	}

	public static boolean isDocumentProviderUri(Context context, Uri uri) {
		return "content".equals(uri.getScheme()) && (isDocumentUri(uri) || isTreeUri(uri));
	}

	/**
	 * Matches document/ID and tree/ID/document/ID paths; a bare tree/ID path counts only as a tree
	 * URI.
	 */
	public static boolean isDocumentUri(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() == 2) {
			return "document".equals(segments.get(0));
		}
		return segments.size() == 4 && "tree".equals(segments.get(0)) && "document".equals(segments.get(2));
	}

	public static boolean isTreeUri(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.size() >= 2 && "tree".equals(segments.get(0));
	}

	public static Uri buildChildUri(Context context, Uri uri, String name) {
		if ("file".equals(uri.getScheme())) {
			return Uri.fromFile(new File(toFile(uri), name));
		}
		if (isDocumentProviderUri(context, uri)) {
			// The child id is the parent's id joined to the name with a separator, inside the same
			// tree.
			File doc = new File(getDocumentId(context, uri), name);
			if (!isTreeUri(uri)) {
				return DocumentsContract.buildDocumentUri(uri.getAuthority(), doc.getPath());
			}
			return DocumentsContract.buildDocumentUriUsingTree(uri, doc.getPath());
		}
		return null;
	}

	public static long getLastModified(Context context, Uri uri) {
		File file = getLocalFile(context, uri);
		if (file != null) {
			return file.lastModified();
		} else {
			DocumentFile documentFile = getDocumentFile(context, uri);
			return documentFile != null ? documentFile.lastModified() : 0;
		}
	}

	public static boolean setLastModified(Context context, Uri uri, long lastModified) {
		File file = getLocalFile(context, uri);
		// Only local files can have their time changed; content URIs with no /storage path return
		// false.
		return file != null && file.exists() && file.setLastModified(lastModified);
	}

	public static long getFileSize(Context context, Uri uri) {
		File file = getLocalFile(context, uri);
		if (file != null) {
			return file.length();
		} else {
			DocumentFile documentFile = getDocumentFile(context, uri);
			return documentFile != null ? documentFile.length() : 0;
		}
	}

	public static boolean renameFile(Context context, Uri uri, String string) {
		if ("file".equals(uri.getScheme())) {
			File file = toFile(uri);
			return file.renameTo(new File(file.getParentFile(), string));
		}
		if (isDocumentProviderUri(context, uri)) {
			try {
				return DocumentsContract.renameDocument(context.getContentResolver(), getTreeRootDocumentUri(context, uri), string) != null;
			} catch (FileNotFoundException e) {
				return false;
			}
		}
		return false;
	}

	public static File toFile(Uri uri) {
		try {
			// Going through java.net.URI decodes percent-escapes; if the string does not parse,
			// the raw path is used instead.
			return new File(new URI(uri.toString()));
		} catch (URISyntaxException e) {
			return new File(uri.getPath());
		}
	}

	public static Uri getTreeRootDocumentUri(Context context, Uri uri) {
		if ("content".equals(uri.getScheme())) {
			List<String> segments = uri.getPathSegments();
			// Only a two-segment tree/ID URI becomes the document URI of the tree's root; any
			// other URI is returned as is.
			if (segments.size() == 2 && "tree".equals(segments.get(0))) {
				//noinspection ConstantConditions
				return DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
			}
		}
		return uri;
	}

	public static File getLocalFile(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return toFile(uri);
		}
		// An empty map is the state left by an earlier miss, so no lookup is tried.
		if (storageVolumes != null && storageVolumes.isEmpty())
			return null;
		if (FileUtils.isDocumentProviderUri(context, uri)) {
			String docId = FileUtils.getDocumentId(context, uri);
			if (docId == null)
				return null;
			String volumeName = null, relativePath = null;
			String[] split;

			// For example, ABCD:Music/x.mp3 gives volume ABCD and path Music/x.mp3. An id with no
			// colon maps to the volume root, and text after a second colon is dropped.
			split = docId.split(":");
			if (split.length >= 2) {
				volumeName = split[0];
				relativePath = split[1];
			} else if (split.length == 1) {
				volumeName = split[0];
				relativePath = File.separator;
			}

			// Filled once, from the names of the directories under /storage.
			if (storageVolumes == null) {
				storageVolumes = new HashMap<String, File>();
				synchronized (storageVolumes) {
					File[] files = new File("/storage").listFiles();
					if (files != null) {
						for (File file : files) {
							storageVolumes.put(file.getName(), file);
						}
					}
				}
			}

			File file = storageVolumes.get(volumeName);
			if (file != null) {
				return new File(file, relativePath);
			} else {
				// A volume that is not found clears the map, which turns off this lookup for all
				// later calls.
				storageVolumes.clear();
			}
		}
		return null;
	}
}
