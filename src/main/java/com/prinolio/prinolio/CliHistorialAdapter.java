/*
 * Fills the rows of a RecyclerView with a customer's past orders, one HistorialPedido per row.
 * setData replaces the adapter's own list and redraws everything. onBindViewHolder then writes the
 * text fields, builds a styled product block and wires the ticket and WhatsApp buttons. Last,
 * configurarBotones sets the cancel button and may disable the other two, so it must run after
 * those listeners are attached. Cancelling is handed to the OnCancelarListener: the adapter never
 * changes an order itself, so a row only changes after the caller passes new data through setData.
 */
package com.prinolio.prinolio;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

public class CliHistorialAdapter
        extends RecyclerView.Adapter<CliHistorialAdapter.ViewHolder> {

    /**
     * Called only from a tap on an order that is not cancelled and whose esCancelable() is true;
     * the receiver is responsible for the cancellation and for refreshing the list.
     */
    public interface OnCancelarListener {
        void onCancelar(HistorialPedido pedido);
    }

    private final Context context;
    /**
     * The adapter's own list: setData copies the elements in, so later changes to the caller's
     * list are not shown until setData is called again.
     */
    private final List<HistorialPedido> data = new ArrayList<>();
    /**
     * May be null; the cancel click checks it before calling.
     */
    private final OnCancelarListener cancelarListener;

    public CliHistorialAdapter(Context ctx, OnCancelarListener listener) {
        this.context = ctx;
        this.cancelarListener = listener;
    }

    /**
     * A null list is treated as empty, which clears every row; notifyDataSetChanged rebinds all
     * visible rows because no finer change is reported.
     */
    public void setData(List<HistorialPedido> lista) {
        data.clear();
        if (lista != null) data.addAll(lista);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still gives the row its layout params.
        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_historial_compra, parent, false);
        return new ViewHolder(v);
    }

    // WhatsApp del local
    private static final String TEL_WHATSAPP = "5550100000";

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HistorialPedido pedido = data.get(position);

        holder.txtPedidoId.setText("Pedido #" + pedido.idVenta);
        holder.txtFecha.setText(pedido.fecha != null ? pedido.fecha : "");
        // String.format without a Locale uses the device default, so 1234.5 shows as "1234.50" or
        // "1234,50" depending on the device.
        holder.txtTotal.setText("Total: $" +
                String.format("%.2f", pedido.total) + " MXN");

        holder.txtFormaPago.setText("Pago: " + etiquetaFormaPago(pedido.formaPago));
        holder.txtTipoRetiro.setText("Retiro: " + etiquetaRetiro(pedido.tipoRetiro));
        holder.txtHaceMin.setText("Hace " + pedido.minsTranscurridos + " min");

        // Estado
        holder.txtEstado.setText(etiquetaEstado(pedido.estado));
        // The label comes from etiquetaEstado but the color is keyed on the raw code, so an
        // unknown code shows as itself on the pendiente yellow.
        aplicarColorEstado(holder.txtEstado, pedido.estado);

        // Productos del pedido
        if (pedido.items != null && !pedido.items.isEmpty()) {
            // Builds one text block: a bold title, then per item a "Nombre" line, an optional
            // "Descripción" line and a "Cantidad | Subtotal" line; only the labels carry bold and
            // color spans, the values stay plain.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            int gold = ContextCompat.getColor(context, R.color.gold_light);
            int goldDark = ContextCompat.getColor(context, R.color.gold_primary);

            String titulo = "Productos:\n";
            SpannableString spTitulo = new SpannableString(titulo);
            spTitulo.setSpan(new StyleSpan(Typeface.BOLD), 0, titulo.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spTitulo.setSpan(new ForegroundColorSpan(goldDark), 0, titulo.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(spTitulo);

            for (int i = 0; i < pedido.items.size(); i++) {
                HistorialItem item = pedido.items.get(i);
                // The separator goes before every item except the first, so the block ends right
                // after the last subtotal with no trailing newline.
                if (i > 0) sb.append("\n");

                String labelNombre = "• Nombre: ";
                SpannableString spNombre = new SpannableString(labelNombre);
                spNombre.setSpan(new StyleSpan(Typeface.BOLD), 0, labelNombre.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spNombre.setSpan(new ForegroundColorSpan(gold), 0, labelNombre.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(spNombre);
                // A null title is shown as "Producto" so the line is never left with a bare label.
                sb.append(item.titulo != null ? item.titulo : "Producto");
                sb.append("\n");

                // Null, empty or whitespace-only descriptions skip the whole line; a kept
                // description is trimmed before it is appended.
                if (item.descripcion != null && !item.descripcion.trim().isEmpty()) {
                    String labelDesc = "  Descripción: ";
                    SpannableString spDesc = new SpannableString(labelDesc);
                    spDesc.setSpan(new StyleSpan(Typeface.BOLD), 0, labelDesc.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spDesc.setSpan(new ForegroundColorSpan(gold), 0, labelDesc.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append(spDesc);
                    sb.append(item.descripcion.trim());
                    sb.append("\n");
                }

                String labelCant = "  Cantidad: ";
                SpannableString spCant = new SpannableString(labelCant);
                spCant.setSpan(new StyleSpan(Typeface.BOLD), 0, labelCant.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spCant.setSpan(new ForegroundColorSpan(gold), 0, labelCant.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(spCant);
                sb.append(String.valueOf(item.cantidad));
                sb.append("   |   ");

                String labelSub = "Subtotal: ";
                SpannableString spSub = new SpannableString(labelSub);
                spSub.setSpan(new StyleSpan(Typeface.BOLD), 0, labelSub.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spSub.setSpan(new ForegroundColorSpan(gold), 0, labelSub.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(spSub);
                sb.append("$").append(String.format("%.2f", item.subtotal));
            }

            holder.txtDetalleProductos.setText(sb);
            holder.txtDetalleProductos.setVisibility(View.VISIBLE);
        } else {
            // The old text is not cleared, so hiding the view is what stops a recycled row from
            // showing the previous order's products.
            holder.txtDetalleProductos.setVisibility(View.GONE);
        }

        // Botón "Ver ticket"
        holder.btnVerTicket.setOnClickListener(v -> {
            // The lambda captures this bind's pedido, so a recycled row opens the ticket of the
            // order it is currently showing; the id goes in the "id_venta" extra.
            Intent i = new Intent(context, Cli_TicketActivity.class);
            i.putExtra("id_venta", pedido.idVenta);
            context.startActivity(i);
        });

        // Botón "WhatsApp"
        holder.btnWhatsapp.setOnClickListener(v -> {
            String mensaje = "Hola, tengo una duda sobre mi pedido #" + pedido.idVenta +
                    " por $" + String.format("%.2f", pedido.total) + " MXN.";
            // The prefix 52 is placed before the local number. Uri.encode escapes the spaces, "#"
            // and "$" in the message; without it, "#" would cut the URL off as a fragment.
            String url = "https://wa.me/52" + TEL_WHATSAPP + "?text=" + Uri.encode(mensaje);
            // startActivity throws if no app can handle the view intent; the catch turns that into
            // a short toast instead of a crash.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(i);
            } catch (Exception e) {
                Toast.makeText(context, "No se pudo abrir WhatsApp.", Toast.LENGTH_SHORT).show();
            }
        });

        // Botón "Cancelar"
        configurarBotones(holder, pedido);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    // ======= helpers ========

    private void aplicarColorEstado(TextView txt, String estado) {
        int colorBg;
        int colorText = 0xFFFFFFFF;
        // A null code becomes "" because switching on a null String throws NullPointerException;
        // "" then falls through to the default color.
        if (estado == null) estado = "";

        switch (estado) {
            case "pendiente":   colorBg = Color.parseColor("#facc15"); break;
            case "preparando":  colorBg = Color.parseColor("#60a5fa"); break;
            case "lista":       colorBg = Color.parseColor("#22c55e"); break;
            case "entregada":   colorBg = Color.parseColor("#9ca3af"); break;
            case "cancelada":   colorBg = Color.parseColor("#f97373"); break;
            default:            colorBg = Color.parseColor("#facc15"); break;
        }
        // Tints the view's existing background rather than replacing it, so the layout's shape is
        // kept.
        txt.setBackgroundTintList(ColorStateList.valueOf(colorBg));
        txt.setTextColor(colorText);
    }

    /**
     * Each of the three branches sets the text, enabled flag, alpha, colors and click listener of
     * the cancel button, and the enabled flag and alpha of the other two buttons. This is needed
     * because a recycled holder keeps whatever the previous order left on it. estaCancelada() is
     * checked first, so a cancelled order takes that branch whatever esCancelable() returns.
     */
    private void configurarBotones(ViewHolder holder, HistorialPedido pedido) {
        int colorGold = ContextCompat.getColor(context, R.color.gold_primary);
        int colorBlack = ContextCompat.getColor(context, R.color.black_bg);
        int colorWhite = ContextCompat.getColor(context, R.color.white);
        int colorText  = ContextCompat.getColor(context, R.color.text_light);
        int colorRojo  = ContextCompat.getColor(context, R.color.rojo_delete);
        // ARGB literal with a partial alpha, so the red fill lets the card show through; the
        // cancelled state at 210 uses a lower alpha (0x33 against 0x4D) and is fainter.
        int colorRojoFondo = 0x4DFF4D4F;

        // MaterialButton takes the stroke width in pixels, not dp.
        holder.btnCancelar.setStrokeWidth(2);

        if (pedido.estaCancelada()) {
            holder.btnCancelar.setText("Pedido cancelado");
            holder.btnCancelar.setEnabled(false);
            holder.btnCancelar.setAlpha(0.45f);


            int fondoRojoOpaco = Color.parseColor("#33FF4D4F");
            holder.btnCancelar.setBackgroundTintList(ColorStateList.valueOf(fondoRojoOpaco));
            holder.btnCancelar.setStrokeColor(ColorStateList.valueOf(colorRojo));
            holder.btnCancelar.setTextColor(Color.parseColor("#FFE5E5"));

            // Removes the listener left by an earlier bind of this holder; the button is disabled
            // anyway.
            holder.btnCancelar.setOnClickListener(null);

            // The listeners set in onBindViewHolder stay attached, but disabled buttons receive no
            // clicks, so a cancelled order can't open its ticket or start a chat.
            holder.btnVerTicket.setEnabled(false);
            holder.btnWhatsapp.setEnabled(false);

            holder.btnVerTicket.setAlpha(0.4f);
            holder.btnWhatsapp.setAlpha(0.4f);

        } else if (pedido.esCancelable()) {
            holder.btnCancelar.setText("Cancelar pedido");
            holder.btnCancelar.setEnabled(true);
            holder.btnCancelar.setAlpha(1f);

            holder.btnCancelar.setBackgroundTintList(ColorStateList.valueOf(colorRojoFondo));
            holder.btnCancelar.setStrokeColor(ColorStateList.valueOf(colorRojo));
            holder.btnCancelar.setTextColor(colorWhite);

            holder.btnCancelar.setOnClickListener(v -> {
                if (cancelarListener != null) cancelarListener.onCancelar(pedido);
            });

            holder.btnVerTicket.setEnabled(true);
            holder.btnWhatsapp.setEnabled(true);
            holder.btnVerTicket.setAlpha(1f);
            holder.btnWhatsapp.setAlpha(1f);

        } else {
            holder.btnCancelar.setText("No cancelable");
            // Kept enabled on purpose so a tap shows the explanation toast; the time limit itself
            // is decided by esCancelable(), and the toast only states it.
            holder.btnCancelar.setEnabled(true);
            holder.btnCancelar.setAlpha(0.7f);

            holder.btnCancelar.setBackgroundTintList(ColorStateList.valueOf(colorBlack));
            holder.btnCancelar.setStrokeColor(ColorStateList.valueOf(colorGold));
            holder.btnCancelar.setTextColor(colorText);

            holder.btnCancelar.setOnClickListener(v ->
                    Toast.makeText(context,
                            "Después de 15 minutos no se puede cancelar el pedido.",
                            Toast.LENGTH_LONG).show());

            holder.btnVerTicket.setEnabled(true);
            holder.btnWhatsapp.setEnabled(true);

            holder.btnVerTicket.setAlpha(1f);
            holder.btnWhatsapp.setAlpha(1f);
        }
    }

    /**
     * Known codes get a readable label, unknown codes are shown raw, and null shows nothing.
     */
    private String etiquetaEstado(String estado) {
        if (estado == null) return "";
        switch (estado) {
            case "pendiente":   return "Pendiente";
            case "preparando":  return "En preparación";
            case "lista":       return "Lista para recoger";
            case "entregada":   return "Entregada";
            case "cancelada":   return "Cancelada";
            default:            return estado;
        }
    }

    /**
     * Null and any unrecognised value both show "Otro".
     */
    private String etiquetaFormaPago(String formaPago) {
        if (formaPago == null) return "Otro";
        switch (formaPago) {
            case "efectivo": return "Efectivo en sucursal";
            case "tarjeta":  return "Tarjeta";
            default:         return "Otro";
        }
    }

    /**
     * Only the exact string "domicilio" means delivery; null and every other value show store
     * pickup.
     */
    private String etiquetaRetiro(String tipoRetiro) {
        if (tipoRetiro == null) return "Recoger en sucursal";
        if ("domicilio".equals(tipoRetiro)) return "Envío a domicilio";
        return "Recoger en sucursal";
    }

    // =======================
    // ViewHolder
    // =======================
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtPedidoId;
        TextView txtFecha;
        TextView txtEstado;
        TextView txtTotal;
        TextView txtFormaPago;
        TextView txtTipoRetiro;
        TextView txtHaceMin;
        TextView txtDetalleProductos;

        MaterialButton btnVerTicket;
        MaterialButton btnWhatsapp;
        MaterialButton btnCancelar;

        /**
         * Looks up each child view once per holder, so binding a recycled row does not repeat
         * findViewById.
         */
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtPedidoId = itemView.findViewById(R.id.txtPedidoId);
            txtFecha    = itemView.findViewById(R.id.txtFecha);
            txtEstado   = itemView.findViewById(R.id.txtEstado);
            txtTotal    = itemView.findViewById(R.id.txtTotal);

            txtFormaPago   = itemView.findViewById(R.id.txtFormaPago);
            txtTipoRetiro  = itemView.findViewById(R.id.txtTipoRetiro);
            txtHaceMin     = itemView.findViewById(R.id.txtHaceMin);
            txtDetalleProductos = itemView.findViewById(R.id.txtDetalleProductos);

            btnVerTicket = itemView.findViewById(R.id.btnVerTicket);
            btnWhatsapp  = itemView.findViewById(R.id.btnWhatsapp);
            btnCancelar  = itemView.findViewById(R.id.btnCancelar);
        }
    }
}
