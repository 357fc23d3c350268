/*
 * Shows image files from a path list in a RecyclerView, loading each with Glide. The delete icon
 * removes both the file and its entry, and tapping an image opens PreviewPhotoActivity on the
 * whole list. The adapter keeps the caller's list object, so removals change it for the caller
 * too.
 */
package com.renvevex.tzapp.camera2;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.renvevex.tzapp.R;

import java.io.File;
import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    private Context context;

    private ArrayList<String> photoPaths;

    public PhotoAdapter(Context context, ArrayList<String> photoPaths) {
        this.context = context;
        this.photoPaths = photoPaths;
    }

    @Override
    public int getItemCount() {
        return photoPaths.size();
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        String imgPath = photoPaths.get(position);

        RequestBuilder<Drawable> builder = Glide.with(context).load(new File(imgPath));
        builder.thumbnail(0.2F);
        builder.into(holder.imageView);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position was captured at bind time; notifyDataSetChanged rebinds every row so
                // each listener gets its new index after the removal, and remove returns the path
                // that is then deleted.
                FileUtils.delete(photoPaths.remove(position));
                notifyDataSetChanged();
            }
        });

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PreviewPhotoActivity.class);
                // The extra keys photoList and current are the ones PreviewPhotoActivity reads in
                // initData.
                intent.putStringArrayListExtra("photoList", photoPaths);
                intent.putExtra("current", position);
                context.startActivity(intent);
            }
        });

    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_picture,parent, false);
        return new PhotoViewHolder(view);
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private ImageView deleteButton;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            // Looks up both views once per inflated item_picture row, so binding need not search
            // for them again.
            imageView = itemView.findViewById(R.id.iv_picture);
            deleteButton = itemView.findViewById(R.id.iv_delete);
        }
    }


}
