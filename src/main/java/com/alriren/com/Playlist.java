package com.alriren.com;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and where the player stands in them.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public int currentTrack;
    public boolean shuffle;
    public int repeatMode;
    public long position;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist made from loaded storage.
     */
    public Playlist(Storage storage, Context context, byte flags) {
        this(storage.id, storage.title);
        currentTrack = storage.currentTrack;
        shuffle = storage.shuffle;
        repeatMode = storage.repeatMode;
        position = storage.position;
        tracks.addAll(storage.tracks);
    }

    /**
     * A playlist as it is written to and read from a file in the app's files folder.
     */
    public static class Storage {
        public enum State {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private String id = "";
        private String title = "";
        private int currentTrack;
        private boolean shuffle;
        private int repeatMode;
        private long position;
        private final List<Track> tracks = new ArrayList<>();

        public Storage() {
        }

        public Storage(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            currentTrack = playlist.currentTrack;
            shuffle = playlist.shuffle;
            repeatMode = playlist.repeatMode;
            position = playlist.position;
            tracks.addAll(playlist.tracks);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that can't be read
         * leaves the state FAILED. Setting the state to CANCELLED stops the load.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled())
                return;
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                currentTrack = in.readInt();
                shuffle = in.readBoolean();
                repeatMode = in.readInt();
                position = in.readLong();
                int count = in.readInt();
                tracks.clear();
                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        return;
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (FileNotFoundException e) {
                state = State.FAILED;
                throw e;
            } catch (IOException e) {
                state = State.FAILED;
                return;
            }
            if (!isCancelled())
                state = State.FINISHED;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(timestamp);
                out.writeUTF(id);
                out.writeUTF(title);
                out.writeInt(currentTrack);
                out.writeBoolean(shuffle);
                out.writeInt(repeatMode);
                out.writeLong(position);
                out.writeInt(tracks.size());
                for (Track track : tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist from four arrays that line up: files, titles, descriptions and types.
     */
    public static class Builder {
        public enum State {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        public volatile State state = State.PENDING;
        public int currentTrack;
        public boolean shuffle;
        public int repeatMode;
        public long position;

        private final String id;
        private final String title;
        private String[] files, titles, descriptions, trackTypes;

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * The playlist, or null when cancelled or when the arrays don't line up.
         */
        public Playlist build() {
            if (isCancelled())
                return null;
            state = State.RUNNING;
            Playlist result = null;
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                result = new Playlist(id, title);
                result.currentTrack = currentTrack;
                result.shuffle = shuffle;
                result.repeatMode = repeatMode;
                result.position = position;
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    result.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            if (isCancelled())
                return null;
            state = State.FINISHED;
            return result;
        }
    }
}
