/*
 * Builds the tree-view row for a RemoteCode. It inflates a title/subtitle layout and sets the
 * title text in the settings subtitle colour. It sets the subtitle from the code's pretty detail
 * and hides that subtitle when the text is empty. The play icon is looked up but left unchanged.
 */
package us.renlavex.tasker.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;

import us.renlavex.tasker.R;
import us.renlavex.tasker.models.RemoteCode;

public class RemoteItemHolder extends TreeNode.BaseNodeViewHolder<RemoteCode> {

    /**
     * The context from the constructor. It is used here to resolve the title colour resource.
     */
    private Context mContext;

    public RemoteItemHolder(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public View createNodeView(TreeNode node, RemoteCode code) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.title_subtitle_list_item, null, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.lblTitle);
        TextView tvSubtitle = (TextView) view.findViewById(R.id.lblSubtitle);
        ImageView imgPlayIcon = (ImageView) view.findViewById(R.id.lblPlayIcon);

        int titleColor = mContext.getResources().getColor(R.color.settings_subtitle);
        String strTitle = code.title;
        String strSubtitle = code.commandPrettyDetail();

        tvTitle.setText(strTitle);
        tvTitle.setTextColor(titleColor);
        tvSubtitle.setText(strSubtitle);
        // INVISIBLE keeps the subtitle's space in the layout, so rows stay the same height with or
        // without detail text. The commandPrettyDetail result must not be null.
        tvSubtitle.setVisibility((strSubtitle.length() > 0) ? View.VISIBLE : View.INVISIBLE);

        return view;
    }
}
