package constants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Every element of trips must be an InboxMessage, or getView throws ClassCastException.
 */
public class TripListAdapter extends BaseAdapter {

    private Context context;
    private List trips;

    public TripListAdapter(Context context, List trips) {
        this.context = context;
        this.trips = trips;
    }

    @Override
    public int getCount() { return trips.size(); }

    @Override
    public Object getItem(int position) { return trips.get(position); }

    /**
     * The id is the position, so ids are not stable when the list changes.
     */
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InboxMessage inboxMessage = (InboxMessage) trips.get(position);
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Elegir layout según si está leído o no
        int layout = ((InboxMessage) trips.get(position)).isUnread()
                ? 2131492976
                : 2131492975;

        // A new view is inflated on every call and convertView is never reused. The layout depends
        // on read state, so a recycled row could have the other layout and lack the same views.
        convertView = inflater.inflate(layout, null);

        TextView txtTitle   = (TextView) convertView.findViewById(2131296921);
        TextView txtMessage = (TextView) convertView.findViewById(2131296918);
        TextView txtDate    = (TextView) convertView.findViewById(2131296916);

        txtMessage.setText(inboxMessage.getTitle());
        txtTitle.setText(inboxMessage.getBody());
        txtDate.setText(inboxMessage.getDate());

        return convertView;
    }
}
