package model;

/**
 * One audio source of an editing session: its path, its index in the native engine, and whether it
 * is loaded.
 */
public class PlaylistItem {
    public String path;
    public int index;
    public boolean loaded;

    public PlaylistItem(String path) {
        this.path = path;
    }
}
