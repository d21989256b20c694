/*
 * Shows a list of EmpTamano entries as rows with name, id, slice range and active state, plus a
 * switch, an edit button and a delete button. The edit and delete permissions are fixed when the
 * adapter is built. setData and remove change the adapter's own list and redraw every row.
 * onBindViewHolder wires each row's controls to the TamanoActionListener, or shows a permission
 * toast when the action is not allowed.
 */
package com.prinolio.prinolio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.List;

public class EmpTamanosAdapter extends RecyclerView.Adapter<EmpTamanosAdapter.ViewHolder> {

    /**
     * setData copies the caller's entries in, so adding to or removing from the caller's list
     * afterwards does not change the rows shown.
     */
    private final List<EmpTamano> data = new ArrayList<>();
    private final boolean canEdit, canDelete;
    private final TamanoActionListener listener;

    public interface TamanoActionListener {
        void onToggleActivo(EmpTamano item, boolean nuevoEstado);
        void onEditar(EmpTamano item);
        void onEliminar(EmpTamano item);
    }

    public EmpTamanosAdapter(boolean canEdit, boolean canDelete, TamanoActionListener l) {
        this.canEdit   = canEdit;
        this.canDelete = canDelete;
        this.listener  = l;
    }

    public void setData(List<EmpTamano> list) {
        data.clear();
        // A null list leaves the adapter empty.
        if (list != null) data.addAll(list);
        notifyDataSetChanged();
    }

    public void remove(EmpTamano t) {
        // Matching uses EmpTamano's equals; if nothing matches, no entry is removed but all rows
        // still redraw.
        data.remove(t);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_emp_tamano, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int pos) {
        EmpTamano t = data.get(pos);

        h.txtNombre.setText(t.getNombre());
        h.txtId    .setText("ID " + t.getIdTamano());
        h.txtRango .setText(t.getMinReb() + "–" + t.getMaxReb() + " rebanadas");

        // Switch
        h.switchActivo.setOnCheckedChangeListener(null);
        // The old listener was cleared first, so a recycled row's previous listener does not fire
        // for this item when the checked state is set.
        h.switchActivo.setChecked(t.isActivo());
        h.txtEstado.setText(t.isActivo() ? "Activo" : "Inactivo");
        h.txtEstado.setBackgroundResource(
                t.isActivo() ? R.drawable.st_btn_chip_activo
                        : R.drawable.st_btn_chip_inactivo);

        // Disallowed controls stay visible and clickable at half opacity; the handlers below
        // refuse the action.
        float aEdit = canEdit   ? 1f : .5f;
        float aDel  = canDelete ? 1f : .5f;
        h.switchActivo.setAlpha(aEdit);
        h.btnEditar   .setAlpha(aEdit);
        h.btnEliminar .setAlpha(aDel);

        h.switchActivo.setOnCheckedChangeListener((b, checked) -> {
            if (!canEdit) {
                Toast.makeText(b.getContext(),
                        "No tienes permisos para editar tamaños.",
                        Toast.LENGTH_SHORT).show();
                // The switch has already flipped on screen, but t.isActivo() is unchanged, so
                // rebinding the row flips it back. NO_POSITION means the row is no longer bound,
                // so there is nothing to rebind.
                int p = h.getBindingAdapterPosition();
                if (p != RecyclerView.NO_POSITION) notifyItemChanged(p);
                return;
            }
            // The item is updated before the listener runs, so a later rebind shows the new state
            // even if the listener does nothing.
            t.setActivo(checked);
            if (listener != null) listener.onToggleActivo(t, checked);
        });

        h.btnEditar.setOnClickListener(v -> {
            if (!canEdit) {
                Toast.makeText(v.getContext(),
                        "No tienes permisos para editar tamaños.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (listener != null) listener.onEditar(t);
        });

        h.btnEliminar.setOnClickListener(v -> {
            if (!canDelete) {
                Toast.makeText(v.getContext(),
                        "No tienes permisos para eliminar tamaños.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The row stays on screen until remove or setData is called.
            if (listener != null) listener.onEliminar(t);
        });
    }

    @Override public int getItemCount() { return data.size(); }

    /**
     * Looks up each child view once per inflated row, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNombre, txtId, txtEstado, txtRango;
        SwitchMaterial switchActivo;
        ImageButton btnEditar, btnEliminar;

        ViewHolder(@NonNull View v) {
            super(v);
            txtNombre    = v.findViewById(R.id.txtNombreTamano);
            txtId        = v.findViewById(R.id.txtIdTamano);
            txtEstado    = v.findViewById(R.id.txtEstadoTamano);
            txtRango     = v.findViewById(R.id.txtRangoReb);
            switchActivo = v.findViewById(R.id.switchActivoTamano);
            btnEditar    = v.findViewById(R.id.btnEditarTamano);
            btnEliminar  = v.findViewById(R.id.btnEliminarTamano);
        }
    }
}
