/*
 * Makes photos for tests as small JPEG files. It draws a 64 by 48 image whose pixels vary with the
 * name and writes it to dir. It then reopens the file with ExifInterface to add the taken time and
 * an optional position, so the app reads them back as a camera would have written them.
 */
package host;

import androidx.exifinterface.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Writes small JPEG files with the EXIF taken time and, if given, position of a camera. */
public final class Photos {
    private Photos() {
    }

    public static File write(File dir, String name, long takenMillis, double[] latLng)
            throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                // The name's hash goes into every pixel, so the image content depends on the name
                // as well as on the pixel's place.
                image.setRGB(x, y, name.hashCode() ^ (x * 4 << 8) ^ y * 4);
            }
        }
        File file = new File(dir, name + ".jpg");
        ImageIO.write(image, "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        // This is EXIF's own date layout. It is formatted in the JVM's default time zone, since
        // the tag carries no zone.
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL,
                new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(takenMillis)));
        if (latLng != null) {
            exif.setLatLong(latLng[0], latLng[1]);
        }
        // Nothing is written to the file until this call, so the attributes set above take effect
        // only here.
        exif.saveAttributes();
        return file;
    }
}
