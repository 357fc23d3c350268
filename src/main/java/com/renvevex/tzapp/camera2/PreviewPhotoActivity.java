/*
 * Full-screen pager over photo files. initView wires the back button, page label and ViewPager and
 * tints the status bar. initData then reads the path list and start index from the Intent,
 * attaches PhotoPagerAdapter and jumps to that page. The label shows the 1-based page over the
 * total and is refreshed on each page change. Tapping a photo or dragging it out, like the back
 * button, closes the activity.
 */
package com.renvevex.tzapp.camera2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.renvevex.tzapp.BaseActivity;
import com.renvevex.tzapp.R;
import com.renvevex.tzapp.statusbar.StatusBarHelper;

import java.io.File;
import java.util.ArrayList;

public class PreviewPhotoActivity extends BaseActivity implements View.OnClickListener {


    private ArrayList<String> photoPaths;

    private MyViewPager viewPager;
    private PhotoPagerAdapter adapter;

    private TextView pageText;

    @Override
    public int layoutResID() {
        return R.layout.activity_preview_big;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        pageText = findViewById(R.id.tv_page);

        viewPager = findViewById(R.id.vp_pic);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            StatusBarHelper tintManager = new StatusBarHelper(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }
    }

    /**
     * Uses pageText and viewPager, so it needs initView to have run first; with current=2 and five
     * paths the label reads 3/5.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public void initData() {
        photoPaths = getIntent().getStringArrayListExtra("photoList");
        int current = getIntent().getIntExtra("current", 0);
        pageText.setText(String.format("%d/%d", current + 1, photoPaths.size()));
        adapter = new PhotoPagerAdapter();
        viewPager.setAdapter(adapter);
        // For current=0 the pager is already on page 0, so the label set above is what shows it.
        viewPager.setCurrentItem(current);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onPageSelected(int position) {
            // Recomputes the label from the list size each time; for example, position 0 of 4
            // shows 1/4.
            pageText.setText(String.format("%d/%d", position + 1, photoPaths.size()));
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Each page is a fresh item_pager_image view holding a DragPhotoView; the page object
     * ViewPager tracks is that view itself, which isViewFromObject and destroyItem rely on.
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater = LayoutInflater.from(context);

        PhotoPagerAdapter() {
        }

        @Override
        public int getCount() {
            return photoPaths.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.item_pager_image, container, false);
            DragPhotoView photoView = view.findViewById(R.id.photoView);
            photoView.setOnExitListener((v, exitX, exitY, bitmapX, bitmapY) -> onPhotoExit(v, exitX, exitY, bitmapX, bitmapY));
            photoView.setOnTapListener(v -> onPhotoTap(v));
            File file = new File(photoPaths.get(position));
            // Glide is bound to the activity, so loads follow its lifecycle.
            Glide.with(PreviewPhotoActivity.this)
                    .load(file)
                    .into(photoView);
            container.addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        /**
         * Exit by dragging ignores the reported coordinates and just closes the preview.
         */
        private void onPhotoExit(DragPhotoView view, float exitX, float exitY, float bitmapX, float bitmapY) {
            finish();
        }

        private void onPhotoTap(DragPhotoView view){
            finish();
        }
    }

}
