package br.com.calrezo.coletor;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.util.DBManager;

import java.util.HashMap;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Map of one inspection, given by the "_tipo" (TIPO_VISTORIA: "1" avulsa, "2" agendada) and
 * "_codigo" extras: a marker for each collected point and, for a scheduled inspection with a
 * location, one there too. The map centres on the first marker.
 */
public class VistoriaMapa extends AppCompatActivity {

    MapView map;
    private DBManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid reads its settings, among them the user agent its tile requests carry, before
        // the map is inflated.
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
        Configuration.getInstance().setUserAgentValue(getPackageName());
        setContentView(R.layout.activity_vistoria_mapa);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);
        View v = getSupportActionBar().getCustomView();
        v.findViewById(R.id.btn_voltar).setVisibility(View.VISIBLE);
        v.findViewById(R.id.btn_voltar).setOnClickListener(view -> finish());

        dbManager = new DBManager(this);
        dbManager.open();

        String strTipo = getIntent().getStringExtra("_tipo");
        String strCodigo = getIntent().getStringExtra("_codigo");

        map = findViewById(R.id.map);
        map.setMultiTouchControls(true);
        map.getController().setZoom(17.0);

        if (strTipo.equals("2")) {
            adicionarMarcador(dbManager.getValueFromKey("tbl_vistorias", "ID", "LATITUDE", strCodigo),
                    dbManager.getValueFromKey("tbl_vistorias", "ID", "LONGITUDE", strCodigo), "Local da vistoria");
        }
        for (HashMap<String, String> ponto : dbManager.getListaPontos(strCodigo, strTipo)) {
            adicionarMarcador(ponto.get("latitude"), ponto.get("longitude"), ponto.get("datahora"));
        }
    }

    /**
     * A point without coordinates gets no marker.
     */
    private void adicionarMarcador(String strLatitude, String strLongitude, String strTitulo) {
        if (TextUtils.isEmpty(strLatitude) || TextUtils.isEmpty(strLongitude)) {
            return;
        }
        GeoPoint ponto = new GeoPoint(Double.parseDouble(strLatitude), Double.parseDouble(strLongitude));
        if (map.getOverlays().isEmpty()) {
            map.getController().setCenter(ponto);
        }
        Marker marker = new Marker(map);
        marker.setPosition(ponto);
        marker.setTitle(strTitulo);
        map.getOverlays().add(marker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        map.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        map.onPause();
    }

    @Override
    protected void onDestroy() {
        dbManager.close();
        super.onDestroy();
    }
}
