/*
 * Binds a list of sales to scrollable cards, each showing an id chip, the date, payment and pickup
 * labels, minutes elapsed, customer contact, one row per line item, the total and a colored status
 * pill. The caller owns all data changes: it passes the list in, replaces it with setData or
 * removes a sale with remove, and gets every user action back through VentaActionListener. The
 * card never edits a sale itself. Status changes go through a dialog that reports only a real
 * change. The canEdit and canDelete flags are fixed at construction and only affect how the edit
 * and delete buttons look and act.
 */
package com.prinolio.prinolio;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The row list is shared by every method here and read by position in onBindViewHolder, so it must
 * only change through setData or remove, which also send the matching notify call.
 */
public class EmpVentasAdapter extends RecyclerView.Adapter<EmpVentasAdapter.VentaViewHolder> {

    private final Context context;
    /**
     * Starts as an empty list so that a null initial list still gives a valid, empty adapter.
     */
    private List<EmpVenta> ventas = new ArrayList<>();
    private final boolean canEdit;
    private final boolean canDelete;

    /**
     * May be null; each click handler in bind checks for null before calling it, and the status
     * dialog is only opened when it is set.
     */
    private final VentaActionListener listener;

    /**
     * The callbacks the cards raise. The adapter does no work beyond showing Toast messages for
     * blocked actions.
     */
    public interface VentaActionListener {
        void onVerTicket(EmpVenta v);
        void onWhatsApp(EmpVenta v);
        void onCambiarEstado(EmpVenta v, String nuevoEstado);
        void onEliminar(EmpVenta v);
        void onVerNota(String itemTitulo, String notaPersonal);
    }

    /**
     * A non-null listaInicial is kept as the same object, not copied, so later setData and remove
     * calls also change the caller's list.
     */
    public EmpVentasAdapter(Context ctx,
                            List<EmpVenta> listaInicial,
                            boolean canEdit,
                            boolean canDelete,
                            VentaActionListener listener) {
        this.context = ctx;
        if (listaInicial != null) {
            this.ventas = listaInicial;
        }
        this.canEdit = canEdit;
        this.canDelete = canDelete;
        this.listener = listener;
    }

    public void setData(List<EmpVenta> nuevas) {
        // Copied first, because nuevas may be the very list this adapter holds.
        List<EmpVenta> copia = nuevas != null ? new ArrayList<>(nuevas) : null;
        // Clearing the held list also empties the caller's list when the constructor kept it. A
        // null argument leaves the adapter empty.
        ventas.clear();
        if (copia != null) {
            ventas.addAll(copia);
        }
        // A full refresh, because the old and new contents are not compared item by item.
        notifyDataSetChanged();
    }

    /**
     * indexOf matches with equals, so only the first equal sale is removed, and a sale that isn't
     * in the list is ignored with no notify call.
     */
    public void remove(EmpVenta v) {
        int index = ventas.indexOf(v);
        if (index >= 0) {
            ventas.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Redraws only the card of the given sale when it is found. Otherwise it falls back to a full
     * refresh, so a stale card is never left on screen.
     */
    public void notifyDataChangedFor(EmpVenta v) {
        int index = ventas.indexOf(v);
        if (index >= 0) {
            notifyItemChanged(index);
        } else {
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public VentaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_emp_venta, parent, false);
        return new VentaViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VentaViewHolder holder, int position) {
        EmpVenta v = ventas.get(position);
        holder.bind(v);
    }

    @Override
    public int getItemCount() {
        return ventas.size();
    }

    /**
     * Holds the card's views, looked up once when the card is created. bind refills all of them
     * because a card is reused for other sales as the list scrolls.
     */
    class VentaViewHolder extends RecyclerView.ViewHolder {

        TextView txtIdVenta;
        TextView txtFechaVenta;
        TextView txtMetaVenta;
        TextView txtTiempoVenta;

        TextView txtNombreCliente;
        TextView txtCorreoCliente;
        TextView txtTelCliente;

        TextView txtProductosTitulo;
        LinearLayout layoutProductos;
        TextView txtTotalVenta;

        TextView txtUltimaActualizacion;
        TextView txtEstadoPill;

        MaterialButton btnCambiarEstado;
        ImageButton btnVerTicket;
        ImageButton btnWhatsApp;
        ImageButton btnEliminar;

        VentaViewHolder(@NonNull View itemView) {
            super(itemView);

            txtIdVenta = itemView.findViewById(R.id.txtIdVenta);
            txtFechaVenta = itemView.findViewById(R.id.txtFechaVenta);
            txtMetaVenta = itemView.findViewById(R.id.txtMetaVenta);
            txtTiempoVenta = itemView.findViewById(R.id.txtTiempoVenta);

            txtNombreCliente = itemView.findViewById(R.id.txtNombreCliente);
            txtCorreoCliente = itemView.findViewById(R.id.txtCorreoCliente);
            txtTelCliente = itemView.findViewById(R.id.txtTelCliente);

            txtProductosTitulo = itemView.findViewById(R.id.txtProductosTitulo);
            layoutProductos = itemView.findViewById(R.id.layoutProductos);
            txtTotalVenta = itemView.findViewById(R.id.txtTotalVenta);

            txtUltimaActualizacion = itemView.findViewById(R.id.txtUltimaActualizacion);
            txtEstadoPill = itemView.findViewById(R.id.txtEstadoPill);

            btnCambiarEstado = itemView.findViewById(R.id.btnCambiarEstado);
            btnVerTicket = itemView.findViewById(R.id.btnVerTicket);
            btnWhatsApp = itemView.findViewById(R.id.btnWhatsApp);
            btnEliminar = itemView.findViewById(R.id.btnEliminarVenta);
        }

        void bind(EmpVenta v) {

            txtIdVenta.setText("#" + v.getIdVenta());

            // mutate() gives this chip its own copy of the drawable state, so the tint does not
            // spread to other views that use the same background resource.
            txtIdVenta.setBackgroundResource(R.drawable.bg_chip_destacado);
            txtIdVenta.getBackground().mutate().setTint(
                    ContextCompat.getColor(context, R.color.gold_primary)
            );
            txtIdVenta.setTextColor(
                    ContextCompat.getColor(context, R.color.white)
            );

            String fecha = v.getFechaVenta();
            if (TextUtils.isEmpty(fecha)) {
                fecha = "-";
            }
            txtFechaVenta.setText("Fecha: " + fecha);

            String pagoLabel = formaPagoLabel(v.getFormaPago());
            String retiroLabel = retiroLabel(v.getTipoRetiro());

            // Negative elapsed times are clamped, so a value of -3 shows "Hace 0 min".
            int mins = Math.max(0, v.getMinsTranscurridos());

            txtMetaVenta.setText("Pago: " + pagoLabel + " • Retiro: " + retiroLabel);
            txtTiempoVenta.setText("Hace " + mins + " min");

            txtNombreCliente.setText(
                    TextUtils.isEmpty(v.getClienteNombre())
                            ? "Cliente sin registrar"
                            : v.getClienteNombre()
            );

            String correo = v.getClienteCorreo();
            if (TextUtils.isEmpty(correo)) {
                // The view is hidden when there is no email and shown again otherwise. The VISIBLE
                // branch is needed because a reused card may still be hidden from an earlier sale.
                txtCorreoCliente.setVisibility(View.GONE);
            } else {
                txtCorreoCliente.setVisibility(View.VISIBLE);
                txtCorreoCliente.setText(correo);
            }

            String tel = v.getClienteTelefono();
            txtTelCliente.setText("Tel: " + (TextUtils.isEmpty(tel) ? "—" : tel));

            // Product rows are added as views by hand, so the rows of the previous sale bound to
            // this card must be removed first or they would pile up.
            layoutProductos.removeAllViews();

            List<EmpVentaItem> items = v.getItems();
            if (items != null && !items.isEmpty()) {
                for (int i = 0; i < items.size(); i++) {
                    EmpVentaItem it = items.get(i);

                    String titulo = it.getTitulo();
                    int cantidad = it.getCantidad();
                    double sub = it.getSubtotal();
                    String desc = it.getDescripcion();
                    String tipo = it.getTipoItem();

                    String notaPersonal = null;
                    // The note is pulled out only for items of type "personalizada" (any letter
                    // case), but the note text is removed from the visible description for every
                    // item type.
                    if ("personalizada".equalsIgnoreCase(tipo)) {
                        notaPersonal = extraerNotaPersonal(desc);
                    }

                    String descVisible = limpiarDescripcionSinNota(desc);

                    LinearLayout fila = new LinearLayout(context);
                    fila.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams lpFila = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    // Only rows after the first get a top gap, so the list starts flush with its
                    // title.
                    if (i > 0) {
                        lpFila.topMargin = dpToPx(6);
                    }
                    fila.setLayoutParams(lpFila);

                    LinearLayout colIzq = new LinearLayout(context);
                    colIzq.setOrientation(LinearLayout.VERTICAL);
                    // Width 0 with weight 1 lets the text column take all the width the row has
                    // left after the optional note button, which keeps its natural size at the
                    // right.
                    LinearLayout.LayoutParams lpColIzq = new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f
                    );
                    colIzq.setLayoutParams(lpColIzq);

                    TextView tvLinea = new TextView(context);
                    // Example: title "Hawaiana", quantity 2, subtotal 250 gives "• Hawaiana × 2 —
                    // $250.00". A null title shows "-".
                    tvLinea.setText(
                            "• " + (titulo != null ? titulo : "-")
                                    + " × " + cantidad
                                    + " — $" + String.format("%.2f", sub)
                    );
                    tvLinea.setTextColor(
                            ContextCompat.getColor(context, R.color.gray)
                    );
                    tvLinea.setTextSize(12f);
                    colIzq.addView(tvLinea);

                    // A description that was only a note becomes empty after cleaning, so no
                    // description line is added for it.
                    if (!TextUtils.isEmpty(descVisible)) {
                        TextView tvDesc = new TextView(context);
                        tvDesc.setText(descVisible);
                        tvDesc.setTextColor(
                                ContextCompat.getColor(context, R.color.gray)
                        );
                        tvDesc.setTextSize(11f);
                        LinearLayout.LayoutParams lpDesc = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        lpDesc.topMargin = dpToPx(2);
                        lpDesc.leftMargin = dpToPx(12);
                        tvDesc.setLayoutParams(lpDesc);
                        colIzq.addView(tvDesc);
                    }

                    fila.addView(colIzq);

                    if (!TextUtils.isEmpty(notaPersonal)) {
                        // The theme wrapper applies the secondary button style to a button created
                        // in code, since no XML layout is involved here.
                        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.st_BTN_Secundario);
                        MaterialButton btnNota = new MaterialButton(ctw, null, 0);
                        btnNota.setText("Ver nota");
                        btnNota.setTextSize(11f);
                        btnNota.setAllCaps(false);
                        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        lpBtn.leftMargin = dpToPx(8);
                        // A negative top margin moves the button up to line it up with the first
                        // text line. dpToPx handles negative values the same way.
                        lpBtn.topMargin = dpToPx(-6);
                        btnNota.setLayoutParams(lpBtn);

                        // Effectively final copies so the click lambda can capture them.
                        String notaMostrar = notaPersonal;
                        String tituloDialog = (titulo != null && !titulo.isEmpty())
                                ? "Nota - " + titulo
                                : "Nota de pizza personalizada";

                        btnNota.setOnClickListener(view -> {
                            if (listener != null) {
                                listener.onVerNota(tituloDialog, notaMostrar);
                            }
                        });

                        fila.addView(btnNota);
                    }

                    layoutProductos.addView(fila);
                }
            } else {
                TextView tv = new TextView(context);
                tv.setText("Sin detalle de productos.");
                tv.setTextColor(
                        ContextCompat.getColor(context, R.color.gray)
                );
                tv.setTextSize(12f);
                layoutProductos.addView(tv);
            }

            txtTotalVenta.setText("$" + String.format("%.2f", v.getTotal()) + " MXN");

            String fa = v.getFechaActualizacion();
            if (TextUtils.isEmpty(fa)) {
                fa = "-";
            }
            txtUltimaActualizacion.setText("Últ. actualización: " + fa);

            String estado = v.getEstado();
            // A label sent with the sale takes priority. The local mapping from estado is used
            // only when that label is empty.
            String estadoLabel = !TextUtils.isEmpty(v.getEstadoLabel())
                    ? v.getEstadoLabel()
                    : estadoLabel(estado);

            txtEstadoPill.setText(estadoLabel);
            aplicarEstadoStyle(txtEstadoPill, estado);

            // The comparison is case-sensitive, so only the exact lowercase "cancelada" blocks the
            // ticket and WhatsApp actions and allows delete.
            boolean isCancelada = "cancelada".equals(estado);

            btnCambiarEstado.setEnabled(canEdit);
            btnCambiarEstado.setAlpha(canEdit ? 1f : 0.5f);
            btnCambiarEstado.setOnClickListener(view -> {
                // Guards the click even when the button is disabled. The listener check matters
                // because the dialog calls the listener without checking it again.
                if (!canEdit || listener == null) {
                    return;
                }
                mostrarDialogCambiarEstado(v);
            });

            // The button stays enabled and is only dimmed, so a tap on a canceled sale shows an
            // explanation instead of doing nothing.
            btnVerTicket.setEnabled(true);
            btnVerTicket.setAlpha(isCancelada ? 0.4f : 1f);
            btnVerTicket.setOnClickListener(view -> {
                if (isCancelada) {
                    Toast.makeText(
                            context,
                            "La venta está cancelada. Cambia el estado para ver estas opciones.",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                if (listener != null) {
                    listener.onVerTicket(v);
                }
            });

            // A phone only counts if it contains a digit. "(55) 12-34" becomes "551234" and
            // counts, while "--" becomes "" and does not.
            boolean tieneTelefono =
                    !TextUtils.isEmpty(v.getClienteTelefono())
                            && v.getClienteTelefono().replaceAll("\\D+", "").length() > 0;

            btnWhatsApp.setEnabled(true);
            // Dimmed when either check below would block the tap, so the look matches the click
            // result.
            btnWhatsApp.setAlpha(isCancelada || !tieneTelefono ? 0.4f : 1f);
            btnWhatsApp.setOnClickListener(view -> {
                if (isCancelada) {
                    Toast.makeText(
                            context,
                            "La venta está cancelada. Cambia el estado para ver estas opciones.",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                if (!tieneTelefono) {
                    Toast.makeText(
                            context,
                            "El cliente no tiene teléfono registrado.",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                if (listener != null) {
                    listener.onWhatsApp(v);
                }
            });

            btnEliminar.setEnabled(true);
            // Shown at full strength only for a canceled sale when delete is allowed. Taps on a
            // sale that is not canceled show a message instead of calling the listener.
            btnEliminar.setAlpha(isCancelada && canDelete ? 1f : 0.4f);
            btnEliminar.setOnClickListener(view -> {
                if (!isCancelada) {
                    Toast.makeText(
                            context,
                            "No se puede eliminar la venta si no está cancelada.",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                if (listener != null) {
                    listener.onEliminar(v);
                }
            });
        }

        /**
         * Builds a new dialog on every tap. It preselects the radio button for the sale's current
         * status and reports a status only if it differs from that one.
         */
        private void mostrarDialogCambiarEstado(EmpVenta venta) {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_emp_cambiar_estado);

            TextView txtTitulo = dialog.findViewById(R.id.txtTituloEstado);
            txtTitulo.setText("Cambiar estado");

            MaterialRadioButton rbPendiente = dialog.findViewById(R.id.rbPendiente);
            MaterialRadioButton rbPreparando = dialog.findViewById(R.id.rbPreparando);
            MaterialRadioButton rbLista = dialog.findViewById(R.id.rbLista);
            MaterialRadioButton rbEntregada = dialog.findViewById(R.id.rbEntregada);
            MaterialRadioButton rbCancelada = dialog.findViewById(R.id.rbCancelada);

            String estado = venta.getEstado();
            if ("preparando".equals(estado)) {
                rbPreparando.setChecked(true);
            } else if ("lista".equals(estado)) {
                rbLista.setChecked(true);
            } else if ("entregada".equals(estado)) {
                rbEntregada.setChecked(true);
            } else if ("cancelada".equals(estado)) {
                rbCancelada.setChecked(true);
            } else {
                // A null or unknown status falls back to "pendiente", the same default that
                // estadoLabel uses.
                rbPendiente.setChecked(true);
            }

            MaterialButton btnCancelar = dialog.findViewById(R.id.btnCancelarEstado);
            MaterialButton btnAplicar = dialog.findViewById(R.id.btnAplicarEstado);

            btnCancelar.setOnClickListener(v -> dialog.dismiss());

            btnAplicar.setOnClickListener(v -> {
                String nuevoEstado = null;

                if (rbPendiente.isChecked()) {
                    nuevoEstado = "pendiente";
                } else if (rbPreparando.isChecked()) {
                    nuevoEstado = "preparando";
                } else if (rbLista.isChecked()) {
                    nuevoEstado = "lista";
                } else if (rbEntregada.isChecked()) {
                    nuevoEstado = "entregada";
                } else if (rbCancelada.isChecked()) {
                    nuevoEstado = "cancelada";
                }

                // Picking the status the sale already has just closes the dialog without a
                // callback. estado is the value read when the dialog was opened.
                if (nuevoEstado != null && !nuevoEstado.equals(estado)) {
                    listener.onCambiarEstado(venta, nuevoEstado);
                }

                dialog.dismiss();
            });

            Window window = dialog.getWindow();
            if (window != null) {
                // The transparent window background lets the dialog layout's own background and
                // corners show, instead of the default window frame.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // The dialog takes 85% of the screen width, so a screen 1080 px wide gives 918 px,
                // and its height follows its content.
                int width = (int) (dm.widthPixels * 0.85f);
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // Tapping outside the dialog closes it without any change, the same as the cancel
            // button.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

        /**
         * Rounds dp times screen density. At density 2.625, 6 dp is 15.75 and rounds to 16 px, and
         * -6 dp gives -16 px.
         */
        private int dpToPx(int dp) {
            float density = context.getResources().getDisplayMetrics().density;
            return Math.round(dp * density);
        }

        /**
         * Keys match exactly and are case-sensitive, so "Efectivo" falls into "Otro". Only null
         * gives the dash.
         */
        private String formaPagoLabel(String fp) {
            if (fp == null) {
                return "—";
            }
            switch (fp) {
                case "efectivo":
                    return "Efectivo en sucursal";
                case "tarjeta":
                    return "Tarjeta";
                default:
                    return "Otro";
            }
        }

        /**
         * Same matching as the payment label: null gives the dash, and any key not listed here,
         * including one in a different case, gives "Otro".
         */
        private String retiroLabel(String r) {
            if (r == null) {
                return "—";
            }
            switch (r) {
                case "sucursal":
                    return "Recoger en sucursal";
                case "domicilio":
                    return "Envío a domicilio";
                default:
                    return "Otro";
            }
        }

        /**
         * Unknown statuses are shown as their raw value instead of a generic label, and null
         * counts as pending.
         */
        private String estadoLabel(String estado) {
            if (estado == null) {
                return "Pendiente";
            }
            switch (estado) {
                case "pendiente":
                    return "Pendiente";
                case "preparando":
                    return "En preparación";
                case "lista":
                    return "Lista para recoger";
                case "entregada":
                    return "Entregada";
                case "cancelada":
                    return "Cancelada";
                default:
                    return estado;
            }
        }

        /**
         * The background starts as the gold color, so a null or unknown status gets the same pill
         * as "pendiente". The text is white for every status.
         */
        private void aplicarEstadoStyle(TextView tv, String estado) {
            int colorBg = ContextCompat.getColor(context, R.color.gold_primary);
            int colorText = ContextCompat.getColor(context, R.color.white);

            if ("pendiente".equals(estado)) {
                colorBg = ContextCompat.getColor(context, R.color.gold_primary);
            } else if ("preparando".equals(estado)) {
                // Parsed from a literal instead of a color resource, unlike the other statuses.
                colorBg = Color.parseColor("#60a5fa");
            } else if ("lista".equals(estado)) {
                colorBg = ContextCompat.getColor(context, R.color.whatsapp_green);
            } else if ("entregada".equals(estado)) {
                colorBg = ContextCompat.getColor(context, R.color.gray);
            } else if ("cancelada".equals(estado)) {
                colorBg = ContextCompat.getColor(context, R.color.rojo_delete);
            }

            tv.setBackgroundResource(R.drawable.bg_chip_destacado);
            tv.getBackground().mutate().setTint(colorBg);
            tv.setTextColor(colorText);
        }

        /**
         * Finds "Nota:", or "nota:" if that is missing, and returns the trimmed text after it. For
         * "Masa delgada | Nota: sin cebolla" the result is "sin cebolla". Other casings such as
         * "NOTA:" are not found and give null.
         */
        private String extraerNotaPersonal(String descripcion) {
            if (descripcion == null) {
                return null;
            }

            int idx = descripcion.indexOf("Nota:");
            if (idx == -1) {
                idx = descripcion.indexOf("nota:");
            }
            if (idx == -1) {
                return null;
            }

            // Both marker spellings have the same length, so skipping "Nota:".length() is correct
            // whichever one matched.
            String nota = descripcion.substring(idx + "Nota:".length()).trim();

            // Handles a bar placed right after the marker, so "Nota: | sin sal" gives "sin sal".
            if (nota.startsWith("|")) {
                nota = nota.substring(1).trim();
            }

            // Returns null, not an empty string, when nothing follows the marker, so bind adds no
            // note button.
            return nota.isEmpty() ? null : nota;
        }

        /**
         * Cuts the description just before the note marker so the note is not shown twice. For
         * "Masa delgada | Nota: sin cebolla" it returns "Masa delgada".
         */
        private String limpiarDescripcionSinNota(String descripcion) {
            if (descripcion == null) {
                return null;
            }

            // The form with the bar is searched first so the separator is cut off too. Searching
            // for "Nota:" alone would leave "Masa delgada |".
            int idxBarraNota = descripcion.indexOf("| Nota:");
            if (idxBarraNota == -1) {
                idxBarraNota = descripcion.indexOf("| nota:");
            }

            int idx = idxBarraNota;
            // Used when there is no bar before the marker. "Extra queso Nota: sin sal" gives
            // "Extra queso", and a description that starts with the marker gives an empty string.
            if (idx == -1) {
                idx = descripcion.indexOf("Nota:");
                if (idx == -1) {
                    idx = descripcion.indexOf("nota:");
                }
            }

            if (idx == -1) {
                // Descriptions with no marker come back unchanged and untrimmed.
                return descripcion;
            }

            return descripcion.substring(0, idx).trim();
        }
    }
}
