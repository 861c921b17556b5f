package com.alvara.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvara.MainActivity;
import com.alvara.R;
import com.alvara.rest.RestApi;
import com.alvara.splashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import javax.net.ssl.HttpsURLConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android device that runs the app: Robolectric hosts it from the launcher
 * (App, then splashActivity) against the content server stand-in, until MainActivity shows the
 * first skins page and its pictures; prints the texts on screen and saves target/start.png. The
 * device trusts the stand-in's certificate as a phone trusts a real server's. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start();
        RestApi.Companion.setBASE_URL(server.url());
        // Glide fetches pictures with HttpsURLConnection.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl.getSocketFactory());
        Activity splash = Robolectric.buildActivity(splashActivity.class).setup().get();
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0 ? list : null);
        // Until each skin card on screen shows its picture (the first cell holds the native ad).
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i).findViewById(R.id.itemCard);
                if (card.getVisibility() == View.VISIBLE
                        && ((ImageView) card.findViewById(R.id.item_image)).getDrawable() == null)
                    return null;
            }
            return list;
        });
        ShadowLooper.idleMainLooper();

        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
        server.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("screen: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    private interface Check<T> {
        T get();
    }

    private static <T> T waitFor(Check<T> check) throws InterruptedException {
        // 600 polls of 50 ms each give the 30 s named in the error.
        for (int i = 0; i < 600; i++) {
            // Unlike on a device, the main looper does not run by itself under Robolectric; each
            // poll drains it so posted work and callbacks get to run.
            ShadowLooper.idleMainLooper();
            T value = check.get();
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("the app did not get there in 30 s");
    }
}
