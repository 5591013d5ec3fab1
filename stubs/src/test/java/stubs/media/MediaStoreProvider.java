// Test-side stand-in for Android's MediaStore (audio only): in-memory SQLite rows backed by real files.
package stubs.media;

import android.app.*;
import android.content.*;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class MediaStoreProvider extends ContentProvider {
    private static final String T = "audio";
    private static final Set<Long> granted = Collections.synchronizedSet(new HashSet<>());
    private SQLiteDatabase db;

    /** The user accepted the RecoverableSecurityException prompt for this row. */
    public static void grant(long id) { granted.add(id); }

    @Override public boolean onCreate() {
        granted.clear();
        // The database is in memory, so unlike MediaStore no row survives a new provider instance;
        // onCreate also clears the static grants.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + T + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " title TEXT COLLATE NOCASE, title_key TEXT, album TEXT, artist TEXT, mime_type TEXT,"
                + " relative_path TEXT, is_music INTEGER, is_podcast INTEGER, is_pending INTEGER DEFAULT 0,"
                + " date_added INTEGER, owner_package_name TEXT, _data TEXT)");
        return true;
    }

    /** -1 for the collection, else the item id. */
    private static long parse(Uri uri) {
        List<String> s = uri.getPathSegments();
        // Only the audio media collection and its items on external or external_primary are known;
        // MediaStore's other collections and volumes throw IllegalArgumentException here.
        if ((s.size() == 3 || s.size() == 4) && s.get(0).matches("external(_primary)?")
                && "audio".equals(s.get(1)) && "media".equals(s.get(2))) {
            return s.size() == 4 ? Long.parseLong(s.get(3)) : -1;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** Rows of item id (or all if id < 0) matching sel. */
    private Cursor rows(long id, String sel, String[] selArgs, String sort, String... cols) {
        List<String> w = new ArrayList<>(), a = new ArrayList<>();
        if (id >= 0) { w.add("_id=?"); a.add(String.valueOf(id)); }
        if (sel != null && !sel.isEmpty()) {
            w.add("(" + sel + ")");
            if (selArgs != null) Collections.addAll(a, selArgs);
        }
        return db.query(T, cols, w.isEmpty() ? null : String.join(" AND ", w), a.toArray(new String[0]), null, null, sort);
    }

    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        return query(uri, proj, ContentResolver.createSqlQueryBundle(sel, args, sort), null);
    }

    @Override public Cursor query(Uri uri, String[] proj, Bundle q, CancellationSignal cs) {
        q = q == null ? Bundle.EMPTY : q;
        long id = parse(uri);
        String sel = q.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
        // as on a device: pending rows hidden unless asked for or named by an item URI
        int match = id >= 0 ? MediaStore.MATCH_INCLUDE
                : q.getInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_DEFAULT);
        if (match != MediaStore.MATCH_INCLUDE) {
            String p = "is_pending=" + (match == MediaStore.MATCH_ONLY ? 1 : 0);
            sel = sel == null || sel.isEmpty() ? p : p + " AND (" + sel + ")";
        }
        return rows(id, sel, q.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                q.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), proj);
    }

    @Override public String getType(Uri uri) { return parse(uri) >= 0 ? "audio/*" : null; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        parse(uri);
        ContentValues cv = new ContentValues(values);
        String name = cv.getAsString("_display_name");
        if (!cv.containsKey("date_added")) cv.put("date_added", System.currentTimeMillis() / 1000);
        if (cv.getAsInteger("is_pending") == null) cv.put("is_pending", 0);
        if (cv.getAsString("owner_package_name") == null) cv.put("owner_package_name", getContext().getPackageName());
        if (cv.getAsString("_data") == null) {
            File root = Objects.requireNonNullElse(getContext().getExternalFilesDir(null), getContext().getFilesDir());
            String rel = cv.getAsString("relative_path");
            // Unlike MediaStore, which places files in shared storage under relative_path and
            // renames a clashing display name, this stub writes under the app's own files dir in
            // media/ and reuses the same path for a repeated name.
            cv.put("_data", new File(root, "media/" + (rel == null ? "" : rel) + name).getPath());
        }
        File f = new File(cv.getAsString("_data"));
        f.getParentFile().mkdirs();
        fill(cv, cv.getAsInteger("is_pending") == 0 ? scan(f, name) : named(new ContentValues(), name), values);
        return ContentUris.withAppendedId(uri, db.insert(T, null, cv));
    }

    @Override public int update(Uri uri, ContentValues values, String sel, String[] selArgs) {
        return update(uri, values, sel, selArgs, Integer.valueOf(0).equals(values.getAsInteger("is_pending")));
    }

    /** Updates the rows, scanning their files again when rescan is set. */
    private int update(Uri uri, ContentValues values, String sel, String[] selArgs, boolean rescan) {
        int n = 0;
        try (Cursor c = rows(parse(uri), sel, selArgs, null, "_id", "_data", "_display_name")) {
            while (c.moveToNext()) {
                ContentValues cv = new ContentValues(values);
                fill(cv, rescan ? scan(new File(c.getString(1)), c.getString(2)) : new ContentValues(), values);
                n += db.update(T, cv, "_id=?", new String[] {c.getString(0)});
            }
        }
        return n;
    }

    @Override public int delete(Uri uri, String sel, String[] selArgs) {
        long id = parse(uri);
        int n = 0;
        try (Cursor c = rows(id, sel, selArgs, null, "_id", "_data", "owner_package_name")) {
            while (c.moveToNext()) {
                if (!mine(c.getLong(0), c.getString(2))) {
                    if (id >= 0) throw denied(id);
                    continue; // a collection delete skips other apps' rows
                }
                new File(c.getString(1)).delete();
                n += db.delete(T, "_id=?", new String[] {c.getString(0)});
            }
        }
        return n;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = parse(uri);
        String[] r = row(id);
        boolean write = mode.matches(".*[wat].*");
        if (write && !mine(id, r[1])) throw denied(id);
        // as on a device, "w" does not truncate the file; "wt" does
        int bits = ParcelFileDescriptor.parseMode(mode);
        if (!write) return ParcelFileDescriptor.open(new File(r[0]), bits);
        try { // as on a device: closing a descriptor opened for writing scans the file again
            return ParcelFileDescriptor.open(new File(r[0]), bits, new Handler(Looper.getMainLooper()),
                    e -> update(uri, new ContentValues(), null, null, true));
        } catch (IOException e) {
            throw (FileNotFoundException) new FileNotFoundException(e.getMessage()).initCause(e);
        }
    }

    /** loadThumbnail asks for "image/*": the cover art extracted with ffmpeg. */
    @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String filter, Bundle opts,
            CancellationSignal cs) throws FileNotFoundException {
        // Unlike loadThumbnail on a device, any requested size in opts is ignored: the first video
        // frame, the cover art, is returned at full size as JPEG.
        if (filter == null || !filter.startsWith("image/")) return super.openTypedAssetFile(uri, filter, opts, cs);
        String[] r = row(parse(uri));
        try {
            File jpg = File.createTempFile("cover", ".jpg", getContext().getCacheDir());
            int rc = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", r[0], "-an",
                    "-frames:v", "1", "-f", "image2", "-c:v", "mjpeg", jpg.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
            if (rc != 0 || jpg.length() == 0) { jpg.delete(); throw new FileNotFoundException("No cover: " + uri); }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(jpg, ParcelFileDescriptor.MODE_READ_ONLY);
            jpg.delete(); // the open descriptor keeps the data
            return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException | InterruptedException e) {
            throw new FileNotFoundException("ffmpeg failed: " + e);
        }
    }

    private String[] row(long id) throws FileNotFoundException {
        try (Cursor c = rows(id, null, null, null, "_data", "owner_package_name")) {
            if (!c.moveToFirst()) throw new FileNotFoundException("No audio item " + id);
            return new String[] {c.getString(0), c.getString(1)};
        }
    }

    private boolean mine(long id, String owner) {
        return getContext().getPackageName().equals(owner) || granted.contains(id);
    }

    private RecoverableSecurityException denied(long id) {
        // The prompt's intent is empty, so launching it grants nothing; rows owned by others
        // become writable only through grant().
        PendingIntent pi = PendingIntent.getActivity(getContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        return new RecoverableSecurityException(new SecurityException("Not owner of item " + id),
                "Allow modifying this audio?", new RemoteAction(
                Icon.createWithResource(getContext(), android.R.drawable.ic_dialog_alert), "Allow", "Allow", pi));
    }

    /** Puts scanned values the caller did not give, and a title_key matching the title. */
    private static void fill(ContentValues cv, ContentValues scanned, ContentValues given) {
        for (String k : scanned.keySet()) if (!given.containsKey(k)) cv.put(k, scanned.getAsString(k));
        String t = cv.getAsString("title");
        if (t != null && !given.containsKey("title_key")) cv.put("title_key", t.toLowerCase());
    }

    /** title = file name without extension */
    private static ContentValues named(ContentValues v, String name) {
        if (v.getAsString("title") == null && name != null)
            v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        return v;
    }

    /** "Media scan": title/artist/album tags via ffprobe. */
    private static ContentValues scan(File f, String name) {
        ContentValues v = new ContentValues();
        if (f.length() > 0) try {
            // This scan reads only the title, artist and album tags with ffprobe. MediaStore's
            // scanner also fills fields such as duration, which this table does not have.
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format_tags=title,artist,album", "-of", "default=nw=1", f.getPath())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            for (String line : out.split("\n")) {
                int eq = line.indexOf('=');
                if (!line.startsWith("TAG:") || eq < 0) continue;
                String k = line.substring(4, eq).toLowerCase(), val = line.substring(eq + 1).trim();
                if (!val.isEmpty() && k.matches("title|artist|album")) v.put(k, val);
            }
        } catch (IOException | InterruptedException ignored) { /* untagged */ }
        return named(v, name != null ? name : f.getName());
    }
}
