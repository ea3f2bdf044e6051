/*
 * Binds a list of Trip objects to trip rows in a RecyclerView, one row per trip with its time,
 * route, vehicle, fare and status. The type string decides whether rows offer a Track button, and
 * a tap hands that row's job id, as text, to the trackDriver callback the owner supplies.
 */
package com.sydebex;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    public interface trackDriver {
        void track(String job_id);
    }

    /**
     * The caller's list is held by reference, so changes to it show only after the owner notifies
     * the adapter.
     */
    ArrayList<Trip> trips;
    String type;
    trackDriver tracker;

    public MyAdapter(ArrayList<Trip> trips, String type, trackDriver tracker) {
        this.trips = trips;
        this.type = type;
        this.tracker = tracker;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Trip trip = trips.get(position);
        holder.when.setText(trip.getJobDate() + " , " + trip.getJobTime());
        holder.route.setText(trip.getPickup() + " to " + trip.getDestination());
        holder.details.setText(trip.getVehicle_type() + "  £ " + trip.getFare() + "  " + trip.getStatus());
        // Only the exact type "upcoming" shows the button; any other type removes it from the
        // layout with GONE.
        holder.track.setVisibility(type.equals("upcoming") ? View.VISIBLE : View.GONE);
        // Set again on each bind because holders are recycled; the listener captures this
        // position's trip.
        holder.track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.track(String.valueOf(trip.getJobId()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView when, route, details;
        Button track;

        ViewHolder(View itemView) {
            super(itemView);
            when = itemView.findViewById(R.id.trip_when);
            route = itemView.findViewById(R.id.trip_route);
            details = itemView.findViewById(R.id.trip_details);
            track = itemView.findViewById(R.id.trip_track);
        }
    }
}
