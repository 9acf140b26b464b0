/*
 * Fills list rows from a list of string maps: getCount reports the list size, and getView puts six
 * text fields and three buttons into a row that is either recycled or newly inflated. Each button
 * starts a different activity and passes the map's "id" value under "_codigo", so a row's text and
 * its actions come from the same map. Row backgrounds alternate by position.
 */
package br.com.calrezo.coletor.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import br.com.calrezo.coletor.R;
import br.com.calrezo.coletor.VistoriaAgendadaForm;
import br.com.calrezo.coletor.VistoriaMapa;
import br.com.calrezo.coletor.VistoriaMenu;

import java.util.ArrayList;
import java.util.HashMap;

public class VistoriaAgendadaAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Kept by reference, not copied, so getCount and getView see the caller's current list; each
     * entry must be a map holding the keys read in getView.
     */
    private ArrayList<HashMap<String, String>> itensLista;

    public VistoriaAgendadaAdapter(Context c, ArrayList<HashMap<String, String>> d) {
        mContext = c;
        itensLista = d;
    }

    public int getCount() {
        return itensLista.size();
    }

    /**
     * Every position gives null here, and getItemId gives 0, so rows are read only through
     * itensLista inside this class.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled convertView keeps whatever the previous row set on it, so every text,
        // listener and background below is assigned again on each call.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.activity_vistoria_agendada_listview, null);
        }

        TextView txtTitulo = (TextView) convertView.findViewById(R.id.txt_titulo);
        TextView txtRelatoSolicitante = (TextView) convertView.findViewById(R.id.txt_relato_solicitante);
        TextView txtRelatoVistoria = (TextView) convertView.findViewById(R.id.txt_relato_vistoria);
        TextView txtCodigo = (TextView) convertView.findViewById(R.id.txt_codigo);
        TextView txtRelatoObservacoes = (TextView) convertView.findViewById(R.id.txt_relato_observacoes);
        TextView txtData = (TextView) convertView.findViewById(R.id.txt_data);

        /*
         * Setando os dados na view listview
         */
        txtTitulo.setText(itensLista.get(position).get("descricao"));
        txtRelatoSolicitante.setText(itensLista.get(position).get("relato_solicitante"));
        txtRelatoVistoria.setText(itensLista.get(position).get("relato_vistoria"));
        // The shown code comes from "protocolo", while the buttons send the "id" value, so for one
        // row the two can differ.
        txtCodigo.setText(itensLista.get(position).get("protocolo"));
        txtData.setText(itensLista.get(position).get("datahora"));
        txtRelatoObservacoes.setText(itensLista.get(position).get("observacoes"));

        Button btnEditar = (Button) convertView.findViewById(R.id.BTN_EDITAR);
        Button btnMapa = (Button) convertView.findViewById(R.id.BTN_MAPA);
        Button btnOpcoes = (Button) convertView.findViewById(R.id.BTN_OPCOES);

        // Listeners are replaced on every call and each one captures the final position, so a
        // click acts on the row this view shows now, not a row it showed before it was recycled.
        btnEditar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(mContext, VistoriaAgendadaForm.class);
                Bundle params = new Bundle();
                params.putString("_codigo", itensLista.get(position).get("id"));
                i.putExtras(params);
                mContext.startActivity(i);
            }
        });

        btnMapa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(mContext, VistoriaMapa.class);
                Bundle params = new Bundle();
                // This adapter sends "2" under "_tipo"; the other inspection list adapter sends
                // "1" with the same key to the same activity.
                params.putString("_tipo", "2");
                params.putString("_codigo", itensLista.get(position).get("id"));
                i.putExtras(params);
                mContext.startActivity(i);
            }
        });

        btnOpcoes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(mContext, VistoriaMenu.class);
                Bundle params = new Bundle();
                // The options screen gets the text "vistoria" as its type here, where the other
                // adapter sends "avulsa".
                params.putString("_tipo", "vistoria");
                params.putString("_codigo", itensLista.get(position).get("id"));
                i.putExtras(params);
                mContext.startActivity(i);
            }
        });

        /*
         *  alterar a cor do linha para melhor destaque
         */
        if (position % 2 == 0) {
            // Positions 0, 2 and 4 get light grey, and 1, 3 and 5 get white; both branches set a
            // colour so a recycled view never keeps the previous row's colour.
            convertView.setBackgroundResource(R.color.cor_cinza_claro);
        } else {
            convertView.setBackgroundResource(R.color.white);
        }

        return convertView;
    }
}
