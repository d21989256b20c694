/*
 * Shows a list of image URLs as thumbnail cards and keeps one selected position, drawn with a
 * thicker stroke and full opacity while the others are faded. Each card loads its image through
 * ImageLoader. setItems replaces the list and resets the selection when it falls past the end.
 * Tapping a card moves the selection, redraws the old and new cards, and passes the chosen URL to
 * the listener.
 */
package com.prinolio.prinolio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class MiniaturasAdapter extends RecyclerView.Adapter<MiniaturasAdapter.ViewHolder> {

    public interface OnMiniClick { void onClick(String url); }

    private final List<String> urls = new ArrayList<>();
    private int selectedPos = 0;
    private final OnMiniClick listener;

    public MiniaturasAdapter(OnMiniClick listener) {
        this.listener = listener;
    }

    public void setItems(List<String> nuevas) {
        urls.clear();
        if (nuevas != null) urls.addAll(nuevas);
        // Keeps selectedPos inside the new list, so it never points past the end. With an empty
        // list it becomes 0, which no row matches.
        if (selectedPos >= urls.size()) selectedPos = 0;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cli_miniatura, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int pos) {
        String url = urls.get(pos);
        h.bind(url, pos == selectedPos, v -> {
            // The previous selection is read before the update so both rows can be rebound. For
            // example, moving from 0 to 2 refreshes rows 0 and 2.
            int old = selectedPos;
            if (h.getAdapterPosition() == RecyclerView.NO_POSITION) return;// evita IndexOutOfBounds si cambió la lista
            selectedPos = h.getAdapterPosition();

            notifyItemChanged(old);
            notifyItemChanged(selectedPos);
            // The URL is read from the current list at the adapter position rather than taken from
            // bind time, so it matches the row after list changes.
            if (listener != null) listener.onClick(urls.get(selectedPos));
        });
    }

    //Muestra todos los items que hay
    @Override
    public int getItemCount() {
        return urls.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgMini;
        MaterialCardView cardRoot;
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgMini = itemView.findViewById(R.id.imgMini);
            cardRoot = (MaterialCardView) itemView;
        }
        void bind(String url, boolean selected, View.OnClickListener click) {
            ImageLoader.cargarImagen(itemView.getContext(), url, imgMini);
            cardRoot.setStrokeWidth(selected ? 3 : 1);
            cardRoot.setAlpha(selected ? 1f : 0.8f);
            itemView.setOnClickListener(click);
        }
    }
}
