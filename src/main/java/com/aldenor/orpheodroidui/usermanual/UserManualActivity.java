/*
 * Builds a user-manual screen: a swipeable image slideshow with a dot indicator and a caption
 * beneath it. The application's config is loaded through DataFilesPersistence, which collects the
 * first source URI of each asset that a config references with usage "image" and applies
 * background colours from config properties. Each URI is then resolved to a stored file and
 * decoded into a bitmap for the pager adapter. On each page selection, the caption is looked up by
 * the translation key "user_manual_slide_" plus the page index and is hidden when empty; page 0
 * gets its caption from a posted call once setup ends.
 */
package com.aldenor.orpheodroidui.usermanual;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.aldenor.orpheodroidcontroller.AppId;
import com.aldenor.orpheodroidcontroller.Image;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class UserManualActivity extends NavigationViewActivity {
   /**
    * Slides in asset order, holding only the uri of each image; the list is assigned fresh inside
    * the application-load callback.
    */
   private List<Image> mImages;
   /**
    * Kept in a field so the posted call at the end of initActivity can invoke onPageSelected(0)
    * directly, because ViewPager does not report its initial page to listeners.
    */
   private ViewPager.OnPageChangeListener onPageChangeListener;
   private BrateriaTextView mTextView;
   DataFilesPersistence dataPersistence;
   private RelativeLayout layout_2;


   @Override
   protected void initActivity(Application particularRequestedApplication, Bundle savedInstanceState) {
      setContentView(R.layout.user_manual);
      actionBar.displayHome(false);
      actionBar.displayBack(true);
      actionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "user_manual_title"));
      layout_2 = (RelativeLayout)findViewById(R.id.user_manual_root_layout);
      final ImageViewPager viewPager = findViewById(R.id.user_manual_viewpager);
      CircleIndicator circleIndicator = (CircleIndicator) findViewById(R.id.user_manual_indicator);
      mTextView = findViewById(R.id.user_manual_textview);
      mTextView.setTextSize(FontSize.body1);
      viewPager.addOnPageChangeListener(onPageChangeListener = new ViewPager.OnPageChangeListener() {
         @Override
         public void onPageScrolled(int i, float v, int i1) {

         }

         @Override
         public void onPageSelected(int i) {
            try {
               // The key comes from the page index, so page 2 looks up "user_manual_slide_2".
               // Appending "" turns a null translation into the text "null" rather than null, so
               // equals below never sees null.
               String infoText = TranslationManager.getInstance().getTranslationForDefaultLocale(UserManualActivity.this, "user_manual_slide_" + i) + "";
               if (!infoText.equals("")) {
                  // Re-shows the caption when an earlier page without text hid it.
                  if (mTextView.getVisibility() != View.VISIBLE) {
                     mTextView.setVisibility(View.VISIBLE);
                  }
                  mTextView.setText(Html.fromHtml(infoText));
               } else {
                  // GONE rather than INVISIBLE, so a page without text leaves no empty caption
                  // area.
                  mTextView.setVisibility(View.GONE);
               }

            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         @Override
         public void onPageScrollStateChanged(int i) {

         }
      });
      dataPersistence = new DataFilesPersistence(this);
      dataPersistence.getApplicationById(AppId.getApplicationID(this), new PersistenceHandler() {
         @Override
         public void onSuccessLoadApplication(Application application) {
            mImages = new ArrayList<>();
            // If any link in this chain is null, all config parsing is skipped and mImages stays
            // empty.
            if (application != null && application.getApplicationMetadata() != null && application.getApplicationMetadata().getConfigList() != null) {
               for (Config c : application.getApplicationMetadata().getConfigList()) {

                  if (c.getAssetRefList() != null) {
                     for (AssetRef ar : c.getAssetRefList()) {
                        // Only refs with usage "image" become slides. Each ref is matched by id
                        // against the whole asset list, so every matching asset adds its own
                        // slide.
                        if (ar.getUsage().equals("image")) {
                           for (Asset ga : application.getAssetList()) {
                              if (ar.getId().equals(ga.getId())) {
                                 // Only the first source of a matched asset is used; get(0) needs
                                 // the source list to be non-empty.
                                 if (ga.getSourceList() != null && ga.getSourceList().get(0) != null) {
                                    System.out.println("image tuto : " + ga.getSourceList().get(0).getUri());
                                    Image image = new Image();
                                    image.uri = ga.getSourceList().get(0).getUri();
                                    mImages.add(image);
                                 }
                              }
                           }
                        }
                     }
                  }

                  if (c.getPropertySet() != null && c.getPropertySet().getList() != null) {
                     for (Property p : c.getPropertySet().getList()) {
                        if (p.getName().equalsIgnoreCase("tuto_bg_color")) {
                           // The property is parsed as a decimal int and used directly as an ARGB
                           // colour; for example, "-1" is 0xFFFFFFFF, opaque white. A non-numeric
                           // value throws NumberFormatException.
                           layout_2.setBackgroundColor(Integer.parseInt(p.getProperty()));
                        }
                        if (p.getName().equalsIgnoreCase("tuto_legend_bg_color")) {
                           mTextView.setBackgroundColor(Integer.parseInt(p.getProperty()));
                        }

                     }
                  }
               }
            }
         }
      });
      final List<Bitmap> bitmaps = new ArrayList<>();
      // Reads the list filled by the load callback above. A URI adds a bitmap only when a stored
      // source is found and its file decodes, so bitmaps can be shorter than mImages.
      for (Image image : mImages) {
         Log.d(getClass().getSimpleName(), "image.uri " + image.uri);
         dataPersistence.getSourceByUri(image.uri, new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB source) {
               if (source != null) {
                  Bitmap bitmap = ImageFactory.createBitmapFromFilePath(UserManualActivity.this, source.getFilePath());
                  if (bitmap != null) {
                     bitmaps.add(bitmap);
                  }
               }
            }
         });
      }
      viewPager.setAdapter(new ImagePagerAdapter(bitmaps));
      Log.d(getClass().getSimpleName(), "images.size() " + mImages.size());
      // With zero or one image the dots are hidden; INVISIBLE keeps their space in the layout.
      if (mImages.size() <= 1) {
         circleIndicator.setVisibility(View.INVISIBLE);
      }
      circleIndicator.setViewPager(viewPager);
      // Posted so it runs after the pager is attached and laid out, giving the first page its
      // caption just as a swipe would.
      viewPager.post(() -> onPageChangeListener.onPageSelected(0));
   }
}
