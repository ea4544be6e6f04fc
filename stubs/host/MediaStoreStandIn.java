/*
 * Stand-in for the phone's media store (the system's content provider with authority "media"),
 * which these machines lack. It copies the JPEG files of one folder into the emulated DCIM/Camera
 * folder, keeps one row per image in an SQLite table (_id, _data, datetaken from EXIF
 * DateTimeOriginal in ms, orientation, latitude, longitude), runs the caller's query on that table
 * as given and serves the files. The host registers it for authority "media" after useFolder.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public final class MediaStoreStandIn extends ContentProvider {
    private static File sFolder;
    private SQLiteDatabase mDb;

    /** The folder whose JPEG files the next created provider holds. */
    public static void useFolder(File folder) {
        sFolder = folder;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER,"
                + " orientation INTEGER, latitude REAL, longitude REAL)");
        File[] files = sFolder == null ? null : sFolder.listFiles(
                (dir, name) -> name.toLowerCase().matches(".*\\.jpe?g"));
        if (files == null) {
            return true;
        }
        Arrays.sort(files);
        File camera = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        for (File file : files) {
            try {
                File data = new File(camera, file.getName());
                Files.copy(file.toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
                ExifInterface exif = new ExifInterface(data.getPath());
                ContentValues values = new ContentValues();
                values.put("_data", data.getPath());
                Long taken = exif.getDateTimeOriginal();
                values.put("datetaken", taken != null ? taken : data.lastModified());
                values.put("orientation", exif.getRotationDegrees());
                double[] latLong = exif.getLatLong();
                if (latLong != null) {
                    values.put("latitude", latLong[0]);
                    values.put("longitude", latLong[1]);
                }
                mDb.insert("images", null, values);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mDb.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return isItem(uri) ? "image/jpeg" : "vnd.android.cursor.dir/image";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = mDb.query("images", new String[]{"_data"}, "_id = ?",
                new String[]{uri.getLastPathSegment()}, null, null, null)) {
            if (!isItem(uri) || !c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
