/*
 * Lists employee products in a RecyclerView. Each card shows the id, category, dates, name, pizza
 * type, detail, price, up to three images, visible and featured switches, and edit and delete
 * buttons. originalList holds everything given through the constructor or setData, filteredList
 * holds what is shown, and filter rebuilds the second from the first. User actions go to a
 * ProductoActionListener. The edit permission gates the switches and the edit button, the delete
 * permission gates the delete button, and a denied action shows a toast instead of calling the
 * listener.
 */
package com.prinolio.prinolio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.List;

public class EmpProductosAdapter extends RecyclerView.Adapter<EmpProductosAdapter.ViewHolder> {

    /**
     * Every callback receives the bound product object itself; onClickImagen also gets the image
     * slot, 0 to 2.
     */
    public interface ProductoActionListener {
        void onToggleVisible(EmpProducto producto, boolean nuevoValor);
        void onToggleDestacado(EmpProducto producto, boolean nuevoValor);
        void onEditar(EmpProducto producto);
        void onEliminar(EmpProducto producto);
        void onClickProducto(EmpProducto producto);
        void onClickImagen(EmpProducto producto, int indexImagen);
    }

    /**
     * Full data set used as the source for filter, while filteredList backs getItemCount and
     * binding.
     */
    private final List<EmpProducto> originalList = new ArrayList<>();
    private final List<EmpProducto> filteredList = new ArrayList<>();

    /**
     * Both permissions are fixed for the adapter's lifetime; a permission change needs a new
     * adapter.
     */
    private final boolean canEdit;
    private final boolean canDelete;
    private final ProductoActionListener listener;

    public EmpProductosAdapter(List<EmpProducto> data,
                               boolean canEdit,
                               boolean canDelete,
                               ProductoActionListener listener) {
        // The caller's elements are copied into both lists, so later changes to the caller's list
        // are not seen until setData.
        if (data != null) {
            originalList.addAll(data);
            filteredList.addAll(data);
        }
        this.canEdit = canEdit;
        this.canDelete = canDelete;
        this.listener = listener;
    }

    /**
     * Replacing the data drops any active filter, because both lists receive the full new set.
     */
    public void setData(List<EmpProducto> data) {
        originalList.clear();
        filteredList.clear();
        if (data != null) {
            originalList.addAll(data);
            filteredList.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * The item is removed from both lists by equals, so it stays gone after a later filter; the
     * whole list is then refreshed.
     */
    public void remove(EmpProducto producto) {
        if (producto == null) return;
        originalList.remove(producto);
        filteredList.remove(producto);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_emp_producto, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int position) {

        // The position indexes the filtered list, not the full one.
        EmpProducto p = filteredList.get(position);

        // ---- ID en parte superior: #1, #2, ...
        h.txtId.setText("#" + p.getId());

        // ---- Categoría (Pizza, Bebidas, etc.)
        String cat = (p.getCategoria() != null) ? p.getCategoria() : "";
        // cat also drives the pizza check below.
        h.txtCategoria.setText(cat);

        // ---- Fechas de creación / actualización
        String fCre = (p.getFechaCreacion() != null && !p.getFechaCreacion().isEmpty())
                ? p.getFechaCreacion()
                : "-";
        // A null or empty date shows "-".
        String fAct = (p.getFechaActualizacion() != null && !p.getFechaActualizacion().isEmpty())
                ? p.getFechaActualizacion()
                : "-";

        h.txtFechaCreacion.setText("Creación: " + fCre);
        h.txtFechaActualizacion.setText("Actualización: " + fAct);

        // ---- Básicos
        h.txtNombre.setText(p.getNombre() != null ? p.getNombre() : "");

        String tipo = (p.getTipo() != null) ? p.getTipo().trim() : "";
        // Only a category equal to "pizza", ignoring case, counts; "Pizzas" does not.
        boolean esPizza = "pizza".equalsIgnoreCase(cat);

        // ---- Solo mostrar “Tipo” si es PIZZA y tiene algun dato
        if (esPizza && !tipo.isEmpty()) {
            h.txtTipoLabel.setVisibility(View.VISIBLE);
            h.txtTipo.setVisibility(View.VISIBLE);
            h.txtTipo.setText(tipo);
        } else {
            h.txtTipoLabel.setVisibility(View.GONE);
            h.txtTipo.setVisibility(View.GONE);
            h.txtTipo.setText("");
        }

        h.txtDetalle.setText(p.getDetalle() != null ? p.getDetalle() : "");
        // Formats with the default locale: 12.5 becomes "$12.50" where the decimal mark is a dot
        // and "$12,50" where it is a comma.
        h.txtPrecio.setText(String.format("$%.2f", p.getPrecio()));

        // ===================== Imágenes (hasta 3) =====================

        List<String> rutas = p.getImagenesRutas();
        if (rutas == null) rutas = new ArrayList<>();

        ImageView[] targets = {h.img1, h.img2, h.img3};

        // Primero reseteamos todas
        for (ImageView iv : targets) {
            iv.setVisibility(View.GONE);
            iv.setImageResource(R.drawable.ic_image);
            iv.setOnClickListener(null);
        }

        // Paths after the third are ignored; with five paths only indices 0 to 2 are shown.
        for (int i = 0; i < rutas.size() && i < 3; i++) {
            final int index = i;
            String ruta = rutas.get(i);
            String urlCompleta = Constantes.getUrlImagenProducto(ruta);

            ImageView target = targets[i];
            target.setVisibility(View.VISIBLE);

            // A null or blank URL keeps the placeholder, but the slot stays visible and clickable.
            if (urlCompleta != null && !urlCompleta.trim().isEmpty()) {
                ImageLoader.cargarImagen(
                        target.getContext(),
                        urlCompleta,
                        target
                );
            } else {
                target.setImageResource(R.drawable.ic_image);
            }

            // index is captured per slot, so the listener learns which of the three images was
            // tapped.
            target.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClickImagen(p, index);
                }
            });
        }

        // Si no hay imágenes, aseguramos que al menos img1 se vea con placeholder
        if (rutas.isEmpty()) {
            // With no paths, img1 shows the placeholder with no click listener.
            h.img1.setVisibility(View.VISIBLE);
            h.img1.setImageResource(R.drawable.ic_image);
        }

        // ===================== Switches visible / destacado =====================

        h.switchVisible.setOnCheckedChangeListener(null);
        h.switchDestacado.setOnCheckedChangeListener(null);

        h.switchVisible.setChecked(p.isVisible());
        h.switchDestacado.setChecked(p.isDestacado());

        // Half opacity marks the switches as read-only, but they still toggle, so each listener
        // checks canEdit itself.
        float alphaSwitch = canEdit ? 1.0f : 0.5f;
        h.switchVisible.setAlpha(alphaSwitch);
        h.switchDestacado.setAlpha(alphaSwitch);

        h.switchVisible.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!canEdit) {
                Toast.makeText(buttonView.getContext(),
                        "No tienes permisos para editar productos.",
                        Toast.LENGTH_SHORT).show();
                // After a denied toggle the product is unchanged, so rebinding this position puts
                // the switch back to the stored value. This is skipped when the holder has no
                // bound position.
                int pos = h.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    notifyItemChanged(pos);
                }
                return;
            }
            // The model is updated before the listener runs, so any later rebind shows the new
            // state.
            p.setVisible(isChecked);
            if (listener != null) listener.onToggleVisible(p, isChecked);
        });

        h.switchDestacado.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!canEdit) {
                Toast.makeText(buttonView.getContext(),
                        "No tienes permisos para editar productos.",
                        Toast.LENGTH_SHORT).show();
                int pos = h.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    notifyItemChanged(pos);
                }
                return;
            }
            p.setDestacado(isChecked);
            if (listener != null) listener.onToggleDestacado(p, isChecked);
        });

        // ===================== Botones editar / eliminar =====================

        h.btnEditar.setAlpha(canEdit ? 1f : 0.5f);
        // Dimmed buttons stay clickable so that a denied tap can show its toast.
        h.btnEliminar.setAlpha(canDelete ? 1f : 0.5f);

        h.btnEditar.setOnClickListener(v -> {
            if (!canEdit) {
                Toast.makeText(v.getContext(),
                        "No tienes permisos para editar productos.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (listener != null) listener.onEditar(p);
        });

        h.btnEliminar.setOnClickListener(v -> {
            if (!canDelete) {
                Toast.makeText(v.getContext(),
                        "No tienes permisos para eliminar productos.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (listener != null) listener.onEliminar(p);
        });

        // Click en toda la card
        h.itemView.setOnClickListener(v -> {
            // A click on the whole card is not gated by any permission.
            if (listener != null) listener.onClickProducto(p);
        });
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    // ===================== filtro por búsqueda =====================

    public void filter(String query) {
        // Matches a case-insensitive substring in the name, category or detail; a null or blank
        // query restores the full list. For example, " PIZ " becomes "piz", which matches category
        // "Pizza".
        filteredList.clear();
        if (query == null || query.trim().isEmpty()) {
            filteredList.addAll(originalList);
        } else {
            String q = query.toLowerCase().trim();
            for (EmpProducto p : originalList) {
                if ((p.getNombre() != null && p.getNombre().toLowerCase().contains(q)) ||
                        (p.getCategoria() != null && p.getCategoria().toLowerCase().contains(q)) ||
                        (p.getDetalle() != null && p.getDetalle().toLowerCase().contains(q))) {
                    filteredList.add(p);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up all card views once per inflated item. Of the label views, binding changes only
     * txtTipoLabel.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView img1, img2, img3;

        TextView txtId;
        TextView txtCategoria;
        TextView txtFechaCreacion;
        TextView txtFechaActualizacion;

        TextView txtNombreLabel;
        TextView txtNombre;

        TextView txtTipoLabel;
        TextView txtTipo;
        TextView txtDetalleLabel;
        TextView txtDetalle;
        TextView txtPrecioLabel;
        TextView txtPrecio;

        SwitchMaterial switchVisible;
        SwitchMaterial switchDestacado;

        AppCompatImageButton btnEditar;
        AppCompatImageButton btnEliminar;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            img1 = itemView.findViewById(R.id.imgProducto1);
            img2 = itemView.findViewById(R.id.imgProducto2);
            img3 = itemView.findViewById(R.id.imgProducto3);

            txtId                 = itemView.findViewById(R.id.txtIdProducto);
            txtCategoria          = itemView.findViewById(R.id.txtCategoriaProducto);
            txtFechaCreacion      = itemView.findViewById(R.id.txtFechaCreacion);
            txtFechaActualizacion = itemView.findViewById(R.id.txtFechaActualizacion);

            txtNombreLabel        = itemView.findViewById(R.id.txtNombreLabel);
            txtNombre             = itemView.findViewById(R.id.txtNombreProducto);

            txtTipoLabel          = itemView.findViewById(R.id.txtTipoLabel);
            txtTipo               = itemView.findViewById(R.id.txtTipoProducto);
            txtDetalleLabel       = itemView.findViewById(R.id.txtDetalleLabel);
            txtDetalle            = itemView.findViewById(R.id.txtDetalleProducto);
            txtPrecioLabel        = itemView.findViewById(R.id.txtPrecioLabel);
            txtPrecio             = itemView.findViewById(R.id.txtPrecioProducto);

            switchVisible         = itemView.findViewById(R.id.switchVisible);
            switchDestacado       = itemView.findViewById(R.id.switchDestacado);

            btnEditar             = itemView.findViewById(R.id.btnEditarProducto);
            btnEliminar           = itemView.findViewById(R.id.btnEliminarProducto);
        }
    }
}
