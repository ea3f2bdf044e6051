/*
 * Lists saved cards as masked rows, each with a payment button and a delete button. Both buttons
 * report to the one OnDeleteCardClickListener, which tells them apart by the view it receives and
 * also gets that row's progress view.
 */
package com.sydebex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydebex.HelperClasses.Card;

import java.util.ArrayList;

public class RecyclerAdapterPaymentmethod extends RecyclerView.Adapter<RecyclerAdapterPaymentmethod.ViewHolder> {
    ArrayList<Card> cards;
    Context context;
    OnDeleteCardClickListener listener;

    public RecyclerAdapterPaymentmethod(ArrayList<Card> cards, Context context) {
        this.cards = cards;
        this.context = context;
    }

    public void setOnItemClickListener(OnDeleteCardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.card_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Card card = cards.get(position);
        String number = card.getCard_number();
        // Keeps the last four characters, so a 16-digit number shows only its final four; a number
        // of four characters or fewer is shown whole.
        String lastFour = number.length() > 4 ? number.substring(number.length() - 4) : number;
        holder.text.setText("**** " + lastFour + "  " + card.getExp_month() + "/" + card.getExp_year() + "\n" + card.getCard_type());
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * Inner rather than static, so onClick reads the adapter's current listener and one set after
     * rows exist still works.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView text;
        View progress;

        ViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.card_text);
            progress = itemView.findViewById(R.id.card_progress);
            itemView.findViewById(R.id.btn_payment).setOnClickListener(this);
            itemView.findViewById(R.id.btn_delete_card).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The position is RecyclerView.NO_POSITION (-1) while the row is being removed or
                // not yet laid out.
                listener.onClick(getAdapterPosition(), v, progress);
            }
        }
    }
}
