package model;

/** Settings of the export in progress, set by the export dialog and read by the creation screen. */
public class AudioSettings {
    public static String outputPath, title, mimeType, artist;
    /** 0 music, 1 alarm, 2 notification, 3 ringtone. */
    public static int audioType;
}
