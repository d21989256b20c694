/*
 * Renders each cart item as an item_cli_carrito row and passes button taps to a Listener. The
 * adapter never changes quantities or removes items itself: the listener does that and then hands
 * the list back through setItems so the rows are redrawn. Each row shows or hides its optional
 * chips, its halves text and its note button from the item's fields, and its buttons call the
 * listener with that row's item.
 */
package com.prinolio.prinolio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.util.List;

public class CliCarritoAdapter extends RecyclerView.Adapter<CliCarritoAdapter.ViewHolder> {

    /**
     * Each callback receives the same CarritoItem object held in the list, not a copy.
     */
    public interface Listener {
        void onInc(CarritoItem it);
        void onDec(CarritoItem it);
        void onRemove(CarritoItem it);

        // Ver producto
        void onVerProducto(CarritoItem it);

        // Ver nota
        void onVerNota(CarritoItem it);
    }

    /**
     * Can be null, in which case getItemCount reports 0 and no rows are bound.
     */
    private List<CarritoItem> items;
    private final Listener listener;

    public CliCarritoAdapter(List<CarritoItem> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Swaps in the new list and rebinds every visible row with no diffing, so changes made to a
     * list are shown only after this call or some other notify call.
     */
    public void setItems(List<CarritoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cli_carrito, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int position) {
        CarritoItem it = items.get(position);

        // ✅ Nombre (si es personalizada -> "Pizza personalizada")
        if (it.isPersonalizada()) {
            h.txtNombre.setText("Pizza personalizada");
        } else {
            h.txtNombre.setText(it.nombre);
        }

        h.txtIngredientes.setText(it.ingredientes != null ? it.ingredientes : "");

        // ✅ Chip rebanadas (solo si viene)
        if (it.rebanadas > 0) {
            // Every optional view is set to both VISIBLE and GONE across its branches, because
            // holders are reused and a chip left visible from an earlier item would otherwise show
            // on this row.
            h.txtRebanadasChip.setText(it.rebanadas + " rebanadas");
            h.txtRebanadasChip.setVisibility(View.VISIBLE);
        } else {
            h.txtRebanadasChip.setVisibility(View.GONE);
        }

        // ✅ MITADES (despiece) opcional
        if (it.isPersonalizada() && it.mitadesText != null && !it.mitadesText.trim().isEmpty()) {
            h.txtMitades.setText(it.mitadesText.trim());
            h.txtMitades.setVisibility(View.VISIBLE);
        } else {
            h.txtMitades.setVisibility(View.GONE);
        }

        // ✅ Tamaño (solo si viene)
        if (it.tamano != null && !it.tamano.trim().isEmpty()) {
            h.txtTamanoChip.setText("Tamaño: " + it.tamano.trim());
            h.txtTamanoChip.setVisibility(View.VISIBLE);
        } else {
            h.txtTamanoChip.setVisibility(View.GONE);
        }

        // %.0f rounds to whole units, so a price of 129.5 prints as "$130", and the subtotal is
        // printed as stored rather than recomputed from price times quantity.
        h.txtPrecioUnit.setText(String.format("Precio unitario: $%.0f", it.precioUnit));
        h.txtCantidad.setText(String.valueOf(it.cantidad));
        h.txtSubtotal.setText(String.format("Subtotal: $%.0f", it.subtotal));

        ImageLoader.cargarImagen(h.itemView.getContext(), it.imagenUrl, h.imgProducto);

        // At a quantity of 1 or less the minus button is disabled and dimmed, so the delete button
        // is the only way to drop an item.
        if (it.cantidad > 1) {
            h.btnMenos.setEnabled(true);
            h.btnMenos.setAlpha(1f);
        } else {
            h.btnMenos.setEnabled(false);
            h.btnMenos.setAlpha(0.35f);
        }

        h.btnMas.setEnabled(true);
        h.btnMas.setAlpha(1f);

        // ✅ Nota (solo personalizadas con nota)
        if (it.isPersonalizada() && it.nota != null && !it.nota.trim().isEmpty()) {
            h.btnVerNota.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind, and cleared in the else branch, so a reused
            // row cannot fire for the item it showed before.
            h.btnVerNota.setOnClickListener(v -> {
                if (listener != null) listener.onVerNota(it);
            });
        } else {
            h.btnVerNota.setVisibility(View.GONE);
            h.btnVerNota.setOnClickListener(null);
        }

        h.btnMas.setOnClickListener(v -> { if (listener != null) listener.onInc(it); });
        // The quantity check is repeated here because it reads the item at tap time, which can
        // differ from when the button was enabled.
        h.btnMenos.setOnClickListener(v -> { if (listener != null && it.cantidad > 1) listener.onDec(it); });
        h.btnEliminar.setOnClickListener(v -> { if (listener != null) listener.onRemove(it); });

        // ✅ Ver producto
        h.btnVerProducto.setOnClickListener(v -> { if (listener != null) listener.onVerProducto(it); });
    }

    @Override public int getItemCount() { return items != null ? items.size() : 0; }

    /**
     * Looks up every child view once per inflated row, so binding only sets values on views it
     * already holds.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgProducto;

        TextView txtNombre;

        // chips
        TextView txtTamanoChip;
        TextView txtRebanadasChip;

        // despiece mitades (si aplica)
        TextView txtMitades;

        TextView txtIngredientes, txtPrecioUnit, txtCantidad, txtSubtotal;

        ImageButton btnMenos, btnMas, btnVerProducto, btnEliminar;
        Chip btnVerNota;

        ViewHolder(@NonNull View v) {
            super(v);
            imgProducto = v.findViewById(R.id.imgProducto);

            txtNombre = v.findViewById(R.id.txtNombre);

            txtTamanoChip = v.findViewById(R.id.txtTamanoChip);
            txtRebanadasChip = v.findViewById(R.id.txtRebanadasChip);

            txtMitades = v.findViewById(R.id.txtMitades);

            txtIngredientes = v.findViewById(R.id.txtIngredientes);
            txtPrecioUnit = v.findViewById(R.id.txtPrecioUnit);
            txtCantidad = v.findViewById(R.id.txtCantidad);
            txtSubtotal = v.findViewById(R.id.txtSubtotal);

            btnMenos = v.findViewById(R.id.btnMenos);
            btnMas = v.findViewById(R.id.btnMas);
            btnVerProducto = v.findViewById(R.id.btnVerProducto);
            btnEliminar = v.findViewById(R.id.btnEliminar);
            btnVerNota = v.findViewById(R.id.btnVerNota);
        }
    }
}
