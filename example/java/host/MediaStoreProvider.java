package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The device's media store (MediaProvider's "files" table, in memory), which the host fills with
 * the files it is given, as the media scanner would. content://media/external/video/media lists
 * videos, .../images/media images, .../file everything.
 */
public final class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " duration INTEGER, datetaken INTEGER, _size INTEGER, mime_type TEXT, bucket_display_name TEXT,"
                + " date_modified INTEGER, media_type INTEGER)");
        return true;
    }

    private static int mediaType(Uri uri) {
        String path = uri.getPath();
        if (path.contains("/video/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        if (path.contains("/images/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }
        return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        int type = mediaType(uri);
        if (type != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
            builder.appendWhere("media_type = " + type);
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, selection, selectionArgs);
    }
}
