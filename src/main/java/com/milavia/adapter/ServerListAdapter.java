/*
 * Shows a list of Server entries in a RecyclerView, one row per entry with its name, a network
 * icon and a connect/disconnect button. onCreateViewHolder inflates a row and ViewHolder looks up
 * its views once; onBindViewHolder then fills those views from the Server at that position and
 * attaches click handlers. The handlers pass the row position back through the listener, and
 * addData and setData swap the backing list and redraw every row.
 */
package com.milavia.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.milavia.R;
import com.milavia.model.Server;

import java.util.ArrayList;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {

    ServerCheckedChangedListener listener; AppCompatActivity activity;
    ArrayList<Server> servers;

    public ServerListAdapter(AppCompatActivity activity, ArrayList<Server> servers,ServerCheckedChangedListener listener) {
        this.servers = servers;
        this.activity = activity;
        this.listener = listener;

    }

    /**
     * Empties the list object held until now, unless it is the one passed here.
     */
    public void addData(ArrayList<Server> servers) {
        // The old list is cleared in place, so any other code still holding that list object sees
        // it emptied as well.
        if (this.servers != servers) {
            this.servers.clear();
        }
        this.servers = servers;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The list must not be null; a null list from the constructor or setData makes this throw.
        return servers.size();
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Server server = servers.get(position);
        holder.tvServer.setText(server.ipName);
        // Network 1 and 2 each get their own icon; any other value, 0 included, falls back to the
        // earth icon.
        if(server.network == 1)
            holder.ivServer.setImageResource(R.drawable.icon_etisalat_data);
        else if(server.network == 2)
            holder.ivServer.setImageResource(R.drawable.icon_du_data);
        else
            holder.ivServer.setImageResource(R.drawable.icon_earth);

        // The button's text and background follow isConnected, so the same view shows "disconnect"
        // on a connected row and "connect" otherwise.
        if(server.isConnected){
            holder.swConnect.setText(activity.getResources().getString(R.string.disconnect));
            holder.swConnect.setBackground(activity.getResources().getDrawable(R.drawable.switch_body_background_on));
        }
        else{
            holder.swConnect.setText(activity.getResources().getString(R.string.connect));
            holder.swConnect.setBackground(activity.getResources().getDrawable(R.drawable.switch_body_background_off));
        }

        // The request is chosen from the button's current text rather than from
        // server.isConnected: text equal to the connect string sends true (connect), anything else
        // sends false.
        holder.swConnect.setOnClickListener(
                v -> {
                    // With no listener set, taps are ignored.
                    if(listener != null){
                        if(holder.swConnect.getText().equals(activity.getResources().getString(R.string.connect)))
                            listener.onServerChanged(position,true);
                        else
                            listener.onServerChanged(position,false);
                    }
                });

        // The row tap reports the position and the connection flag as they were when this row was
        // last bound.
        holder.linearLayout.setOnClickListener(
                ev -> {
                    if(listener != null)
                        listener.onItemClicked(position,server.isConnected);
                }
        );
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.servers, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Unlike addData, the previous list is replaced without being cleared.
     */
    public void setData(ArrayList<Server> servers) {
        this.servers = servers;
        this.notifyDataSetChanged();
    }


    /**
     * Caches the four view lookups so binding a recycled row does not search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivServer;
        private TextView tvServer;
        private AppCompatButton swConnect;
        private LinearLayout linearLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivServer = itemView.findViewById(R.id.iv_server);
            tvServer = itemView.findViewById(R.id.tv_server);
            swConnect = itemView.findViewById(R.id.sw_connect);
            linearLayout = itemView.findViewById(R.id.linearLayout);
        }
    }

    /**
     * onServerChanged gets true to ask for a connection and false to ask for a disconnect, and
     * onItemClicked gets the row's connected flag.
     */
    public interface ServerCheckedChangedListener {
        void onServerChanged(int position,boolean isChecked);
        void onItemClicked(int position,boolean isChecked);
    }
}
