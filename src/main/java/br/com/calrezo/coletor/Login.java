/*
 * Registers the device: its ANDROID_ID is shown as a read-only token, and after the user types a
 * municipality, a JSON body with route "Registro", the token and the municipality is POSTed to
 * Utils.URL_POST through the FcmVolley request queue. A status of "100" stores the returned API
 * key and GPS settings as row ID 1 of tbl_parametros, then opens Home and closes this screen. Any
 * other status shows the server's message. The progress view is shown while the request runs and
 * hidden by both the response and the error callbacks.
 */
package br.com.calrezo.coletor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.FcmVolley;
import br.com.calrezo.coletor.util.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {
    private Context mContext;
    View ViewPROGRESS;
    EditText edt_municipio;
    EditText edt_token;
    Button btn_confirmar;
    private DBManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mContext = this;
        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);
        dbManager = new DBManager(this);
        dbManager.open();

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);
        View appBar = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(appBar);

        edt_municipio = (EditText) findViewById(R.id.EDIT_MUNICIPIO);
        edt_token = (EditText) findViewById(R.id.EDIT_TOKEN);
        ContentResolver contentResolver = getContentResolver();
        // This value is both the displayed token and the one sent in the body.
        String android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        edt_token.setText(android_id);
        // Disabled so the user cannot change the token.
        edt_token.setEnabled(false);


        btn_confirmar = (Button) findViewById(R.id.BTN_SINCRONIZAR);
        btn_confirmar.setOnClickListener(v ->{
            ocultarTeclado(v);
            String mensagem = edt_municipio.getText().toString();
            // Only an empty field is rejected; spaces alone pass and are sent as typed.
            if(mensagem.isEmpty()){
                Utils.showError(mContext, v, "Preencha o campo Município");
            }else{
                try {
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("route", "Registro");
                    jsonBody.put("token", android_id);
                    jsonBody.put("municipio", mensagem);
                    // Kept final so the anonymous request's getBody can read it.
                    final String mRequestBody = jsonBody.toString();
                    System.out.println("ENVIAR ISSO: "+mRequestBody);
                    setMenssage("Carregando..");
                    ViewPROGRESS.setVisibility(View.VISIBLE);
                    // request POST
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.URL_POST, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            System.out.println("RETORNOU ISSO: "+response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String status = jsonObject.getString("status");
                                String message = jsonObject.getString("message");
                                // Status is compared as text, so only "100" counts as success; any
                                // other value shows message.
                                if( status.equals("100")){
                                    String apikey = jsonObject.getString("apikey");
                                    String gps_distancia = jsonObject.getString("gps_distancia");
                                    String gps_tempo = jsonObject.getString("gps_tempo");
                                    String gps_provider = jsonObject.getString("gps_provider");
                                    ContentValues inserir = new ContentValues();
                                    // Fixed ID "1" is the row MainActivity reads GPS_DISTANCIA
                                    // from to choose between Login and Home.
                                    inserir.put("ID", "1");
                                    inserir.put("MUNICIPIO", mensagem);
                                    inserir.put("GPS_DISTANCIA", gps_distancia);
                                    inserir.put("GPS_TIMER", gps_tempo);
                                    inserir.put("GPS_PROVIDER", gps_provider);
                                    inserir.put("APIKEY", apikey);
                                    // The insert result is only printed; Home opens whether or not
                                    // it succeeded.
                                    Boolean statusInsert = dbManager.insertData("tbl_parametros", inserir);
                                    System.out.println("\nSTATUS DO INSERT:"+statusInsert +"\n");
                                    Utils.showSuccess(mContext, v, "Dispositivo habilitado com sucesso!");
                                    Intent I = new Intent(Login.this, Home.class);
                                    startActivity(I);
                                    finish();
                                }else{
                                    Utils.showError(mContext, v, message);
                                }
                            } catch (JSONException e) {
                                // A missing key in the response throws here and is shown. The
                                // finally block still hides the progress view.
                                e.printStackTrace();
                                Utils.showError(mContext, v, "ERRO: " + e.getMessage());
                            } finally {
                                ViewPROGRESS.setVisibility(View.GONE);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("LOG_RESPONSE", error.toString());
                            // Errors whose text contains this phrase get the connectivity message;
                            // every other error shows itself. Both hide the progress view.
                            if (error.toString().contains("No address associated with hostname")) {
                                Utils.showError(mContext, v, "Ops!.. Verifique sua conexão com a internet e tente novamente.");
                                ViewPROGRESS.setVisibility(View.GONE);
                            } else {
                                Utils.showError(mContext, v, "ERRO: " + error);
                                ViewPROGRESS.setVisibility(View.GONE);
                            }
                        }
                    }) {
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            try {
                                // Sends the JSON text as UTF-8 bytes; if that encoding were
                                // unavailable it logs and sends no body.
                                return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                                return null;
                            }
                        }

                        @Override
                        public String getBodyContentType() {
                            // Tells the server the body is JSON rather than Volley's default form
                            // encoding.
                            return "application/json; charset=utf-8";
                        }
                    };
                    // Each attempt waits 3000 ms; with Volley's default of one retry and a
                    // multiplier of 1, the retry waits 3000 + 3000 × 1 = 6000 ms before
                    // onErrorResponse runs.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            3000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    FcmVolley.getInstance(mContext).addToRequestQueue(stringRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showError(mContext, v, "ERRO: "+e.getMessage());
                }
            }
        });

    }
    /**
     * Hides the soft keyboard for the window that holds the tapped view, so the message below can
     * be seen.
     */
    public void ocultarTeclado(View v){
        InputMethodManager imm  = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    /**
     * Only prints the text; nothing on screen changes.
     */
    private void setMenssage(  String message){
        System.out.println("SETANDO ISSO: "+message);    }
}
