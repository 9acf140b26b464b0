/*
 * Downloads inspection records from the server into the local table tbl_vistorias and starts the
 * data-sending flow. A receive click posts the route Receber with the stored API key and the typed
 * PIN, inserts each returned item through dbManager, then calls confirmarRecebidos to post a
 * Confirmar request listing the codes of the inserted rows. The screen closes once that
 * confirmation succeeds, or straight away when no row was inserted. A send click posts
 * ValidarColetor and, on success, opens ConfiguracoesEnviarDados. All requests are JSON POSTs to
 * Utils.URL_POST through the FcmVolley queue; numTotalEnviado and CodigosBaixados carry state from
 * the receive response into confirmarRecebidos.
 */
package br.com.calrezo.coletor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.FcmVolley;
import br.com.calrezo.coletor.util.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuracoes extends AppCompatActivity {
    Button btn_receber, btn_enviar;
    ImageButton img_voltar;
    View ViewPROGRESS;
    /**
     * edt_pin supplies the PIN sent by both buttons. edt_token only displays the device's
     * ANDROID_ID and is disabled in onCreate.
     */
    EditText edt_pin, edt_token;
    private Context mContext;
    /**
     * Path of a ggovcoletor folder under the app's external Pictures directory, built in onCreate
     * and created there if it is missing.
     */
    String strDir;

    /**
     * Number of rows the latest receive inserted locally. It is reset to 0 on each receive click,
     * shown in the success message, and logged after the confirmation response.
     */
    Integer numTotalEnviado;
    Integer numTotalEnviadoFalhas;
    Integer numTotalEnviar;
    /**
     * Codigo values of the rows inserted by the latest receive response, replaced by a new list on
     * each successful response. confirmarRecebidos serialises this list, so it must be filled
     * before that call.
     */
    ArrayList<String> CodigosBaixados;

    /**
     * Opened once in onCreate and then used from the click handlers and callbacks to read the API
     * key and insert received rows.
     */
    private DBManager dbManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracoes);

        mContext = Configuracoes.this;
        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Replaces the action bar title with the custom layout, so the back button it contains can
        // be made visible just below.
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);
        View view = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(view);
        view.findViewById(R.id.btn_voltar).setVisibility(View.VISIBLE);

        dbManager = new DBManager(Configuracoes.this);
        dbManager.open();

        img_voltar = (ImageButton)findViewById(R.id.btn_voltar);
        // Back only finishes this activity; any request still queued keeps running.
        img_voltar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        edt_token = (EditText) findViewById(R.id.EDIT_TOKEN);
        edt_pin = (EditText) findViewById(R.id.EDIT_PIN);

        // The device ANDROID_ID is shown for reference only; none of the requests built here
        // include it.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        edt_token.setText(android_id);
        edt_token.setEnabled(false);

        strDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/ggovcoletor/";
        File folder = new File(strDir);
        if (!folder.exists()){
            // mkdir creates only the last path segment, and its boolean result is not checked.
            folder.mkdir();//If there is no folder it will be created.
            System.out.println("DIRETORIO NAO EXISTIA E CRIOU");
        }

        btn_receber = (Button) findViewById(R.id.BTN_RECEBER_DADOS);
        btn_enviar = (Button) findViewById(R.id.BTN_ENVIAR_DADOS);

        btn_receber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ocultarTeclado(view);
                // PIN and API key are read at click time, so each click sends the current PIN
                // text; both are final so the request callbacks can use them.
                final String tmppin = edt_pin.getText().toString(); // recebe pin a ser enviado..
                final String tmpapikey = dbManager.getValueFromKey("tbl_parametros", "ID", "APIKEY", "1");

                try {
                    // The progress view is shown before the request is queued; the response
                    // listener's finally block and both error branches hide it again.
                    ViewPROGRESS.setVisibility(View.VISIBLE);
                    // Resetting here keeps counts from an earlier click out of this click's
                    // message.
                    numTotalEnviado = 0;
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("route", "Receber");
                    jsonBody.put("apikey", tmpapikey);
                    jsonBody.put("pin", tmppin);

                    final String mRequestBody = jsonBody.toString();

                    // Volley calls exactly one of the two listeners once the request (including
                    // its retry) finishes.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.URL_POST, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                System.out.println("RETORNOU ISSO: " + response);

                                JSONObject obj = new JSONObject(response);
                                // getString throws JSONException when status or message is absent;
                                // the catch below then shows "ERRO:" with the parser message.
                                String tmpstatus = obj.getString("status");
                                String tmpmessage = obj.getString("message");
                                // 100 = POST retornou sucesso!
                                if(tmpstatus.equals("100")) {
                                    // _content must be an array of objects; a malformed element
                                    // throws mid-loop, and rows inserted before it stay in the
                                    // table and are not confirmed.
                                    JSONArray jsonA = obj.getJSONArray("_content");
                                    String tmpcodigo = "";
                                    String tmpprotocolo = "";
                                    String tmpdatahora = "";
                                    String tmpdescricao = "";
                                    String tmprelatosolic = "";
                                    String tmpobservacoes = "";
                                    String tmplat = "";
                                    String tmplong = "";
                                    CodigosBaixados = new ArrayList<>();
                                    for(int i = 0; i < jsonA.length(); i++){
                                        JSONObject act = jsonA.getJSONObject(i);
                                        // isNull is true for both a missing key and a JSON null,
                                        // so either becomes ""; other values are converted to
                                        // text, for example a numeric latitude -23.5 is stored as
                                        // "-23.5".
                                        tmpcodigo = (act.isNull("codigo") ? "" : act.optString("codigo"));
                                        tmpprotocolo = (act.isNull("protocolo") ? "" : act.optString("protocolo"));
                                        tmpdatahora = (act.isNull("datahora") ? "" : act.optString("datahora"));
                                        tmpdescricao = (act.isNull("descricao") ? "" : act.optString("descricao"));
                                        tmprelatosolic = (act.isNull("relato_solicitante") ? "" : act.optString("relato_solicitante"));
                                        tmpobservacoes = (act.isNull("observacoes") ? "" : act.optString("observacoes"));
                                        tmplat = (act.isNull("latitude") ? "" : act.optString("latitude"));
                                        tmplong = (act.isNull("longitude") ? "" : act.optString("longitude"));
                                        // Keys are the tbl_vistorias column names; every column
                                        // receives a string, even the coordinates.
                                        ContentValues values = new ContentValues();
                                        values.put("PROTOCOLO", tmpprotocolo);
                                        values.put("DATAHORA", tmpdatahora);
                                        values.put("CODIGO", tmpcodigo);
                                        values.put("DESCRICAO", tmpdescricao);
                                        values.put("RELATO_SOLICITANTE", tmprelatosolic);
                                        values.put("OBSERVACOES", tmpobservacoes);
                                        values.put("LATITUDE", tmplat);
                                        values.put("LONGITUDE", tmplong);
                                        // INSEREM REGISTRO
                                        if(dbManager.insertData("tbl_vistorias", values)) {
                                            // Only inserts that report success are counted and
                                            // confirmed. For example, three items with two
                                            // successful inserts give a count of 2 and a
                                            // confirmation for those two codes only.
                                            numTotalEnviado = numTotalEnviado + 1;
                                            // add codigo na lista para enviar comprovante ao servidor
                                            CodigosBaixados.add(tmpcodigo);
                                        }
                                    }
                                    // With numTotalEnviado = 2 the message reads "2 registro(s)
                                    // recebido(s).".
                                    Utils.showSuccess(mContext, view, numTotalEnviado.toString() + " registro(s) recebido(s).");
                                    // ROTINA APOS SUCESSO RECEBER DOWNLOAD.
                                    if (CodigosBaixados.size() > 0) {
                                        // The screen stays open until the server accepts the
                                        // confirmation; with zero inserted rows there is nothing
                                        // to confirm, so it closes at once.
                                        confirmarRecebidos(view, tmpapikey);
                                    } else {
                                        finish();
                                    }

                                } else {
                                    // A status other than "100" means nothing from this response
                                    // was inserted; the server's message is shown and the screen
                                    // stays open.
                                    Utils.showError(mContext, view, tmpmessage);
                                    ViewPROGRESS.setVisibility(View.GONE);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.showError(mContext, view, "ERRO: " + e.getMessage());
                            } finally {
                                // Runs for success, non-100 status and JSON errors alike, so the
                                // progress view is always hidden when this listener ends.
                                ViewPROGRESS.setVisibility(View.GONE);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Logs the full Volley error before it is turned into a user message.
                            Log.e("LOG_RESPONSE", error.toString());
                            // A failed hostname lookup, detected by text in the error string, shows
                            // the connectivity message; any other error shows itself. Both hide the
                            // progress view.
                            if (error.toString().contains("No address associated with hostname")) {
                                Utils.showError(mContext, view, ("Ops!.. Verifique sua conexão com a internet e tente novamente."));
                                ViewPROGRESS.setVisibility(View.GONE);
                            } else {
                                Utils.showError(mContext, view, "ERRO: " + error);
                                ViewPROGRESS.setVisibility(View.GONE);
                            }


                        }
                    }) {
                        @Override
                        public String getBodyContentType() {
                            // Declares the body as UTF-8 JSON, so the server reads the payload
                            // from getBody rather than from form parameters.
                            return "application/json; charset=utf-8";
                        }

                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            try {
                                // Sends the JSON text as UTF-8 bytes, matching the declared
                                // charset; if encoding fails, the request goes out with no body.
                                return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                                return null;
                            }
                        }

                    };
                    // SETA POLITICA DE TENTATIVA - 1x
                    int socketTimeout = 0;//0 segundos
                    // DefaultRetryPolicy arguments are an initial timeout of 0 ms, at most 1 retry
                    // after the first attempt, and a backoff multiplier of 1, so the timeout does
                    // not grow between tries.
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
                    stringRequest.setRetryPolicy(policy);
                    // Queues on the shared FcmVolley instance obtained with this activity as
                    // context; the request runs asynchronously and onClick returns immediately.
                    FcmVolley.getInstance(mContext).addToRequestQueue(stringRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Catches failures while building or queuing the request, such as a
                    // JSONException from put, and shows the message.
                    Utils.showError(mContext, view, "ERRO: " + e.getMessage());
                }
            }
        });

        btn_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ocultarTeclado(view);
                // Unlike the receive button, this one shows the progress view before reading the
                // PIN and API key.
                ViewPROGRESS.setVisibility(View.VISIBLE);
                final String tmppin = edt_pin.getText().toString(); // recebe pin a ser enviado..
                final String tmpapikey = dbManager.getValueFromKey("tbl_parametros", "ID", "APIKEY", "1");
                try {

                    JSONObject jsonBody = new JSONObject();
                    // ValidarColetor sends only the credentials; no local records travel in this
                    // request.
                    jsonBody.put("route", "ValidarColetor");
                    jsonBody.put("apikey", tmpapikey);
                    jsonBody.put("pin", tmppin);

                    final String mRequestBody = jsonBody.toString();

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.URL_POST, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject obj = new JSONObject(response);
                                String tmpstatus = obj.getString("status");
                                String tmpmessage = obj.getString("message");
                                // 100 = POST retornou sucesso!
                                if(tmpstatus.equals("100")) {
                                    // On success the response must also carry coletor and
                                    // protocolo; if either is missing, JSONException skips the
                                    // navigation and shows the error instead.
                                    String tmpcoletor = obj.getString("coletor");
                                    String tmpprotocolo = obj.getString("protocolo");

                                    // The two values are passed under the keys _coletor and
                                    // _protocolo. This screen is not finished, so it stays on the
                                    // back stack below the send screen.
                                    Intent intDados = new Intent(Configuracoes.this, ConfiguracoesEnviarDados.class);
                                    Bundle bundleEnviar = new Bundle();
                                    bundleEnviar.putString("_coletor", tmpcoletor);
                                    bundleEnviar.putString("_protocolo", tmpprotocolo);
                                    intDados.putExtras(bundleEnviar);
                                    startActivity(intDados);

                                } else {
                                    Utils.showError(mContext, view, tmpmessage);
                                    ViewPROGRESS.setVisibility(View.GONE);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.showError(mContext, view, "ERRO: " + e.getMessage());
                            } finally {
                                ViewPROGRESS.setVisibility(View.GONE);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Same hostname-lookup test as the receive handler, with the same
                            // messages.
                            if (error.toString().contains("No address associated with hostname")) {
                                Utils.showError(mContext, view, ("Ops!.. Verifique sua conexão com a internet e tente novamente."));
                                ViewPROGRESS.setVisibility(View.GONE);
                            } else {
                                Utils.showError(mContext, view, "ERRO: " + error);
                                ViewPROGRESS.setVisibility(View.GONE);
                            }
                        }
                    }) {
                        @Override
                        public String getBodyContentType() {
                            return "application/json; charset=utf-8";
                        }

                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            try {
                                return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                                return null;
                            }
                        }

                    };
                    // SETA POLITICA DE TENTATIVA - 1x
                    int socketTimeout = 0;//0 segundos
                    // Same policy as the receive request: timeout 0 ms, one retry, multiplier 1.
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
                    stringRequest.setRetryPolicy(policy);
                    FcmVolley.getInstance(mContext).addToRequestQueue(stringRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showError(mContext, view, "ERRO: " + e.getMessage());
                }

            }
        });
    }

    // POST CODIGOS BAIXADOS PARA O SERVIDOR
    private void confirmarRecebidos (final View view, final String tmpapikey) {
        try {
            ViewPROGRESS.setVisibility(View.VISIBLE);

            // Builds a JSON array of strings from the inserted codes, for example ["A1","A2"]; a
            // code stored as "" is sent as an empty string.
            JSONArray jsonArray = new JSONArray(CodigosBaixados);
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("route", "Confirmar");
            jsonBody.put("apikey", tmpapikey);
            // acao tells the server these codes are now downloaded on the collector; route and
            // apikey follow the same pattern as the other requests.
            jsonBody.put("acao", "baixadosnocoletor");
            jsonBody.put("codigos", jsonArray);

            final String mRequestBody = jsonBody.toString();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.URL_POST, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        System.out.println("RETORNOU ISSO: " + response);

                        JSONObject obj = new JSONObject(response);
                        String tmpstatus = obj.getString("status");
                        String tmpmessage = obj.getString("message");
                        // 100 = POST retornou sucesso!
                        if (tmpstatus.equals("100")) {
                            // The screen closes only when the server accepts the confirmation.
                            // Otherwise it stays open, and the rows already inserted locally
                            // remain.
                            finish();
                        } else {
                            Utils.showError(mContext, view, tmpmessage);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showError(mContext, view, "ERRO: " + e.getMessage());
                    } finally {
                        // Logs how many rows this receive inserted, whatever the confirmation
                        // result.
                        System.out.println("RECEBEUU:" + numTotalEnviado);
                        ViewPROGRESS.setVisibility(View.GONE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e("LOG_RESPONSE", error.toString());
                    // Same hostname-lookup test as the other requests; neither branch closes the
                    // screen, so a failed confirmation leaves the user here.
                    if (error.toString().contains("No address associated with hostname")) {
                        Utils.showError(mContext, view, ("Ops!.. Verifique sua conexão com a internet e tente novamente."));
                        ViewPROGRESS.setVisibility(View.GONE);
                    } else {
                        Utils.showError(mContext, view, "ERRO: " + error);
                        ViewPROGRESS.setVisibility(View.GONE);
                    }
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                        return null;
                    }
                }
            };
            // SETA POLITICA DE TENTATIVA - 1x
            int socketTimeout = 0;//0 segundos
            // Same retry policy as the other two requests.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1);
            stringRequest.setRetryPolicy(policy);
            FcmVolley.getInstance(mContext).addToRequestQueue(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showError(mContext, view, "ERRO: " + e.getMessage());
        }

    }

    public void ocultarTeclado(View view) {
        // Hides the soft keyboard using the window token of the clicked view, with flags 0; both
        // buttons call this before sending anything.
        InputMethodManager inputManager = (InputMethodManager) Configuracoes.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
