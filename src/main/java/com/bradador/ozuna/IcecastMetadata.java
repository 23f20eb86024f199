package com.bradador.ozuna;

/** A live stream's status as its SHOUTcast/Icecast server tells it on its status page (7.html):
  * "listeners,status,peak,max,unique,bitrate,title". */
public class IcecastMetadata {

	int currentListeners;
	/** Non-zero while the stream is on the air. */
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String streamTitle = "";

	private static final IcecastMetadata EMPTY = new IcecastMetadata();

	/** The one instance that stands for no metadata. */
	static IcecastMetadata empty() { return EMPTY; }

	/** The title now playing on the stream, or "". */
	String getStreamTitle() { return streamTitle; }

	/** Reads a status page; null when it holds no status line. */
	static IcecastMetadata parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) return null;
		IcecastMetadata metadata = new IcecastMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.streamTitle = fields[6].trim();
		return metadata;
	}
}
