/*
 * Builds the row view that the tree view shows for a RemoteCategory node. It inflates a list-item
 * layout and puts the category title in the header label, in cyan at 18dp. It also keeps the
 * indicator icon so that toggle can switch it between collapse and expand images as the node opens
 * and closes.
 */
package us.renlavex.tasker.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.RemoteCategory;

public class CategoryItemHolder extends TreeNode.BaseNodeViewHolder<RemoteCategory> {

    /**
     * Set only in createNodeView, so toggle relies on createNodeView having run first for this
     * holder.
     */
    private ImageView imgIcon;

    public CategoryItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, RemoteCategory value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.expandable_listview_item, null, false);
        TextView lblListHeader = (TextView) view.findViewById(R.id.lblListHeader);
        imgIcon = (ImageView) view.findViewById(R.id.explist_indicator);

        lblListHeader.setTextColor(Color.CYAN);
        lblListHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        lblListHeader.setText(value.title);

        return view;
    }

    @Override
    public void toggle(boolean active) {
        // Passing true shows the collapse image and false shows the expand image.
        imgIcon.setImageResource((active) ? R.drawable.ic_collapse
                : R.drawable.ic_expand);
    }
}
