package host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import jp.f.dev.android.photomapviewer.R;
import jp.f.dev.android.photomapviewer.activity.MapActivity;
import jp.f.dev.android.photomapviewer.sns.FoursquareConnector;
import jp.f.dev.android.photomapviewer.sns.GooglePlusConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens MapActivity under Robolectric as a user does after granting the storage
 * permissions, with the media store over the JPEG files of -Dphotos=DIR (if given) and
 * host.LocalServer over -Ddata=DIR (default stubs/data) for the app's web services, signed in to
 * Foursquare with -Dfoursquare=true and holding a Google token with -Dgoogle=true; lets it load,
 * prints the pager's tiles and writes target/start-screen.png.
 * Run: mvn test -Dtest=StartApp [-Dphotos=DIR] [-Dfoursquare=true] [-Dgoogle=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (LocalServer server = LocalServer.start(new File(System.getProperty("data", "stubs/data")));
             ActivityController<MapActivity> controller = openAsAUser()) {
            MapActivity activity = controller.get();
            AppHost.settle(activity);
            System.out.println("Tiles (type, time, subtitle):");
            System.out.print(AppHost.tiles(activity));

            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                    Bitmap.Config.ARGB_8888);
            // The tiles' fade-in has ended on a phone by now; a draw outside the window's own
            // traversal would show them at its start.
            ViewGroup pager = activity.findViewById(R.id.viewpager);
            for (int i = 0; i < pager.getChildCount(); i++) {
                pager.getChildAt(i).clearAnimation();
            }
            decor.draw(new Canvas(bitmap));
            File out = new File("target/start-screen.png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("Screen: " + out.getAbsolutePath());
        }
    }

    private static ActivityController<MapActivity> openAsAUser() throws Exception {
        AppHost.grantStorage();
        String photos = System.getProperty("photos");
        if (photos != null) {
            AppHost.installMediaStore(new File(photos));
        }
        Context context = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("foursquare")) {
            FoursquareConnector.setAccessToken(context, AppHost.signInToFoursquare());
        }
        if (Boolean.getBoolean("google")) {
            // as after a Google login in a build that shows its row; the feed takes any token
            GooglePlusConnector.setAccessToken(context, "start-token");
        }
        return Robolectric.buildActivity(MapActivity.class).setup();
    }
}
