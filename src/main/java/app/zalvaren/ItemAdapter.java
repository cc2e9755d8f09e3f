/*
 * Shows each string of a list in a row with a delete button. Deleting removes the entry from the
 * list given to the constructor, which is also the adapter's backing list. Before that, it stores
 * a slice of the entry text under "minus" in the "Prefs" preferences.
 */
package app.zalvaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends ArrayAdapter<String> {
    List<String> items = new ArrayList<>();
    Context context;
    LayoutInflater inflater;
    /**
     * Reassigned on every getView call, so after binding they refer to the last row bound.
     */
    TextView itemText;
    ImageButton deleteButton;

    public ItemAdapter(Context context, List<String> items) {
        super(context, R.layout.custom_list_item, items);
        this.context = context;
        this.items = items;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        SharedPreferences mPrefs = getContext().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = mPrefs.edit();
        if (convertView == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_list_item, null);
        }
        itemText = convertView.findViewById(R.id.txtitem);
        deleteButton = convertView.findViewById(R.id.imgDelete);
        // A focusable button inside a list row stops the ListView from receiving row clicks, so
        // focus is turned off.
        deleteButton.setFocusable(false);
        itemText.setText(items.get(position));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Example: for "Item-12 Straight" the slice runs from just after "-" (index 5)
                    // to one before "Str" (index 7), giving "12". If the text holds neither
                    // "Straight" nor "Ram", the end index becomes -2 and substring throws
                    // StringIndexOutOfBoundsException. The catch below swallows it, so nothing is
                    // stored or removed.
                    String itemString = items.get(position);
                    //Cutting the part between "-" and the type out of the Entry
                    String minusPart;
                    if (itemString.contains("Straight")) {
                        minusPart = itemString.substring(itemString.indexOf("-") + 1, itemString.indexOf("Str") - 1)
                                .replace(" ", "");
                    } else {
                        minusPart = itemString.substring(itemString.indexOf("-") + 1, itemString.indexOf("Ram") - 1)
                                .replace(" ", "");
                    }
                    editor.putString("minus", minusPart);//Updating the Minus Part Everytime
                    editor.apply();
                    items.remove(position);
                    notifyDataSetChanged();
                } catch (IndexOutOfBoundsException itemException) {
                }
            }
        });
        return convertView;
    }
}
