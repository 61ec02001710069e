/*
 * Backs a list view of service offers. It holds the caller's list by reference, reports its size
 * from getCount, and in getView turns the ServiceItem at each position into a row. Each row gets a
 * name string, text color and icon chosen by the item's service code, plus a tip line with a gray
 * background when a tip is set. The distance is shown to two decimals with a " Km Aprox" suffix. A
 * row is inflated only when no view is offered for reuse; otherwise the recycled view is
 * rewritten.
 */
package constants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import com.evremex.tutaxi.tutaxista.R;

import java.text.DecimalFormat;
import java.util.List;

public class ServiceAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list itself, not a copy, so getCount and getView see any later changes made to
     * it.
     */
    private List services;
    /**
     * tip and serviceCode are overwritten on every getView call, so between calls they hold the
     * values of the last row that was bound.
     */
    String tip;
    String serviceCode;


    public ServiceAdapter(Context context, List services) {
        this.context = context;
        this.services = services;
    }

    @Override
    public int getCount() {
        return services.size();
    }

    @Override
    public Object getItem(int position) { return services.get(position); }

    /**
     * The position doubles as the row id, so ids are not stable if items are inserted or removed.
     */
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list is raw, so each element must be a ServiceItem or this cast throws
        // ClassCastException.
        ServiceItem serviceItem = (ServiceItem) services.get(position);

        // A view is inflated only when there is none to recycle. A reused view keeps whatever the
        // previous row set on it unless the code below sets it again.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_service, null);
        }

        TextView nameService = (TextView) convertView.findViewById(R.id.nameService);
        TextView description = (TextView) convertView.findViewById(R.id.description);
        TextView tipSer = (TextView) convertView.findViewById(R.id.tip);
        TextView distanceKm = (TextView) convertView.findViewById(R.id.distanceKm);
        ImageView imageIcon = (ImageView) convertView.findViewById(R.id.imgIcon);

        serviceCode= serviceItem.getServiceCode();
        tip= serviceItem.getTip();

       // A null code throws NullPointerException when the switch runs. A code matching no case
       // sets nothing, so a recycled row keeps the name, color and icon it showed before.
       switch (serviceCode){
           case "svbaul":
               nameService.setText(R.string.svbaul);
               nameService.setTextColor(ContextCompat.getColor(context,R.color.ladrillo1));
               imageIcon.setBackgroundResource(R.drawable.baly);
               break;
           case "svcables":
               nameService.setText(R.string.svcables);
               nameService.setTextColor(ContextCompat.getColor(context, R.color.guinda1));
               imageIcon.setBackgroundResource(R.drawable.cable);
               break;

           case "svlujo":
               nameService.setText(R.string.svlujo);
               nameService.setTextColor(ContextCompat.getColor(context,R.color.orange1));
               imageIcon.setBackgroundResource(R.drawable.lu);
               break;

           case "svprotector":
               nameService.setText(R.string.svprotector);
               nameService.setTextColor(ContextCompat.getColor(context,R.color.rojooscuro1));
               imageIcon.setBackgroundResource(R.drawable.pro);
               break;

           case "svcamnt":
               nameService.setText(R.string.svcamnt);
               nameService.setTextColor(ContextCompat.getColor(context,R.color.vinotinto1));
               imageIcon.setBackgroundResource(R.drawable.car);
               break;

           case "svbici":
               nameService.setText(R.string.svbici);
               nameService.setTextColor(ContextCompat.getColor(context,R.color.marronoscuro1));
               imageIcon.setBackgroundResource(R.drawable.bici);
               break;

           case "svdomic":
               nameService.setText(R.string.svdomic);
               nameService.setTextColor(ContextCompat.getColor(context,R.color.magentaoscuro1));
               imageIcon.setBackgroundResource(R.drawable.maka);
               break;

           case "svmasct":
               nameService.setText(R.string.svmasct);
               nameService.setTextColor(ContextCompat.getColor(context,R.color.violetaoscuro1));
               imageIcon.setBackgroundResource(R.drawable.ma);
               break;

           case "svnormal":
               nameService.setText(R.string.svnormal);
               nameService.setTextColor(ContextCompat.getColor(context,R.color.rosa1));
               imageIcon.setBackgroundResource(R.drawable.taxi);
               break;

           case "svaire":
               nameService.setText(R.string.svaire);
               nameService.setTextColor(ContextCompat.getColor(context,R.color.aqua1));
               imageIcon.setBackgroundResource(R.drawable.air);
               break;

           case "svsillar":
               nameService.setText(R.string.svsillar);
               nameService.setTextColor(ContextCompat.getColor(context,R.color.azuloscuro1));
               imageIcon.setBackgroundResource(R.drawable.car1);
               break;

           case "svsinrec":
               nameService.setText(R.string.svsinrec);
               nameService.setTextColor(ContextCompat.getColor(context,R.color.morado1));
               imageIcon.setBackgroundResource(R.drawable.sara);
               break;

           case "svpagovir":
               nameService.setText(R.string.svpagovir);
               nameService.setTextColor(ContextCompat.getColor(context,R.color.negro1));
               imageIcon.setBackgroundResource(R.drawable.pag);
               break;

           case "svvale":
               nameService.setText(R.string.svvale);
               nameService.setTextColor(ContextCompat.getColor(context,R.color.verdeclaro));
               imageIcon.setBackgroundResource(R.drawable.vale);
               break;

       }

           // Both branches set the background, so a recycled row that had a tip does not keep the
           // gray color. Passing 0 to setBackgroundResource removes the background.
           if (tip==null || tip.equals("0"))
            {
                tipSer.setText("");
                convertView.setBackgroundResource(0);

            }

        else
            {
                // For example, a tip of "2000" shows as "PROPINA: $2000".
                tipSer.setText("PROPINA: $" + serviceItem.getTip());
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.fondogris));
            }



        // The "#0.00" pattern always shows at least one integer digit and exactly two decimals:
        // 0.5 becomes "0.50" and 3.456 becomes "3.46". The separator follows the default locale,
        // so it may print as "3,46". A null Double resolves to format(Object), which throws
        // IllegalArgumentException.
        DecimalFormat formatoDec3 = new DecimalFormat("#0.00");
        String decimal = formatoDec3.format(serviceItem.getDistanceKm());

        String km =" Km Aprox";

        // For example, a distance of 3.456 displays as "3.46 Km Aprox".
        distanceKm.setText(decimal+km);

        description.setText(serviceItem.getDescription());

        return convertView;
    }
}
