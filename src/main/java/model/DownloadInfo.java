/*
 * Holds one item's mutable state in public fields that playlist parsing, range cutting, command
 * running and notification text read and write directly; only segmentFiles starts filled.
 */
package model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What is known of one video, clip or live stream, from its details to the download's progress.
 */
public class DownloadInfo {
    public String title;
    public String channelName;
    public String createdAt;
    public String fileName;
    public String url;
    public String outputPath;
    public String error;
    public boolean isLive;
    public boolean isClip;
    public int duration;
    public int startTime;
    public int endTime;
    public int elapsedSeconds;
    public long downloadedBytes;
    public long size;
    /**
     * Seconds to drop from the first kept segment and from the end, set by the range cut.
     */
    public double trimStart;
    public double trimEnd;
    /**
     * Quality key to playlist URL, in insertion order, so display order follows parsing.
     */
    public LinkedHashMap<String, String> resolutions;
    public ArrayList<Long> bitrates;
    public List segmentUrls;
    public List segmentDurations;
    public HashMap<Integer, File> segmentFiles = new HashMap<>();
}
