/*
 * Shows one row per map in a list, with three text fields read from the keys "datahora",
 * "latitude" and "longitude". The rows have no buttons, and their backgrounds alternate between
 * two colours by position.
 */
package br.com.calrezo.coletor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.calrezo.coletor.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter para os pontos coletados da vistoria
 */
public class VistoriaPontosAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference, so the row count is the caller's current list size.
     */
    private ArrayList<HashMap<String, String>> itensLista;

    public VistoriaPontosAdapter(Context c, ArrayList<HashMap<String, String>> d) {
        mContext = c;
        itensLista = d;
    }

    public int getCount() {
        return itensLista.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the previous texts and colour, and both are overwritten
        // below.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.activity_vistoria_pontos_coletados_listview, null);
        }

        TextView txtDatahora = (TextView) convertView.findViewById(R.id.txt_datahora);
        TextView txtLatitude = (TextView) convertView.findViewById(R.id.txt_latitude);
        TextView txtLongitude = (TextView) convertView.findViewById(R.id.txt_longitude);


        /*
         * Setando os dados na view listview
         */
        txtDatahora.setText(itensLista.get(position).get("datahora"));
        // Latitude and longitude appear exactly as the stored strings, with no number formatting.
        txtLatitude.setText(itensLista.get(position).get("latitude"));
        txtLongitude.setText(itensLista.get(position).get("longitude"));

        /*
         *  alterar a cor do linha para melhor destaque
         */
        if (position % 2 == 0) {
            // Position 0 is light grey, position 1 white, and so on in turn; both branches run so
            // that no recycled colour survives.
            convertView.setBackgroundResource(R.color.cor_cinza_claro);
        } else {
            convertView.setBackgroundResource(R.color.white);
        }

        return convertView;
    }
}
