/*
 * Backs a list view of inbox messages. Each element of the caller's list is cast to InboxMessage,
 * and its title, body and date are written into a row. The row uses one of two layouts, depending
 * on whether the message is unread.
 */
package constants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evremex.tutaxi.tutaxista.R;

import java.util.List;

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

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list is raw, so each element must be an InboxMessage or this cast throws
        // ClassCastException.
        InboxMessage inboxMessage = (InboxMessage) trips.get(position);
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Elegir layout según si está leído o no
        int layout = inboxMessage.isUnread()
                ? R.layout.row_inbox_unread
                : R.layout.row_inbox_read;

        // convertView is never reused here. A recycled view might come from the other layout, so a
        // fresh row is inflated on every call.
        convertView = inflater.inflate(layout, null);

        TextView txtMessage = (TextView) convertView.findViewById(R.id.txtMsgInbox);
        TextView txtTitle   = (TextView) convertView.findViewById(R.id.txtTitleInbox);
        TextView txtDate    = (TextView) convertView.findViewById(R.id.txtDateInbox);

        txtTitle.setText(inboxMessage.getTitle());
        txtMessage.setText(inboxMessage.getBody());
        txtDate.setText(inboxMessage.getDate());

        return convertView;
    }
}
