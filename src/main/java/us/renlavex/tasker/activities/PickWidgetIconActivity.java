/*
 * Builds, in code, a list of every field declared in R.mipmap and returns the chosen field's name
 * to the caller. Reflection gives each field's name for the label and its static int value as the
 * image resource id. The click handler reads the same list, so a row's position names its field.
 */
package us.renlavex.tasker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import us.renlavex.tasker.R;

/**
 * Lists the built-in widget icons (the R.mipmap fields). A tap returns the icon's field name
 * under WidgetActivity.PICK_WIDGET_ICON_NAME_KEY.
 */
public class PickWidgetIconActivity extends BaseActivity {

    /**
     * A plain explicit intent; the screen needs no extras.
     */
    public static Intent getInstance(Context context) {
        return new Intent(context, PickWidgetIconActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ArrayList<Field> icons = new ArrayList<>();
        // getDeclaredFields returns the fields in no order Java guarantees, so the list order is
        // not fixed.
        for (Field field : R.mipmap.class.getDeclaredFields()) {
            icons.add(field);
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<Field>(this, R.layout.item_widget_list, icons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows are recycled; only a fresh row is inflated.
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_widget_list, parent, false);
                }
                Field field = getItem(position);
                // The fields are static, so getInt(null) reads the resource id without an
                // instance; a failing read is only logged and the title is still set.
                try {
                    ((ImageView) convertView.findViewById(R.id.imgIcon)).setImageResource(field.getInt(null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((TextView) convertView.findViewById(R.id.lblTitle)).setText(field.getName());
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The field name is returned rather than the id; resource ids are generated per
                // build, names are not.
                result.putExtra(WidgetActivity.PICK_WIDGET_ICON_NAME_KEY, icons.get(position).getName());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        // The list itself is the whole content view; no layout file is used.
        setContentView(listView);
    }
}
