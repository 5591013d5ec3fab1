// Test-side stand-in for Android's MediaStore (audio only), backed by in-memory SQLite and real files.
package stubs.media;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {
    private static final String T = "audio";
    private static final Set<Long> granted = Collections.synchronizedSet(new HashSet<>());
    private SQLiteDatabase db;

    /** The user accepted the RecoverableSecurityException prompt for this row. */
    public static void grant(long id) { granted.add(id); }

    @Override public boolean onCreate() {
        granted.clear();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + T + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " title TEXT, title_key TEXT, album TEXT, artist TEXT, mime_type TEXT, relative_path TEXT,"
                + " is_music INTEGER, is_podcast INTEGER, is_pending INTEGER DEFAULT 0, date_added INTEGER,"
                + " owner_package_name TEXT, _data TEXT)");
        return true;
    }

    /** -1 for the collection, else the row id; rejects anything but [volume, audio, media(, id)]. */
    private static long parse(Uri uri) {
        List<String> s = uri.getPathSegments();
        if ((s.size() == 3 || s.size() == 4) && ("external".equals(s.get(0)) || "external_primary".equals(s.get(0)))
                && "audio".equals(s.get(1)) && "media".equals(s.get(2))) {
            return s.size() == 4 ? Long.parseLong(s.get(3)) : -1;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String where(long id, String sel, List<String> args, String[] selArgs) {
        List<String> w = new ArrayList<>();
        if (id >= 0) { w.add("_id=?"); args.add(0, String.valueOf(id)); }
        if (sel != null && !sel.isEmpty()) {
            w.add("(" + sel + ")");
            if (selArgs != null) Collections.addAll(args, selArgs);
        }
        return w.isEmpty() ? null : String.join(" AND ", w);
    }

    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        return query(uri, proj, ContentResolver.createSqlQueryBundle(sel, args, sort), null);
    }

    @Override public Cursor query(Uri uri, String[] proj, Bundle q, CancellationSignal cs) {
        if (q == null) q = Bundle.EMPTY;
        long id = parse(uri);
        List<String> a = new ArrayList<>();
        String w = where(id, q.getString(ContentResolver.QUERY_ARG_SQL_SELECTION), a,
                q.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS));
        // Like a device: pending rows are hidden by default, but an item URI sees them.
        int match = id >= 0 ? MediaStore.MATCH_INCLUDE
                : q.getInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_DEFAULT);
        if (match != MediaStore.MATCH_INCLUDE) {
            String p = "is_pending=" + (match == MediaStore.MATCH_ONLY ? 1 : 0);
            w = w == null ? p : p + " AND " + w;
        }
        return db.query(T, proj, w, a.toArray(new String[0]), null, null,
                q.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER));
    }

    @Override public String getType(Uri uri) { return parse(uri) >= 0 ? "audio/*" : null; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        if (parse(uri) >= 0) throw new IllegalArgumentException("Insert into item " + uri);
        ContentValues cv = new ContentValues(values);
        String name = cv.getAsString("_display_name");
        if (!cv.containsKey("date_added")) cv.put("date_added", System.currentTimeMillis() / 1000);
        if (cv.getAsInteger("is_pending") == null) cv.put("is_pending", 0);
        if (cv.getAsString("owner_package_name") == null) cv.put("owner_package_name", getContext().getPackageName());
        if (!cv.containsKey("_data")) {
            File root = getContext().getExternalFilesDir(null);
            if (root == null) root = getContext().getFilesDir();
            String rel = cv.getAsString("relative_path");
            cv.put("_data", new File(root, "media/" + (rel == null ? "" : rel) + name).getPath());
        }
        File f = new File(cv.getAsString("_data"));
        f.getParentFile().mkdirs();
        if (cv.getAsInteger("is_pending") == 0) fill(cv, scan(f, name), values);
        else if (!cv.containsKey("title")) cv.put("title", stem(name));
        if (cv.getAsString("title") != null && !values.containsKey("title_key"))
            cv.put("title_key", cv.getAsString("title").toLowerCase());
        return ContentUris.withAppendedId(uri, db.insert(T, null, cv));
    }

    @Override public int update(Uri uri, ContentValues values, String sel, String[] selArgs) {
        List<String> a = new ArrayList<>();
        String w = where(parse(uri), sel, a, selArgs);
        boolean publish = Integer.valueOf(0).equals(values.getAsInteger("is_pending"));
        int n = 0;
        try (Cursor c = db.query(T, new String[] {"_id", "_data", "_display_name"}, w,
                a.toArray(new String[0]), null, null, null)) {
            while (c.moveToNext()) {
                ContentValues cv = new ContentValues(values);
                if (publish) fill(cv, scan(new File(c.getString(1)), c.getString(2)), values);
                if (values.containsKey("title") && !values.containsKey("title_key"))
                    cv.put("title_key", values.getAsString("title") == null ? null : values.getAsString("title").toLowerCase());
                n += db.update(T, cv, "_id=?", new String[] {c.getString(0)});
            }
        }
        return n;
    }

    @Override public int delete(Uri uri, String sel, String[] selArgs) {
        long id = parse(uri);
        List<String> a = new ArrayList<>();
        String w = where(id, sel, a, selArgs);
        int n = 0;
        try (Cursor c = db.query(T, new String[] {"_id", "_data", "owner_package_name"}, w,
                a.toArray(new String[0]), null, null, null)) {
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
        if (r == null) throw new FileNotFoundException("No item " + uri);
        if (mode.matches(".*[wat].*") && !mine(id, r[1])) throw denied(id);
        File f = new File(r[0]);
        f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String filter, Bundle opts,
            CancellationSignal cs) throws FileNotFoundException {
        if (filter == null || !filter.startsWith("image/")) return super.openTypedAssetFile(uri, filter, opts, cs);
        long id = parse(uri);
        String[] r = id < 0 ? null : row(id);
        if (r == null) throw new FileNotFoundException("No item " + uri);
        try {
            File jpg = File.createTempFile("cover", ".jpg", getContext().getCacheDir());
            int rc = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", r[0], "-an",
                    "-frames:v", "1", "-f", "image2", "-c:v", "mjpeg", jpg.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
            if (rc != 0 || jpg.length() == 0) { jpg.delete(); throw new FileNotFoundException("No cover art in " + uri); }
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(jpg, ParcelFileDescriptor.MODE_READ_ONLY);
            jpg.delete(); // the open descriptor keeps the data
            return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (java.io.IOException | InterruptedException e) {
            throw new FileNotFoundException("ffmpeg failed: " + e);
        }
    }

    /** {_data, owner_package_name} of a row, or null. */
    private String[] row(long id) {
        try (Cursor c = db.query(T, new String[] {"_data", "owner_package_name"}, "_id=?",
                new String[] {String.valueOf(id)}, null, null, null)) {
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
        }
    }

    private boolean mine(long id, String owner) {
        return getContext().getPackageName().equals(owner) || granted.contains(id);
    }

    private RecoverableSecurityException denied(long id) {
        PendingIntent pi = PendingIntent.getActivity(getContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        RemoteAction action = new RemoteAction(
                Icon.createWithResource(getContext(), android.R.drawable.ic_dialog_alert), "Allow", "Allow", pi);
        return new RecoverableSecurityException(new SecurityException("Item " + id + " is owned by another app"),
                "Allow this app to modify this audio file?", action);
    }

    private static String stem(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Copies scanned values into cv unless the caller gave them explicitly. */
    private static void fill(ContentValues cv, ContentValues scanned, ContentValues given) {
        for (String k : scanned.keySet()) if (!given.containsKey(k)) cv.put(k, scanned.getAsString(k));
    }

    /** "Media scan": title/artist/album tags via ffprobe; title falls back to the file name. */
    private static ContentValues scan(File f, String name) {
        ContentValues v = new ContentValues();
        if (f.length() > 0) {
            try {
                Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                        "format_tags=title,artist,album", "-of", "default=nw=1", f.getPath())
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                p.waitFor();
                for (String line : out.split("\n")) {
                    int eq = line.indexOf('=');
                    if (!line.startsWith("TAG:") || eq < 0) continue;
                    String k = line.substring(4, eq).toLowerCase(), val = line.substring(eq + 1).trim();
                    if (!val.isEmpty() && (k.equals("title") || k.equals("artist") || k.equals("album"))) v.put(k, val);
                }
            } catch (java.io.IOException | InterruptedException ignored) {
                // no tags then
            }
        }
        if (v.getAsString("title") == null) v.put("title", stem(name != null ? name : f.getName()));
        v.put("title_key", v.getAsString("title").toLowerCase());
        return v;
    }
}
