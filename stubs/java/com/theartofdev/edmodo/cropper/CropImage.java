/* Stand-in for the image cropper library (not served): only the members the app calls. */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Opens CropImageActivity and reads back the Uri of the cropped JPEG it returns. */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_RESULTADO = "CROP_IMAGE_EXTRA_RESULT";

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    public static ActivityResult getActivityResult(Intent data) {
        return new ActivityResult(data == null ? null : (Uri) data.getParcelableExtra(EXTRA_RESULTADO));
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    /** The crop settings; the ones that change the image travel to the activity as extras. */
    public static final class ActivityBuilder {
        private final Intent opcoes = new Intent();

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setAutoZoomEnabled(boolean enabled) {
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allow) {
            return this;
        }

        public ActivityBuilder setActivityMenuIconColor(int color) {
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            opcoes.putExtra("titulo", title);
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            opcoes.putExtra("largura", width).putExtra("altura", height);
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            opcoes.putExtra("proporcaoX", x).putExtra("proporcaoY", y);
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            opcoes.putExtra("qualidade", quality);
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(opcoes).setClass(activity, CropImageActivity.class), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
