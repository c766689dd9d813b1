/*
 * Fetches a directory listing from a peer device and keeps it as a JSON cache file in the app
 * cache directory. run first derives two cache file names from the peer id and the path. With
 * forceRefresh it deletes both files; otherwise an existing cache file is parsed directly. When no
 * cache file exists, the superclass download runs, and requestDownloadKey obtains its key from
 * mydevice/download. When that download reports "complete", finishWithResult parses the cache file
 * into fileList and pathType, which getValue returns as FILE_INFO and PATH_TYPE.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.device.HashUtils;
import com.lanlazo.paprika.transfer.device.RequestParam;
import com.lanlazo.paprika.transfer.util.FileUtils;

/**
 * A task class to get list of files.
 */
public class GetFileListTask extends DownloadReqTask {
	public static class Option extends DownloadTask.Option {
		public final static int THUMBNAIL_SIZE_X        = 0x100001;
		public final static int THUMBNAIL_SIZE_Y        = 0x100002;
		public final static int THUMBNAIL_TYPE          = 0x100003;
	}

	public static interface IOption extends DownloadTask.IOption {
		public int getThumbnailSizeX();
		public int getThumbnailSizeY();
		public String getThumbnailType();
	}

	public static class DetailedState extends TransferTask.DetailedState {
		public final static int ERROR_WRONG_FILE_LIST   = 552;
	}

    public static class Value extends DownloadTask.Value {
        public final static int FILE_INFO               = 0x100000;
        public final static int PATH_TYPE               = 0x100001;
    }
	
	public enum FileType {
		ROOT,
		DIR,
		FILE
	};
	
	public class FileListEntry {
		public String path;
		public long size;
		public int time;
		public FileType type;
		public byte[] thumbnail;
	}

    public String peerDeviceId;
	public String path;
	public boolean forceRefresh;
	public FileType pathType;
	public FileListEntry fileList[];
	public int thumbnailSizeX;
	public int thumbnailSizeY;
	public String thumbnailType;
	public File cacheFile;
	public File cacheFileHashed;

	/**
	 * This set is static and shared by all instances; run adds the absolute path of each received
	 * file to it.
	 */
	public static Set<String> pendingFilePaths = new HashSet<String>();
	
	/**
	 * Instantiates a new get file list task.
	 * 
	 * @param context
	 *            The {@link Context} to use
	 * @param deviceId
	 *            device id
	 * @param filePath
	 *            Target path to sharing.
	 */
	public GetFileListTask(Context context, String deviceId, String filePath) {
		this(context, deviceId, filePath, false);
	}

	public GetFileListTask(Context context, String deviceId, String filePath, boolean forceRefresh) {
		super(context, deviceId, new String[]{"list://"+filePath}, Uri.fromFile(new File(context.getCacheDir(), ".mydevice")));

		this.peerDeviceId = deviceId;
		this.path = filePath;
		this.forceRefresh = forceRefresh;
	}
	
	/**
	 * Maps "root" to ROOT and "dir" or "d" to DIR; any other string maps to FILE. A null string
	 * throws NullPointerException.
	 */
	public final FileType parseFileType(String str) {
		if (str.equals("root"))
			return FileType.ROOT;
		else if (str.equals("dir") || str.equals("d"))
			return FileType.DIR;
		else
			return FileType.FILE;
	}
	
	/**
	 * Parses a cached listing into fileList. It also overwrites pathType and the three thumbnail
	 * fields from the file's top-level keys, and skips unknown keys at both levels.
	 */
	public final void parseFileList(File cache) throws TaskException {
		List<FileListEntry> entries = new ArrayList<FileListEntry>();
		FileInputStream fis = null;
		
		try {
		byte[] bytes = new byte[(int)cache.length()];
		fis = new FileInputStream(cache);
		fis.read(bytes);
		fis.close();

        JSONObject holder = new JSONObject(new String(bytes));

        // The file is opened a second time so that JsonReader can stream it from the start.
        fis = new FileInputStream(cache);
		android.util.JsonReader reader = new android.util.JsonReader( new InputStreamReader(fis, "UTF-8") );
		

		reader.beginObject();
		while (reader.hasNext()) {
		    String name = reader.nextName();
			if (name.equals("type")) {
				pathType = parseFileType(reader.nextString());
			} else if (name.equals("thumbnail_size_x")) {
				thumbnailSizeX = reader.nextInt();
			} else if (name.equals("thumbnail_size_y")) {
				thumbnailSizeY = reader.nextInt();
			} else if (name.equals("thumbnail_type")) {
				thumbnailType = reader.nextString();
			} else if (name.equals("file")) {
				reader.beginArray();
				while (reader.hasNext()) {
					// Each array element becomes one entry. Keys the element lacks keep Java
					// defaults; for example, a missing "type" leaves type null.
					entries.add(new FileListEntry());
					FileListEntry e = entries.get(entries.size()-1);
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						if (name.equals("path")) {
							e.path = reader.nextString();
						} else if (name.equals("size")) {
							e.size = reader.nextLong();
						} else if (name.equals("time")) {
							e.time = reader.nextInt();
						} else if (name.equals("type")) {
							e.type = parseFileType(reader.nextString());
						} else if (name.equals("thumbnail")) {
							String base64 = reader.nextString();
							if (base64 != null) {
								e.thumbnail = Base64.decode(base64, Base64.NO_WRAP);
							}
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		reader.close();
		fis.close();

        } catch (Exception e) {
		    // Any failure, including a malformed file or bad Base64, is reported as
		    // ERROR_WRONG_FILE_LIST. fileList is assigned only after a full parse, so it keeps its
		    // previous value, while fields set before the failure stay changed.
		    e.printStackTrace();
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
            throw new TaskException(DetailedState.ERROR_WRONG_FILE_LIST);
        }
		fileList = entries.toArray(new FileListEntry[entries.size()]);
	}

    @Override
    public void finishWithResult(String statusStr) {
        // Only a "complete" status parses the listing, and the MD5-named cache file is preferred
        // when it exists.
        if (statusStr.equals("complete")) {
            try {
                parseFileList(cacheFileHashed.exists() ? cacheFileHashed : cacheFile);
            } catch (TaskException e) {
                // On a parse failure the error code is reported first, then state 259, and
                // super.finishWithResult is skipped.
                progress(State.ERROR, e.errorCode);
                progress(State.FINISHED, DetailedState.FINISHED_ERROR);
                return;
            }
        }

        super.finishWithResult(statusStr);
    }
	
	@Override
	public String getAnalyticsCategory() {
		return "recv_req_list";
	}
	
	@Override
	public Object getValue(int id) {
		switch(id) {
		case Value.FILE_INFO:
			return fileList;
		case Value.PATH_TYPE:
			return pathType;
			default:
				return super.getValue(id);
		}
	}
	
	@Override
	public void requestDownloadKey() throws IOException, JSONException {
		JSONObject body = new JSONObject();
		body.put("peer_device_id", peerDeviceId);
		JSONArray files = new JSONArray();
		JSONObject f = new JSONObject();
		f.put("path", "list://"+path);
		
		if (thumbnailType != null) {
			f.put("thumbnail_size_x", thumbnailSizeX);
			f.put("thumbnail_size_y", thumbnailSizeY);
			f.put("thumbnail_type", thumbnailType);
		}
		files.put(f);
		body.put("file", files);
		
		JSONObject ret = connection.requestWithOptions(new URL(serverUrl, "mydevice/download"), body, new RequestParam[0]);
		
		// If the response has no "key", key becomes null.
		String fileUri = ret.optString("key", null);
		key = fileUri;

	}

	@Override
	public void run() {

        try {
            File tempDir = FileUtils.toFile(sourceUri);
            // For example, device "abc" and path "/a b" give ".sa_list_abc_%2Fa+b"; the hashed
            // name ends in the MD5 of the path instead.
            cacheFile = new File(tempDir, String.format(".sa_list_%s_%s", peerDeviceId, URLEncoder.encode(path, "UTF-8")));
            cacheFileHashed = new File(tempDir, String.format(".sa_list_%s_%s", peerDeviceId, HashUtils.md5(path)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If UTF-8 is reported as unsupported, the task finishes with FINISHED_ERROR before
            // any cache or network work, and pendingFilePaths is not touched.
            progress(State.FINISHED, DetailedState.FINISHED_ERROR);
            return;
        }

		// forceRefresh deletes both cache files, so super.run downloads the listing again.
		if (cacheFile.exists() && forceRefresh)
			cacheFile.delete();
        if (cacheFileHashed.exists() && forceRefresh)
            cacheFileHashed.delete();

		// A cached listing is served without contacting the server. Either file name counts, and
		// the hashed one wins when both exist.
		if (cacheFile.exists() || cacheFileHashed.exists()) {
			try {
				parseFileList(cacheFileHashed.exists() ? cacheFileHashed : cacheFile);
				progress(State.FINISHED, DetailedState.FINISHED_SUCCESS);
			} catch (TaskException e) {
                progress(State.ERROR, e.errorCode);
				progress(State.FINISHED, DetailedState.FINISHED_ERROR);
			}
		} else {
			super.run();
		}

		// Remember the resolved paths of the received files
		if( files != null ) {
			for( FileState fs : files ) {
				// This runs after a cached, downloaded or failed outcome alike, whenever files is
				// non-null.
				String pendingKey = FileUtils.toFile(fs.getFile()).getAbsolutePath();
				pendingFilePaths.add(pendingKey);
			}
		}
	}

	@Override
	public void setOption(int id, Object val) {
		// The superclass handles its own ids first. The casts throw ClassCastException for a value
		// of the wrong type, and a null value for a size id throws NullPointerException on
		// unboxing.
		super.setOption(id, val);
		
		switch(id) {
		case Option.THUMBNAIL_SIZE_X:
			thumbnailSizeX = (Integer)val;
			break;
		case Option.THUMBNAIL_SIZE_Y:
			thumbnailSizeY = (Integer)val;
			break;
		case Option.THUMBNAIL_TYPE:
			thumbnailType = (String)val;
			break;
		}
	}

	@Override
	public void setOptionValues(BaseTask.IOption options) {
		super.setOptionValues(options);
		// renameDuplicated is forced to false after the superclass call, whatever the options
		// contain.
		renameDuplicated = false;

		// Thumbnail settings are copied only when the options implement this class's IOption.
		if (options instanceof GetFileListTask.IOption) {
			GetFileListTask.IOption option = (GetFileListTask.IOption) options;

			thumbnailSizeX 	= option.getThumbnailSizeX();
			thumbnailSizeY 	= option.getThumbnailSizeY();
			thumbnailType 	= option.getThumbnailType();
		}
	}
	
	@Override
	public String stateToString(int errorCode) {
		switch(errorCode) {
		case DetailedState.ERROR_WRONG_FILE_LIST:
			return "ERROR_WRONG_FILE_LIST";
			
		default:
			return super.stateToString(errorCode);
		}
	}
}
