package com.bradador.ozuna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's status from its server's status page (7.html). */
public class MetadataTask extends TrackInfoTask<String, IcecastMetadata> {

	/** Hears the status, or why there is none: the page was no status line (-1), could not be
	  * reached (-2) or was refused (-3).  After an error the callback hears empty metadata, so
	  * the track's own info still shows. */
	interface Callback {
		void onMetadata(IcecastMetadata metadata);
		/** @param html  the stream uri whose status page failed */
		void onError(String html, int code);
	}

	static final int ERROR_NO_STATUS = -1;
	static final int ERROR_UNREACHABLE = -2;
	static final int ERROR_REFUSED = -3;

	private final Callback callback;
	private String uri;
	private int error;

	MetadataTask(Callback callback) { this.callback = callback; }

	@Override
	protected IcecastMetadata doInBackground(String... uris) {
		uri = uris[0];
		try {
			HttpURLConnection page = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			try {
				// SHOUTcast servers answer browsers only.
				page.setRequestProperty("User-Agent", "Mozilla/5.0");
				page.setConnectTimeout(15000);
				page.setReadTimeout(15000);
				if (page.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_REFUSED;
					return null;
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = page.getInputStream();
				byte[] buffer = new byte[4096];
				for (int n; body.size() < 65536 && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
				in.close();
				IcecastMetadata metadata = IcecastMetadata.parse(body.toString("UTF-8"));
				if (metadata == null) error = ERROR_NO_STATUS;
				return metadata;
			} finally {
				page.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_UNREACHABLE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(IcecastMetadata metadata) {
		if (metadata == null) {
			callback.onError(uri, error);
			metadata = IcecastMetadata.empty();
		}
		callback.onMetadata(metadata);
	}
}
