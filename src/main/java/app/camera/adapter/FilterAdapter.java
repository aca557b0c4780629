/*
 * Binds a list of EffectItem to rows inflated from item_filter and colours each name by its
 * selected flag. Taps are reported upward by position only. The adapter keeps a reference to the
 * caller's list, not a copy. A change of selection or contents therefore means changing that list
 * and notifying the adapter. Nothing here changes selection by itself.
 */
package app.camera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.videoStar.videoEditor.video.star.pro.editor.R;

import java.util.List;

import app.model.EffectItem;

/**
 * The effect list: a thumbnail and a name per item, the selected one in the accent colour. A tap
 * hands the item's position to the listener.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {
    private final Context context;
    private final List<EffectItem> items;
    /**
     * Optional; taps are dropped while it is null.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onFilterSelected(int position);
    }

    public FilterAdapter(Context context, List<EffectItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Returns this so the call can chain onto the constructor.
     */
    public FilterAdapter setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        EffectItem item = items.get(position);
        holder.thumbnail.setImageResource(item.getThumbnail());
        holder.name.setText(item.getName());
        // Every bind sets the colour both ways, because a recycled row keeps whatever colour it
        // had last.
        holder.name.setTextColor(ContextCompat.getColor(context, item.isSelected() ? R.color.colorAccent : R.color.colorWhite));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than the bound position, since rows can move
            // after binding. NO_POSITION means the row has no current place in the adapter, and
            // the tap is ignored.
            int current = holder.getAdapterPosition();
            if (listener != null && current != RecyclerView.NO_POSITION)
                listener.onFilterSelected(current);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.imgFilterThumb);
            name = view.findViewById(R.id.tvFilterName);
        }
    }
}
