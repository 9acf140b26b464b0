/*
 * Holds app-wide helpers as static members of an Application subclass. onCreate stores the
 * application context in a static field, and one static progress dialog is opened and closed
 * through showDialog and hideDialog. The other helpers are standalone calls that share no state:
 * coloured toasts, device and random identifiers, image bytes, file deletion and two distance
 * formulas. getImageUri is the only instance method and needs the running Application for its
 * content resolver.
 */
package br.com.calrezo.coletor.util;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.calrezo.coletor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;

import org.json.JSONException;

public class Utils extends Application {

    public static final String APP_VERSAO = "2";
    public static final String APP_COLOR_VERDE = "#28a745";
    public static final String APP_COLOR_AMARELO = "#ffc107";
    public static final String APP_COLOR_VERMELHO = "#dc3545";
    public static final String APP_COLOR_AZUL = "#007bff";

    //ENDEREÇO DO SERVIÇO (a propriedade de sistema coletor.url o substitui, p.ex. por um servidor nesta máquina)
    public static final String URL_POST = System.getProperty("coletor.url", "https://api.vistorias.example/WS");

    /**
     * One dialog for the whole app: showDialog first dismisses a visible one, and hideDialog
     * closes whichever was shown last.
     */
    static ProgressDialog pgdialog;
    /**
     * Null until onCreate below runs.
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * The body never throws the declared JSONException, but callers must still catch or declare
     * it.
     */
    public static void debugResponse(String output) throws JSONException {
        System.out.println("-->RETORNOU:" + output);
    }

    public static void setLog(String output) {
        Log.d("COLETOR_LOG", output);
    }

    public static void showDialog(Context _cntx, String _msg) {
        try {
            // Any failure while dismissing or showing is printed and swallowed, so callers get no
            // sign that the dialog did not appear.
            if (pgdialog != null)
                if (pgdialog.isShowing())
                    pgdialog.dismiss();

            pgdialog = ProgressDialog.show(_cntx, "", _msg, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideDialog() {
        try {
            // If showDialog was never called, pgdialog is null, and the resulting
            // NullPointerException is caught and printed, so the call has no visible effect.
            if (pgdialog.isShowing())
                pgdialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showConsole(String msg) {
        System.out.println("RODANDO===>" + msg);
    }

    public static void showSuccess(Context _contexto, View _this, String mensagem) {
        LayoutInflater inflater = (LayoutInflater) _contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // When _this contains a toast_root view, this two-argument inflate attaches the layout to
        // it and returns that root; otherwise it returns the new layout itself.
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) _this.findViewById(R.id.toast_root));

        // Success uses green and showError uses red, and both write into the same toast_error text
        // view.
        layout.setBackgroundColor(Color.parseColor("#00C851"));

        TextView text = (TextView) layout.findViewById(R.id.toast_error);
        text.setText(mensagem);

        Toast toast = new Toast(_contexto);
        // The toast shows at the top of the screen, stretched across its full width.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public static void showError(Context _contexto, View _this, String mensagem) {
        LayoutInflater inflater = (LayoutInflater) _contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) _this.findViewById(R.id.toast_root));

        layout.setBackgroundColor(Color.parseColor("#E60000"));

        TextView text = (TextView) layout.findViewById(R.id.toast_error);
        text.setText(mensagem);

        Toast toast = new Toast(_contexto);
        toast.cancel();
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public static String getDeviceId(Context _context) {
        // ANDROID_ID is read from the system settings on each call; nothing is cached.
        return Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getUID() {
        // Gives a new random value on every call and stores nothing.
        return UUID.randomUUID().toString();
    }

    public Uri getImageUri(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(format, quality, bytes);
        // Inserts the bitmap into the shared image store with the title "title" and no
        // description, and parses the string that insertImage returns.
        return Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "title", null));
    }

    public static byte[] getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect; the result is the raw PNG bytes.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }


    // DISTÂNCIA COM ALTITUDES
    public static double distance(double _lat1, double _lat2, double _long1, double _long2, double _el1, double _el2) {
        // Haversine formula with the radius in kilometres; multiplying by 1000 gives metres, so
        // _el1 and _el2 must be in metres too. Note the argument order lat1, lat2, long1, long2.
        // Example: latitudes 0 and 1 with equal longitudes give c ≈ 0.0174533, which is about
        // 111195 metres.
        final int R = 6371; // Radius of the earth
        Double latDistance = Math.toRadians(_lat2 - _lat1);
        Double lonDistance = Math.toRadians(_long2 - _long1);
        Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(_lat1)) * Math.cos(Math.toRadians(_lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = R * c * 1000;

        // The ground distance and the height difference are treated as the two legs of a right
        // triangle; for example, 300 m apart with 400 m of height difference gives 500 m.
        double height = _el1 - _el2;
        distance = Math.pow(distance, 2) + Math.pow(height, 2);
        return Math.sqrt(distance);
    }

    public static boolean excluirArquivo(String _caminho, String _arquivo) {
        Boolean excluido = false;
        File diretorio = new File(_caminho);

        // mkdir creates only the last directory level, and the file path is joined by plain
        // concatenation, so _caminho must end with a separator.
        if (!diretorio.exists())
            diretorio.mkdir();

        _caminho += _arquivo;

        File arquivo = new File(_caminho);
        // Returns false when no such file exists, and true once delete has been called.
        if (arquivo.exists()) {
            arquivo.delete();
            excluido = true;
        }
        return excluido;
    }

    /**
     * Scales the two degree differences by polynomials in latitude1 alone and combines them by
     * Pythagoras, so swapping the points can change the result. Example: at latitude1 = 0 each
     * polynomial reduces to its constant term, so a one-degree longitude difference gives about
     * 111302.
     */
    public static double getDistancia(double latitude1, double longitude1, double latitude2, double longitude2) {
        double distanciaLat = distPerLat(latitude1) * (latitude1 - latitude2);
        double distanciaLng = distPerLng(latitude1) * (longitude1 - longitude2);
        return Math.sqrt(distanciaLat * distanciaLat + distanciaLng * distanciaLng);
    }

    private static double distPerLng(double lat) {
        return 0.0003121092 * Math.pow(lat, 4) + 0.0101182384 * Math.pow(lat, 3) - 17.2385140059 * lat * lat + 5.5485277537
                * lat + 111301.967182595;
    }

    private static double distPerLat(double lat) {
        return -0.000000487305676 * Math.pow(lat, 4) - 0.0033668574 * Math.pow(lat, 3) + 0.4601181791 * lat * lat
                - 1.4558127346 * lat + 110579.25662316;
    }

}
