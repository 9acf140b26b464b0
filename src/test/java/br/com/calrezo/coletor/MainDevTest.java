/*
 * Shows that a bitmap captured in ColetaFotosFotografar is what MainDev later displays. The test
 * opens the photo screen for a water capture of unit 100 and answers its camera request with a
 * 40x30 bitmap. It then builds MainDev and expects dev_image to hold that exact bitmap.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The developer view shows the last bitmap the camera app gave ColetaFotosFotografar. */
@RunWith(RobolectricTestRunner.class)
public class MainDevTest {

    @Test
    public void mostraAUltimaCaptura() {
        Intent pedido = new Intent(RuntimeEnvironment.getApplication(), ColetaFotosFotografar.class)
                .putExtra("_tipo", "agua").putExtra("_codigo_unidade", "100");
        ColetaFotosFotografar fotografar = Robolectric.buildActivity(ColetaFotosFotografar.class, pedido).setup().get();
        Bitmap captura = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The reply must go to the intent the screen actually started;
        // getNextStartedActivityForResult is null if no camera request was made.
        shadowOf(fotografar).receiveResult(shadowOf(fotografar).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("data", captura));

        MainDev dev = Robolectric.buildActivity(MainDev.class).setup().get();
        // assertSame rather than assertEquals: the displayed bitmap must be the very instance the
        // camera result carried, not a decoded copy.
        assertSame(captura, ((BitmapDrawable) ((ImageView) dev.findViewById(R.id.dev_image)).getDrawable()).getBitmap());
    }
}
