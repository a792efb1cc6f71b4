/*
 * Shows the given URLs in a ViewPager whose pages are ImageViews built on demand and filled by the
 * shared MediaPicker image loader. It opens at the intent's index and keeps the title in step as
 * pages change.
 */
package com.prideren.mediapicker.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prideren.mediapicker.MediaPicker;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen pictures, swiped through from the given index; the title shows "n / N".
 */
public class ImagePreviewActivity extends ImageBaseActivity {

    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_URLS = "urls";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> urls = getIntent().getStringArrayListExtra(EXTRA_URLS);
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // One page per URL from the intent.
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the ImageView itself as the page key, so an identity
                // check is enough.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView image = new ImageView(ImagePreviewActivity.this);
                String url = urls.get(position);
                Uri uri = url.contains("://") ? Uri.parse(url) : Uri.fromFile(new File(url));
                MediaPicker.getInstance().getImageLoader().displayImagePreview(ImagePreviewActivity.this, uri, image, 0, 0);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Pages that leave the pager's kept range are removed, and instantiateItem
                // rebuilds them if the user swipes back.
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Titles count from one: position 0 of 4 reads "1 / 4".
                setTitle((position + 1) + " / " + urls.size());
            }
        });
        setContentView(pager);
        int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        pager.setCurrentItem(index);
        // The title is also set directly, so the opening page is labelled without depending on
        // onPageSelected firing for the start index. Index 2 of 5 reads "3 / 5".
        setTitle((index + 1) + " / " + urls.size());
    }
}
