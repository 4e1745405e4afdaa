// Stands in for the TakePhoto library's TakePhotoActivity (com.jph.takephoto, served by no registry):
// picks an image with the system picker and hands over a copy of it in the cache folder.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;

import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhotoActivity extends Activity {

    public TakePhoto getTakePhoto() {
        return new TakePhoto();
    }

    public class TakePhoto {
        // the app asks for one image
        public void onPickMultiple(int limit) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            takeCancel();
            return;
        }
        File file = new File(getCacheDir(), "takephoto_pick");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Exception e) {
            takeFail(new TResult(null), e.toString());
            return;
        }
        takeSuccess(new TResult(new TImage(file.getPath())));
    }

    public void takeSuccess(TResult result) {
    }

    public void takeFail(TResult result, String msg) {
    }

    public void takeCancel() {
    }
}
