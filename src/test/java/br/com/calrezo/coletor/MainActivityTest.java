/*
 * Checks where MainActivity sends the user at start. With mounted storage and write permission, it
 * opens Login while tbl_parametros is empty and Home once row 1 holds a GPS_DISTANCIA. With
 * unmounted storage it starts nothing and shows a toast.
 */
package br.com.calrezo.coletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;


import br.com.calrezo.coletor.util.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The start routes to Login or Home. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new MainActivity, so the route is decided again from the current database
     * contents.
     */
    private String abreDepoisDeMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void abreLoginSemParametrosEHomeComGpsDistancia() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(Login.class.getName(), abreDepoisDeMain());

        ContentValues parametros = new ContentValues();
        parametros.put("ID", "1");
        // Only GPS_DISTANCIA is set, and that alone is enough to route to Home; no municipality or
        // key is stored.
        parametros.put("GPS_DISTANCIA", "10");
        new DBManager(app).open().insertData("tbl_parametros", parametros);
        assertEquals(Home.class.getName(), abreDepoisDeMain());
    }

    @Test
    public void semArmazenamentoMostraErroENaoAbreNada() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Permission is granted here too, so the toast comes from the unmounted state alone, even
        // though its text speaks of permissions.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Verique as permissões de gravação no SDCARD", Apoio.textoDoToast());
    }
}
