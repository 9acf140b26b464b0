/*
 * Feeds a ListView with one row per city map, showing its "descricao" value as the row title.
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

public class CidadesAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Held by reference and not copied, so the row count and content always follow this list.
     */
    private ArrayList<HashMap<String, String>> itensLista;

    public CidadesAdapter(Context context, ArrayList<HashMap<String, String>> itens) {
        mContext = context;
        itensLista = itens;
    }

    @Override
    public int getCount() {
        return itensLista.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns no item, and getItemId returns 0 for every position; rows are read only from
        // itensLista inside getView.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {

        // A recycled row view is reused as is and only a null one is inflated; the title is set on
        // every call, so no old text remains.
        if (view == null) {

            final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            view = layoutInflater.inflate(R.layout.activity_cidades_listview, null);

        }

        final TextView txtTitulo = (TextView) view.findViewById(R.id.txt_titulo);
        final TextView txtSubtitulo = (TextView) view.findViewById(R.id.txt_subtitulo);

        txtTitulo.setText(itensLista.get(index).get("descricao"));

        return view;
    }

}
