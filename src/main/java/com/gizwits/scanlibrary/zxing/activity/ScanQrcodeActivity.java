/*
 * Runs a full-screen QR scan screen and hands the outcome back to the caller as a JSON string
 * under KEY_SCAN_RESULT: resultCode 1 for decoded text, 2 for a failed decode, 3 for a user cancel
 * and 4 for a refused camera permission. onCreate asks for the camera permission. initUI then
 * builds the ZxingManager over the preview and viewfinder views and styles the screen from string
 * extras of the launching intent, and initEvent wires the clicks and the live-decode listener. A
 * result comes either from the live camera through ZxingManager's OnResultListener or from a
 * picked photo decoded in takeSuccess. Each path builds a ScanResult, serializes it through
 * getScanResult, sets the activity result and finishes, while lifecycle calls are forwarded to
 * ZxingManager.
 */
package com.gizwits.scanlibrary.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gizwits.scanlibrary.R;
import com.gizwits.scanlibrary.zxing.ZxingManager;
import com.gizwits.scanlibrary.zxing.bean.ScanResult;
import com.gizwits.scanlibrary.zxing.camera.CameraManager;
import com.gizwits.scanlibrary.zxing.decoding.DecodeImageUtil;
import com.gizwits.scanlibrary.zxing.util.ChangeDrawableColor;
import com.gizwits.scanlibrary.zxing.util.UIUtils;
import com.gizwits.scanlibrary.zxing.view.FinderViewInitListener;
import com.gizwits.scanlibrary.zxing.view.ViewfinderView;
import com.google.zxing.Result;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码扫描
 */
public class ScanQrcodeActivity extends TakePhotoActivity {


    private ImageView iv_left;

    /**
     * Scan-line image, made visible, sized to the frame width and animated only once the
     * viewfinder reports its bounds.
     */
    private ImageView iv;
    /**
     * Flashlight toggle whose selected state stands for the light being on; each tap flips it.
     */
    private ImageView tv_light;
    /**
     * Container of the flashlight toggle, shown only when the flashlight extra is "true" and moved
     * to the bottom edge of the frame.
     */
    private RelativeLayout ll_light;
    private TextView tv_title;

    private SurfaceView preview_view;
    /**
     * Holder of the preview surface, handed to CameraManager when the flashlight is switched.
     */
    private SurfaceHolder surfaceHolder;
    private ViewfinderView viewfinderView;
    

    /**
     * Drives live camera decoding; it is created in initUI, so initUI must run before initEvent
     * and before any lifecycle call forwards to it.
     */
    private ZxingManager mZxingManager;
    private AnimationSet animationSet;

    private Button btn_select_photo;

    /**
     * Extra keys the caller sets as strings: enable flags count only when equal to "true" ignoring
     * case, font size and line spacing are whole dp numbers, border scale is a float, and colors
     * go through ChangeDrawableColor.parseStrColor.
     */
    public static final String KEY_CHOOSE_PHOTO_ENABLE = "choosePhotoEnable";
    public static final String KEY_CHOOSE_PHOTO_BUTTON_TITLE = "choosePhotoBtnTitle";
    public static final String KEY_CHOOSE_PHOTO_BUTTON_COLOR = "choosePhotoBtnColor";

    public static final String KEY_DESCRIBE = "describe";
    public static final String KEY_FLASH_LIGHT_ENABLE = "flashlightEnable";
    public static final String KEY_DESCRIBE_COLOR = "describeColor";
    public static final String KEY_DESCRIBE_LINE_SPACING = "describeLineSpacing";
    public static final String KEY_DESCRIBE_FONT_SIZE = "describeFontSize";
    public static final String KEY_BORDER_COLOR = "borderColor";
    public static final String KEY_BASE_COLOR = "baseColor";
    public static final String KEY_BORDER_SCALE = "borderScale";
    public static final String KEY_TITLE = "title";
    public static final String KEY_NAV_COLOR = "barColor";



    /**
     * 返回结果的 intent KEY
     */
    public static final String KEY_SCAN_RESULT = "SCAN_RESULT";


    /**
     * 请求Camera权限的状态码
     */
    private static final int PERMISSION_CODE = 100;
    /**
     * 扫描框缩放比例
     */
    private float scale = (float) 1 / 2;


    /**
     * Picker cancel and failure only defer to the base class, so the scanner stays open and no
     * result is set.
     */
    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        TImage rImage = result.getImage();
        // With no image in the result nothing is returned and the activity stays open.
        if (rImage != null) {
            // Decodes the picked file from its original path; a null result means no code was
            // found in it.
            Result r = DecodeImageUtil.scanningImage(rImage.getOriginalPath());
            Intent intent = new Intent();


            ScanResult scanResult = new ScanResult();
            // Starts as RESULT_CANCELED and only becomes RESULT_OK when the decoded text is
            // non-empty, so both failure branches report resultCode 2 with a canceled activity
            // result.
            int resultCode = Activity.RESULT_CANCELED;
            if (r == null) {
                Log.e("jason", "r is null");

                // 2: 扫码失败
                scanResult.setResultCode(2);
                scanResult.setResult("\u89e3\u6790\u5931\u8d25");
            } else {
                Log.e("jason", "r:" + r.getText());
                if (TextUtils.isEmpty(r.getText())) {
                    //没有识别到二维码
                    scanResult.setResultCode(2);
                    scanResult.setResult("\u626b\u7801\u5931\u8d25");
                } else {
                    // 1: 成功
                    scanResult.setResultCode(1);
                    scanResult.setResult(r.getText());
                    resultCode = Activity.RESULT_OK;
                }
            }
            // The caller receives the JSON string, e.g. {"result":"abc","resultCode":1} for a
            // photo holding the text abc.
            intent.putExtra(KEY_SCAN_RESULT, getScanResult(scanResult));
            setResult(resultCode, intent);
            finish();
        }
    }

    /**
     * 检查相机权限
     */
    public void checkPermisssion() {
        // Runtime permission requests apply only above API 22; on older versions nothing is
        // requested here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                // The answer arrives asynchronously in onRequestPermissionsResult under
                // PERMISSION_CODE.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSION_CODE);

            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only this activity's camera request is handled here; other request codes get just the
        // base class handling.
        if (requestCode == PERMISSION_CODE) {
            // An empty grantResults, as when the request is interrupted, counts as a denial and
            // closes the screen with code 4.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Restarts scanning now that the camera can be opened; the callback runs after
                // onCreate, so mZxingManager is already set.
                mZxingManager.onResume();
            } else {
                ScanResult scanResult = new ScanResult();
                // 4: 无相机权限
                scanResult.setResultCode(4);
                scanResult.setResult("No camera permission");
                Intent intent = new Intent();
                intent.putExtra(KEY_SCAN_RESULT, getScanResult(scanResult));
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This only starts the permission request; initUI proceeds at once, and scanning starts
        // from onResume or from the grant callback.
        checkPermisssion();
        initUI();
        // initEvent uses the views and mZxingManager set up in initUI, so this order must stay.
        initEvent();

    }

    private void initUI() {
        setContentView(R.layout.activity_scan_qrcode);
        iv = findViewById(R.id.iv);
        iv_left = findViewById(R.id.iv_left);
        tv_title = findViewById(R.id.tv_title);
        preview_view = findViewById(R.id.preview_view);
        btn_select_photo = findViewById(R.id.btn_select_photo);
        viewfinderView = findViewById(R.id.viewfinderview);
        tv_light = findViewById(R.id.tv_light);
        ll_light = findViewById(R.id.ll_light);
        LinearLayout topLayout = findViewById(R.id.ll_top);

        // The manager must exist before its own onCreate and before initEvent attaches the result
        // listener.
        mZxingManager = new ZxingManager(this, viewfinderView, preview_view);
        //设置扫码的类型，二维码或者是条形码
        viewfinderView.setType(2);
        mZxingManager.onCreate();
        surfaceHolder = preview_view.getHolder();


        // Fires once the viewfinder knows its frame edges in pixels, so the scan line can only be
        // sized and animated from here.
        viewfinderView.setFinderViewInitListener(new FinderViewInitListener() {
            @Override
            public void initComplete(float l, float r, float t, float b) {

                animationSet = new AnimationSet(false);

                iv.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
                // The scan line spans the frame width; e.g. l=100 and r=500 give 400 px.
                layoutParams.width = (int) (r - l);
                iv.setLayoutParams(layoutParams);
                // X stays at l while Y moves from t to b; each 1500 ms pass reverses, so the line
                // sweeps down and back up without end.
                TranslateAnimation translateAnimation = new TranslateAnimation(l, l, t, b);
                translateAnimation.setDuration(1500);
                translateAnimation.setRepeatCount(Animation.INFINITE);
                translateAnimation.setRepeatMode(Animation.REVERSE);
                animationSet.addAnimation(translateAnimation);
                iv.startAnimation(animationSet);

                if (ll_light.getVisibility() == View.VISIBLE) {
                    RelativeLayout.LayoutParams marginLayoutParams = (RelativeLayout.LayoutParams) ll_light.getLayoutParams();
                    // A top margin of b minus the toggle height puts the toggle's bottom on the
                    // frame's bottom edge; e.g. b=900 and a 60 px toggle give 840.
                    marginLayoutParams.setMargins(0, (int) (b - tv_light.getMeasuredHeight()), 0, 0);
                }


            }
        });

        Intent intent = getIntent();
        String baseColorStr = intent.getStringExtra(KEY_BASE_COLOR);
        // Default base color from resources; a non-empty baseColor extra replaces it and serves as
        // the fallback for the bar, border, prompt and button colors.
        int baseColor = getResources().getColor(R.color.text_cyan);
        if (baseColorStr != null && !"".equals(baseColorStr)) {
            baseColor = ChangeDrawableColor.parseStrColor(baseColorStr);
        }

        String title = intent.getStringExtra(KEY_TITLE);
        if (title != null && !"".equals(title)) {
            tv_title.setText(title);
        }

        String navColor = intent.getStringExtra(KEY_NAV_COLOR);
        if (navColor != null && !"".equals(navColor)) {
            int i = ChangeDrawableColor.parseStrColor(navColor);
            topLayout.setBackgroundColor(i);
        } else {
            // With no nav color, the top bar takes the base color.
            topLayout.setBackgroundColor(baseColor);
        }

        String describe = intent.getStringExtra(KEY_DESCRIBE);
        if (describe != null && !"".equals(describe)) {
            // Each newline starts a separate prompt line, so "Align\nHold still" gives two lines.
            viewfinderView.setPromptText(describe.split("\n"));
        }

        String borderColor = intent.getStringExtra(KEY_BORDER_COLOR);
        // A border color tints the scan line, the frame corners and the flashlight icon together;
        // without it the base color string is used for all three.
        if (borderColor != null && !"".equals(borderColor)) {
            //执行修改颜色的方法
            changeDrawableColor(borderColor);
            viewfinderView.setCornerColor(borderColor);
            changeFlashLightDrawableColor(borderColor);
        } else {
            changeDrawableColor(baseColorStr);
            viewfinderView.setCornerColor(baseColor);
            changeFlashLightDrawableColor(baseColorStr);
        }

        String describeColor = intent.getStringExtra(KEY_DESCRIBE_COLOR);
        if (describeColor != null && !"".equals(describeColor)) {
            viewfinderView.setDescribeColor(ChangeDrawableColor.parseStrColor(describeColor));
        } else {
            viewfinderView.setDescribeColor(baseColor);
        }

        // Number parsing below can throw; the catch then reapplies the default font size and
        // spacing and redoes the photo-button setup, while steps after the throw inside the try do
        // not run.
        try {
            String flashlightEnable = intent.getStringExtra(KEY_FLASH_LIGHT_ENABLE);
            if (!TextUtils.isEmpty(flashlightEnable)
                    && flashlightEnable.equalsIgnoreCase("true")) {
                //显示
                ll_light.setVisibility(View.VISIBLE);
                Log.e("jason", "VISIBLE");
            } else {
                //隐藏
                ll_light.setVisibility(View.GONE);
            }

            String describeFontSize = intent.getStringExtra(KEY_DESCRIBE_FONT_SIZE);
            if (TextUtils.isEmpty(describeFontSize)) {
                //设置默认
                viewfinderView.setDescribeFontSize(UIUtils.dip2px(ScanQrcodeActivity.this, 16));
            } else {
                // The font size extra is whole dp, e.g. "18" becomes dip2px of 18.
                viewfinderView.setDescribeFontSize(UIUtils.dip2px(ScanQrcodeActivity.this, Integer.valueOf(describeFontSize)));

            }

            String describeLineSpacing = intent.getStringExtra(KEY_DESCRIBE_LINE_SPACING);
            if (TextUtils.isEmpty(describeLineSpacing)) {
                // Default line spacing is 3 dp.
                viewfinderView.setDescribleLineSpacing(UIUtils.dip2px(ScanQrcodeActivity.this, 3));
            } else {
                viewfinderView.setDescribleLineSpacing(UIUtils.dip2px(ScanQrcodeActivity.this, Integer.valueOf(describeLineSpacing)));
            }

            String borderScale = intent.getStringExtra(KEY_BORDER_SCALE);
            if (borderScale != null && !"".equals(borderScale)) {

                // Scale is clamped into (0, 1]: "1.5" becomes 1, "0" or "-0.2" becomes 0.5, and
                // "0.7" stays.
                scale = Float.valueOf(borderScale);
                if (scale>1){
                    scale =1;
                }else if (scale<=0){
                    scale = 0.5f;
                }
            }
            // Without the extra, the field keeps its initial 0.5.
            viewfinderView.setScale(scale);

            String choosePhotoEnable = intent.getStringExtra(KEY_CHOOSE_PHOTO_ENABLE);
            // Case-insensitive, so "TRUE" also shows the button; any other value, or no extra at
            // all, hides it.
            boolean enable = !TextUtils.isEmpty(choosePhotoEnable) && "true".equalsIgnoreCase(choosePhotoEnable);
            if (enable) {
                btn_select_photo.setVisibility(View.VISIBLE);

                String choosePhotoBtnColor = intent.getStringExtra(KEY_CHOOSE_PHOTO_BUTTON_COLOR);
                if (choosePhotoBtnColor != null && !"".equals(choosePhotoBtnColor)) {
                    changeSelectButtonDrawableColor(choosePhotoBtnColor);
                } else {
                    changeSelectButtonDrawableColor(baseColorStr);
                }

                String choosePhotoBtnTitle = intent.getStringExtra(KEY_CHOOSE_PHOTO_BUTTON_TITLE);
                if (choosePhotoBtnTitle != null && !"".equals(choosePhotoBtnTitle)) {
                    btn_select_photo.setText(choosePhotoBtnTitle);
                }
            } else {
                btn_select_photo.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Same defaults as the try branch: 16 dp font and 3 dp line spacing.
            viewfinderView.setDescribeFontSize(UIUtils.dip2px(ScanQrcodeActivity.this, 16));
            viewfinderView.setDescribleLineSpacing(UIUtils.dip2px(ScanQrcodeActivity.this, 3));
            String choosePhotoEnable = intent.getStringExtra(KEY_CHOOSE_PHOTO_ENABLE);
            boolean enable = !TextUtils.isEmpty(choosePhotoEnable) && "true".equalsIgnoreCase(choosePhotoEnable);
            if (enable) {
                btn_select_photo.setVisibility(View.VISIBLE);
                String choosePhotoBtnColor = intent.getStringExtra(KEY_CHOOSE_PHOTO_BUTTON_COLOR);
                if (choosePhotoBtnColor != null && !"".equals(choosePhotoBtnColor)) {
                    changeSelectButtonDrawableColor(choosePhotoBtnColor);
                } else {
                    changeSelectButtonDrawableColor(baseColorStr);
                }
                String choosePhotoBtnTitle = intent.getStringExtra(KEY_CHOOSE_PHOTO_BUTTON_TITLE);
                if (choosePhotoBtnTitle != null && !"".equals(choosePhotoBtnTitle)) {
                    btn_select_photo.setText(choosePhotoBtnTitle);
                }
            } else {
                btn_select_photo.setVisibility(View.GONE);
            }
        }
    }

    private void setDefaultParams() {

    }

    private void initEvent() {
        // The selected state leads: flip it first, then switch the light to match.
        tv_light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_light.setSelected(!tv_light.isSelected());
                controlLight(tv_light.isSelected());
            }
        });

        mZxingManager.setOnResultListener(new ZxingManager.OnResultListener() {
            @Override
            public void OnResult(Result result, Bitmap bitmap) {
                // Pauses decoding first so no further frames produce results while the activity
                // finishes.
                mZxingManager.onPause();

                String resultString = result.getText().trim();

                Intent intent = new Intent();

                ScanResult scanResult = new ScanResult();
                int resultCode = Activity.RESULT_OK;
                // Empty decoded text reports code 2 with RESULT_CANCELED; otherwise code 1 with
                // the raw text under RESULT_OK.
                if (TextUtils.isEmpty(result.getText())) {
                    //没有识别到二维码
                    scanResult.setResultCode(2);
                    scanResult.setResult("\u626b\u7801\u5931\u8d25");
                    resultCode = Activity.RESULT_CANCELED;
                } else {
                    scanResult.setResultCode(1);
                    scanResult.setResult(result.getText());
                }

                intent.putExtra(KEY_SCAN_RESULT, getScanResult(scanResult));
                setResult(resultCode, intent);
                finish();
            }
        });

        btn_select_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning pauses while the picker is open; onPickMultiple(1) limits the pick to
                // one image, which comes back through takeSuccess.
                mZxingManager.onPause();
                getTakePhoto().onPickMultiple(1);
            }
        });

        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow reuses onBackPressed, so both report the same cancel result.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Does not call the base method; it finishes itself after reporting code 3 with
        // RESULT_CANCELED.
        ScanResult scanResult = new ScanResult();
        // 3: 没有扫二维码
        scanResult.setResultCode(3);
        scanResult.setResult("cancel");
        Intent intent = new Intent();
        intent.putExtra(ScanQrcodeActivity.KEY_SCAN_RESULT, getScanResult(scanResult));
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }


    /**
     * 生成传出结果
     */
    private String getScanResult(ScanResult scanResult) {
        // Fills result and resultCode; a cancel yields {"result":"cancel","resultCode":3}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", scanResult.getResult());
            jsonObject.put("resultCode", scanResult.getResultCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("jason", "scan json:" + jsonObject.toString());
        return jsonObject.toString();
    }


    //控制闪光灯开启和关闭
    private void controlLight(boolean isOn) {
        try {
            // Gets the camera through CameraManager.get().openDriver with the preview holder and
            // hands its parameters to turnOn or turnOff; any exception is only printed, and the
            // toggle keeps its new selected state.
            Camera.Parameters parameter = CameraManager.get().openDriver(surfaceHolder).getParameters();
            if (isOn) {
                CameraManager.get().turnOn(parameter);
            } else {
                CameraManager.get().turnOff(parameter);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changeFlashLightDrawableColor(String flashlightColor) {
        // The color string is parsed before the drawable check; an icon without a drawable is left
        // as is.
        int mTextColor = ChangeDrawableColor.parseStrColor(flashlightColor);
        ColorStateList textColor = ColorStateList.valueOf(mTextColor);
        //获取图片
        Drawable drawable = tv_light.getDrawable();
        if (drawable == null) return;
        //改变图片的颜色
        Drawable tintDrawable = ChangeDrawableColor.tintDrawable(drawable, textColor);
        //赋予图片新的颜色
        tv_light.setImageDrawable(tintDrawable);

    }

    /**
     * 根据传入的颜色，改变扫描线图片的颜色
     */
    private void changeDrawableColor(String borderColor) {
        // Same tinting as the flashlight icon, applied to the scan-line image; with no drawable
        // nothing changes.
        int mTextColor = ChangeDrawableColor.parseStrColor(borderColor);
        ColorStateList textColor = ColorStateList.valueOf(mTextColor);
        //获取图片
        Drawable drawable = iv.getDrawable();
        if (drawable == null) return;
        //改变图片的颜色
        Drawable tintDrawable = ChangeDrawableColor.tintDrawable(drawable, textColor);
        //赋予图片新的颜色
        iv.setImageDrawable(tintDrawable);

    }


    /**
     * 根据传入的颜色，改变button的颜色
     */
    private void changeSelectButtonDrawableColor(String borderColor) {
        int mTextColor = ChangeDrawableColor.parseStrColor(borderColor);
        ColorStateList textColor = ColorStateList.valueOf(mTextColor);
        //获取背景
        Drawable drawable = btn_select_photo.getBackground();
        if (drawable == null) return;
        //改变背景的颜色
        Drawable tintDrawable = ChangeDrawableColor.tintDrawable(drawable, textColor);
        //赋予背景新的颜色
        btn_select_photo.setBackground(tintDrawable);

    }

    @Override
    protected void onResume() {
        super.onResume();

        mZxingManager.onResume();
        if (CameraManager.get() != null && tv_light != null) {
            // Realigns the toggle's selected state with the actual flash state on returning to the
            // screen.
            tv_light.setSelected(CameraManager.get().isFlashLightOn());
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to the manager; onResume forwards the restart.
        mZxingManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mZxingManager.onDestroy();
        // Stops the endless scan-line animation started in the viewfinder callback.
        iv.clearAnimation();
    }
}
